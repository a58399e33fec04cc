/* Stand-in for the host platform: kinds of administrator. */
package kd.bos.permission.model;

public enum AdminType {

    Administrator("1"), BusinessAdmin("2"), SecurityAdmin("3"), AuditAdmin("4");

    private final String value;

    AdminType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
