/* Stand-in for the host platform: an application's identity. */
package kd.bos.entity;

public class AppInfo {

    private String id;
    private String number;
    private String name;

    public AppInfo(String id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }
}
