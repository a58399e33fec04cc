package kd.sys.ricc.business.log;

import java.io.PrintWriter;
import java.io.StringWriter;

import kd.bos.dataentity.serialization.SerializationUtils;

/**
 * <p>日志记录器</p><br>
 * Collects messages while a job runs. {@link #toString()} gives the JSON form, which the receiver
 * turns back into a LogRecorder with {@code SerializationUtils.fromJsonString(str, LogRecorder.class)};
 * the entry logs of a synchronisation travel in {@link #getEntryLogs()}.
 */
public class LogRecorder extends AbstractLogRecord {

    private static final String LINE_SEPARATOR = System.lineSeparator();

    /**
     * 序列化后的分录同步日志
     */
    private String entryLogs;

    public LogRecorder() {
        super();
    }

    /**
     * 追加日志信息
     *
     * @param msg 信息
     * @return this
     */
    public LogRecorder append(String msg) {
        if (msg != null) {
            message.append(msg);
        }
        return this;
    }

    /**
     * 追加日志信息
     *
     * @param msg 信息，null时忽略
     * @return this
     */
    public LogRecorder append(Object msg) {
        if (msg != null) {
            message.append(msg);
        }
        return this;
    }

    /**
     * 追加日志信息，异常堆栈写入开发信息
     *
     * @param msg 信息
     * @param e   异常
     * @return this
     */
    public LogRecorder append(String msg, Throwable e) {
        append(msg);
        if (msg != null) {
            devMessage.append(msg).append(LINE_SEPARATOR);
        }
        if (e != null) {
            StringWriter writer = new StringWriter();
            e.printStackTrace(new PrintWriter(writer));
            devMessage.append(writer).append(LINE_SEPARATOR);
        }
        return this;
    }

    /**
     * 追加日志信息与开发信息
     *
     * @param msg    信息
     * @param devMsg 开发信息
     * @return this
     */
    public LogRecorder append(String msg, String devMsg) {
        append(msg);
        appendDev(devMsg);
        return this;
    }

    /**
     * 追加开发信息
     *
     * @param devMsg 开发信息
     * @return this
     */
    public LogRecorder appendDev(String devMsg) {
        if (devMsg != null && !devMsg.isEmpty()) {
            devMessage.append(devMsg).append(LINE_SEPARATOR);
        }
        return this;
    }

    /**
     * 替换日志信息，开发信息保留
     *
     * @param msg 信息
     */
    public void setMessage(String msg) {
        setMessageStr(msg);
    }

    /**
     * 在日志信息指定位置插入内容
     *
     * @param offset 位置
     * @param str    内容
     * @return this
     */
    public LogRecorder insert(int offset, String str) {
        message.insert(offset, str);
        return this;
    }

    /**
     * 日志信息长度
     *
     * @return 长度
     */
    public int length() {
        return message.length();
    }

    public String getEntryLogs() {
        return entryLogs;
    }

    public void setEntryLogs(String entryLogs) {
        this.entryLogs = entryLogs;
    }

    /**
     * JSON形式，可被SerializationUtils.fromJsonString还原为LogRecorder
     */
    @Override
    public String toString() {
        return SerializationUtils.toJsonString(this);
    }
}
