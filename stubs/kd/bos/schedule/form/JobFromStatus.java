/* Stand-in for the host platform: states of a job form record (T_SCH_JOBFORM.FSTATUS). */
package kd.bos.schedule.form;

public enum JobFromStatus {
    Create("0"), Running("1"), Complete("2"), Close("3");

    private final String value;

    JobFromStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
