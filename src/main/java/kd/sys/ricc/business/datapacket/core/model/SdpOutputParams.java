package kd.sys.ricc.business.datapacket.core.model;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import kd.sys.ricc.business.log.LogRecorder;

/**
 * <p>子传输包插件输出参数</p><br>
 * A result starts as not successful; the plugin sets success when its work is done. Appending a
 * message never changes the flag, so a successful result may still carry notes. The messages
 * go to the error text, exception stacks and developer details to the developer text.
 * param carries the results by name (subDataPacket, relyBdPacketList, multiDataPacketList,
 * noDataExport, successCount, failedCount ...).
 *
 * @see kd.sys.ricc.business.datapacket.core.ISubDataPacket
 */
public class SdpOutputParams {

    private static final String LINE_SEPARATOR = System.lineSeparator();

    private boolean success;

    /**
     * 错误信息
     */
    private final StringBuilder error = new StringBuilder();

    /**
     * 开发人员排查用的详细信息
     */
    private final StringBuilder devError = new StringBuilder();

    private Map<String, Object> param = new HashMap<>(8);

    /**
     * 导出文件路径
     */
    private String exportFilePath;

    /**
     * 导出数据的摘要信息
     */
    private String selectedInfo;

    private final long startTime = System.currentTimeMillis();

    private long endTime;

    public boolean isSuccess() {
        return success;
    }

    public SdpOutputParams setSuccess(boolean success) {
        this.success = success;
        return this;
    }

    public SdpOutputParams append(String msg) {
        if (msg != null) {
            error.append(msg);
        }
        return this;
    }

    public SdpOutputParams append(Object msg) {
        if (msg != null) {
            error.append(msg);
        }
        return this;
    }

    public SdpOutputParams append(String msg, Throwable e) {
        append(msg);
        if (msg != null) {
            devError.append(msg).append(LINE_SEPARATOR);
        }
        if (e != null) {
            StringWriter writer = new StringWriter();
            e.printStackTrace(new PrintWriter(writer));
            devError.append(writer).append(LINE_SEPARATOR);
        }
        return this;
    }

    public SdpOutputParams append(String msg, String devMsg) {
        append(msg);
        if (devMsg != null && !devMsg.isEmpty()) {
            devError.append(devMsg).append(LINE_SEPARATOR);
        }
        return this;
    }

    /**
     * 错误信息，可直接修改
     *
     * @return 错误信息
     */
    public StringBuilder getError() {
        return error;
    }

    public String getErrorStr() {
        return error.toString();
    }

    public String getDevErrorStr() {
        return devError.toString();
    }

    /**
     * 结果参数，不会为null
     *
     * @return 结果参数
     */
    public Map<String, Object> getParam() {
        return param;
    }

    public void setParam(Map<String, Object> param) {
        this.param = param == null ? new HashMap<>(8) : param;
    }

    public String getExportFilePath() {
        return exportFilePath;
    }

    public void setExportFilePath(String exportFilePath) {
        this.exportFilePath = exportFilePath;
    }

    public String getSelectedInfo() {
        return selectedInfo;
    }

    public void setSelectedInfo(String selectedInfo) {
        this.selectedInfo = selectedInfo;
    }

    /**
     * 记录结束时间
     */
    public void setEndTime() {
        this.endTime = System.currentTimeMillis();
    }

    /**
     * 以日志记录器的形式获取执行信息（当前内容的副本）
     *
     * @return 日志记录器
     */
    public LogRecorder getLogRecordBuilder() {
        LogRecorder logRecorder = new LogRecorder();
        logRecorder.append(error.toString());
        logRecorder.appendDev(devError.toString());
        logRecorder.setStartTime(startTime);
        logRecorder.setEndTime(endTime);
        return logRecorder;
    }
}
