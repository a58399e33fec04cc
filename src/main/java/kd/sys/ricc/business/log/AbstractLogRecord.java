package kd.sys.ricc.business.log;

/**
 * <p>日志信息基类</p><br>
 * Keeps the user message, the developer message (stack traces and details) and the start and end
 * time of the logged work. The getters and setters form the JSON shape in which a log record is
 * sent between environments and stored in task data.
 *
 * @see LogRecorder
 */
public abstract class AbstractLogRecord {

    /**
     * 用户可见的日志信息
     */
    protected final StringBuilder message = new StringBuilder();

    /**
     * 开发人员排查用的详细信息
     */
    protected final StringBuilder devMessage = new StringBuilder();

    private long startTime = System.currentTimeMillis();

    private long endTime;

    public String getMessageStr() {
        return message.toString();
    }

    public void setMessageStr(String messageStr) {
        message.setLength(0);
        if (messageStr != null) {
            message.append(messageStr);
        }
    }

    public String getDevMessageStr() {
        return devMessage.toString();
    }

    public void setDevMessageStr(String devMessageStr) {
        devMessage.setLength(0);
        if (devMessageStr != null) {
            devMessage.append(devMessageStr);
        }
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    /**
     * 结束时间，0表示未设置
     */
    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }
}
