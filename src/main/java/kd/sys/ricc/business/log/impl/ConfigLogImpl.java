/*
 * Writes the operation logs of transfer packets into ricc_log in two phases. preWriteLog and
 * preWriteBatchPackLog go through prepareLog, which loads the given log or builds one with newLog,
 * marks it running and saves it, keeping its key in logId. Between the phases, buildEntrySyncLog*
 * calls queue sub-packet rows and their stack traces in memory. afterWriteLog and
 * afterWriteEntryLog reload the row with loadLog, let fillResult set counts, state, messages and
 * timing, and save; only afterWriteEntryLog writes out the queued entries and then empties the
 * queue.
 */
package kd.sys.ricc.business.log.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.sys.ricc.business.log.AbstractLogRecord;
import kd.sys.ricc.business.log.ConfigLog;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.TimeCostUtil;

/**
 * <p>传输包操作日志实现，写入ricc_log</p><br>
 * One instance follows one log at a time: every preWrite* starts a new log (or takes over the one
 * given) and clears the collected entry logs. The afterWrite* methods reload the log before
 * writing, so changes other code made to the row in between are kept.
 */
public class ConfigLogImpl implements ConfigLog {

    private static final Log logger = LogFactory.getLog(ConfigLogImpl.class);

    private static final String ENTITY_LOG = "ricc_log";

    private static final String ENTRY_SYN_LOG = "synlogentry";

    private static final String STATE_SUCCESS = "1";

    private static final String STATE_FAILED = "2";

    private static final String STATE_PART_SUCCESS = "3";

    private static final String STATE_RUNNING = "4";

    /**
     * Entry status whose non-empty message is gathered into the log message by afterWriteEntryLog.
     */
    private static final String ENTRY_STATUS_FAILED = "2";

    /**
     * 摘要字段超过此长度时截取
     */
    private static final int MESSAGE_MAX_LENGTH = 255;

    /**
     * Length kept before "..." when abbreviate cuts a text longer than MESSAGE_MAX_LENGTH: a
     * 300-character text becomes its first 200 characters plus "...", while a 255-character text
     * stays whole.
     */
    private static final int MESSAGE_SUB_LENGTH = 200;

    /**
     * Key of the log this instance writes. It is set by prepareLog or loadLog and stays null until
     * one of them runs.
     */
    private Object logId;

    /**
     * Set when a log is prepared, or created in loadLog. fillResult measures usetime from here to
     * the end time.
     */
    private long startTime;

    /**
     * 待写入的分录同步日志
     */
    private final List<EntryLog> entryLogs = new ArrayList<>();

    /**
     * 分录同步日志的异常信息，写入日志的开发信息
     */
    private final StringBuilder entryDevMessage = new StringBuilder();

    @Override
    public void preWriteLog(String opType, String taskId, Long packetId, long tarDataCenterPk, String tarUser,
                            Object packetLogId) {
        DynamicObject log = prepareLog(opType, taskId, packetId, packetLogId);
        // Transfer logs record the target data centre and the user there.
        if (tarDataCenterPk != 0L) {
            log.set("targetdatacenter", tarDataCenterPk);
            log.set("targetdatacenteruser", tarUser);
        }
        // The running row is saved at once so that loadLog can find it by logId when the result is
        // written.
        SaveServiceHelper.save(new DynamicObject[]{log});
    }

    @Override
    public void preWriteBatchPackLog(String opType, String taskId, Long packetId, Object packSchemeId) {
        DynamicObject log = prepareLog(opType, taskId, packetId, null);
        if (packSchemeId != null) {
            log.set("packscheme", packSchemeId);
        }
        SaveServiceHelper.save(new DynamicObject[]{log});
    }

    @Override
    public void afterWriteLog(int total, int success, AbstractLogRecord msg) {
        DynamicObject log = loadLog();
        // A null record still closes the log, with empty messages and end time 0, which fillResult
        // replaces with the current time.
        fillResult(log, total, success, msg == null ? "" : msg.getMessageStr(),
                msg == null ? "" : msg.getDevMessageStr(), msg == null ? 0L : msg.getEndTime());
        SaveServiceHelper.save(new DynamicObject[]{log});
    }

