/* Stand-in for the host platform: a control on a form's design (its key). */
package kd.bos.metadata.form;

public class ControlAp<T> {

    private String key;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
