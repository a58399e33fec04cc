/* Stand-in for the host platform: a snapshot of one background task's state. */
package kd.bos.schedule.api;

public class TaskInfo {

    private String id;
    private String jobId;
    private String name;
    private String taskClassname;
    private String status;
    private int progress;
    private String desc;
    private String failureReason;
    private String data;
    private long startTime;
    private long endTime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTaskClassname() {
        return taskClassname;
    }

    public void setTaskClassname(String taskClassname) {
        this.taskClassname = taskClassname;
    }

    /** SCHEDULED, RUNNING, COMPLETED, FAILED or ABORTED. */
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getFailureReason() {
        return failureReason;
    }

    public void setFailureReason(String failureReason) {
        this.failureReason = failureReason;
    }

    /** The task's custom data as JSON (what the task last reported), or null. */
    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public boolean isTaskEnd() {
        return "COMPLETED".equals(status) || "FAILED".equals(status) || "ABORTED".equals(status)
                || "TIMEOUT".equals(status);
    }

    public boolean isFailure() {
        return "FAILED".equals(status) || "TIMEOUT".equals(status);
    }

    public TaskInfo copy() {
        TaskInfo c = new TaskInfo();
        c.id = id;
        c.jobId = jobId;
        c.name = name;
        c.taskClassname = taskClassname;
        c.status = status;
        c.progress = progress;
        c.desc = desc;
        c.failureReason = failureReason;
        c.data = data;
        c.startTime = startTime;
        c.endTime = endTime;
        return c;
    }
}