    @Override
    public void afterWriteEntryLog(int total, int success, AbstractLogRecord msg) {
        DynamicObject log = loadLog();
        DynamicObjectCollection entries = log.getDynamicObjectCollection(ENTRY_SYN_LOG);
        // The collection is cleared first, so the rows written are exactly those queued since the
        // last preWrite*, replacing any rows a taken-over log already had.
        entries.clear();
        StringBuilder failedEntryMsg = new StringBuilder();
        for (EntryLog entryLog : entryLogs) {
            DynamicObject entry = new DynamicObject(entries.getDynamicObjectType());
            entry.set("seq", entryLog.seq);
            entry.set("entrysynstatus", entryLog.status);
            // synlog gets the shortened text and synlog_tag the whole text.
            entry.set("synlog", abbreviate(entryLog.msg));
            entry.set("synlog_tag", entryLog.msg);
            entry.set("entrysuccesscount", entryLog.success);
            entry.set("entryfailedcount", entryLog.failed);
            entries.add(entry);
            // Only failed entries with text join the summary. For example, seq 2 failing with
            // "timeout" adds one localized line naming sub-packet 2 and "timeout".
            if (ENTRY_STATUS_FAILED.equals(entryLog.status) && entryLog.msg != null && !entryLog.msg.isEmpty()) {
                failedEntryMsg.append(String.format(ResManager.loadKDString("第%1$s个子传输包：%2$s",
                        "ConfigLogImpl_0", "sys-ricc-platform", new Object[0]), entryLog.seq, entryLog.msg))
                        .append(System.lineSeparator());
            }
        }
        String message = msg == null ? "" : msg.getMessageStr();
        // Without a message of its own, the log shows why the failed sub-packets failed.
        if (message.isEmpty()) {
            message = failedEntryMsg.toString();
        }
        // Stack traces queued by buildEntrySyncLogWithException follow the record's own developer
        // message.
        String devMessage = (msg == null ? "" : msg.getDevMessageStr()) + entryDevMessage;
        fillResult(log, total, success, message, devMessage, msg == null ? 0L : msg.getEndTime());
        SaveServiceHelper.save(new DynamicObject[]{log});
        // Emptied only after the save, so the next log starts with no queued entries.
        entryLogs.clear();
        entryDevMessage.setLength(0);
    }

    @Override
    public void buildEntrySyncLogWithMsg(String status, String msg, int seq, int success, int failed) {
        entryLogs.add(new EntryLog(status, msg, seq, success, failed));
    }

    @Override
    public void buildEntrySyncLogWithException(String status, String msg, Throwable e, int seq, int success,
                                               int failed) {
        // A null exception passes a null stack trace, so only the entry row is queued.
        buildEntrySyncLogWithException(status, msg, e == null ? null : CommonUtil.getExceptionDetailInfo(e), seq,
                success, failed);
    }

    @Override
    public void buildEntrySyncLogWithException(String status, String msg, String stackTrace, int seq, int success,
                                               int failed) {
        entryLogs.add(new EntryLog(status, msg, seq, success, failed));
        // An entry without a stack trace adds no developer text. Each trace gets a header line
        // such as "seq 3: <msg>".
        if (stackTrace != null && !stackTrace.isEmpty()) {
            entryDevMessage.append("seq ").append(seq).append(": ").append(msg).append(System.lineSeparator())
                    .append(stackTrace).append(System.lineSeparator());
        }
    }

    @Override
    public Object getLogId() {
        return logId;
    }

    /**
     * Creates the log in state running, or takes over the log another step created (the add
     * transfer task creates one log per target before the transfer runs).
     */
    private DynamicObject prepareLog(String opType, String taskId, Long packetId, Object packetLogId) {
        // Resetting here drops entries left by a run that never reached afterWriteEntryLog.
        entryLogs.clear();
        entryDevMessage.setLength(0);
        startTime = System.currentTimeMillis();
        DynamicObject log = null;
        if (packetLogId != null) {
            log = BusinessDataServiceHelper.loadSingle(packetLogId, ENTITY_LOG);
        }
        // An id that finds no row falls through to a new log as well.
        if (log == null) {
            log = newLog();
            // Only a new log gets optime; a taken-over log keeps its own.
            log.set("optime", new Date(startTime));
        }
        // A log taken over keeps the operation type, task and name its creator gave it.
        if (isBlank(log.getString("optype"))) {
            log.set("optype", opType);
        }
        if (isBlank(log.getString("taskid"))) {
            log.set("taskid", taskId);
        }
        log.set("state", STATE_RUNNING);
        // A null or 0 packet id leaves packet and name unset. The name is looked up only when the
        // log has none.
        if (packetId != null && packetId != 0L) {
            log.set("packet", packetId);
            if (isBlank(log.getString("name"))) {
                log.set("name", getPacketName(packetId));
            }
        }
        // newLog already set the id, so the key is known before the first save.
        logId = log.getPkValue();
        return log;
    }

    private DynamicObject newLog() {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(ENTITY_LOG);
        // The id is generated here rather than on save, so prepareLog and loadLog can store logId
        // before saving.
        log.set("id", DB.genLongId(ENTITY_LOG));
        log.set("opuser", UserServiceHelper.getCurrentUserId());
        log.set("traceid", RequestContext.get().getTraceId());
        // The code rule sees the filled object.
        log.set("billno", CodeRuleServiceHelper.getNumber(ENTITY_LOG, log, null));
        return log;
    }

    private DynamicObject loadLog() {
        DynamicObject log = null;
        if (logId != null) {
            log = BusinessDataServiceHelper.loadSingle(logId, ENTITY_LOG);
        }
        if (log == null) {
            // Written without preWrite (or the row was removed): the result still gets a log.
            logger.info("日志不存在，新建日志，logId：" + logId);
            startTime = System.currentTimeMillis();
            log = newLog();
            log.set("optime", new Date(startTime));
            logId = log.getPkValue();
        }
        return log;
    }

    private void fillResult(DynamicObject log, int total, int success, String message, String devMessage,
                            long endTime) {
        // Counts are clamped at zero. Total 5 with success 7 gives 7 and 0; total 3 with success
        // -1 gives 0 and 4.
        log.set("successcount", Math.max(success, 0));
        log.set("failedcount", Math.max(total - success, 0));
        // The state sees the full message, not the shortened one.
        log.set("state", getState(total, success, message));
        log.set("message", abbreviate(message));
        log.set("message_tag", message);
        log.set("devmessage", abbreviate(devMessage));
        log.set("devmessage_tag", devMessage);
        // An end time of 0 or less from the record means the current time.
        long end = endTime > 0L ? endTime : System.currentTimeMillis();
        log.set("opendtime", new Date(end));
        log.set("usetime", TimeCostUtil.getUsedTime(startTime, end));
    }

    /**
     * 1 all succeeded, 2 none succeeded, 3 some succeeded. With nothing to do the log counts as
     * succeeded unless a message says why nothing was done.
     */
    private static String getState(int total, int success, String message) {
        // Traces: total 0 with "" gives 1, and total 0 with any text gives 2. Total 4 gives 1 for
        // success 4 or more, 2 for success 0 and 3 for success 2.
        if (total <= 0) {
            return message == null || message.isEmpty() ? STATE_SUCCESS : STATE_FAILED;
        }
        if (success >= total) {
            return STATE_SUCCESS;
        }
        return success <= 0 ? STATE_FAILED : STATE_PART_SUCCESS;
    }

    private static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    private static String abbreviate(String text) {
        // Null becomes "" so the short fields are never null.
        if (text == null) {
            return "";
        }
        return text.length() > MESSAGE_MAX_LENGTH ? text.substring(0, MESSAGE_SUB_LENGTH) + "..." : text;
    }

    private static String getPacketName(Long packetId) {
        DynamicObjectCollection packets = QueryServiceHelper.query("ricc_datapacket", "name",
                new QFilter[]{new QFilter("id", "=", packetId)});
        // With no packet of that id the name is null, and the log name stays unset.
        return packets.isEmpty() ? null : packets.get(0).getString("name");
    }

    /**
     * 一条分录同步日志
     */
    private static class EntryLog {
        private final String status;
        private final String msg;
        private final int seq;
        private final int success;
        private final int failed;

        EntryLog(String status, String msg, int seq, int success, int failed) {
            this.status = status;
            this.msg = msg;
            this.seq = seq;
            this.success = success;
            this.failed = failed;
        }
    }
}
