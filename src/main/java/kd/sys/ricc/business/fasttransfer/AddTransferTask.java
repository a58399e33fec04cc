/*
 * Runs a background job that creates a new configuration transfer packet, packs the selected
 * business rows into it, submits and audits it, and then transfers it to every target data center.
 * realExecute calls initTask first, which creates one log per target. It then calls doTask, which
 * runs four steps in order and stops at the first one that sets isFail. Every step reports through
 * progressBack and shares state through fields: selectPacket, packetLogIdMap, the total/complete
 * counts and transferFailResultMap. recordPacketLog always runs last, in finally, and writes the
 * final state and counts into every log.
 */
package kd.sys.ricc.business.fasttransfer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.sys.ricc.business.datapacket.core.SubDataPacketDispatch;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;
import kd.sys.ricc.business.datapacket.schedule.AddDataPacketTask;
import kd.sys.ricc.business.datapacket.schedule.AddTaskClick;
import kd.sys.ricc.business.schedule.AbstractSerailTask;
import kd.sys.ricc.business.schedule.ProgressBack;
import kd.sys.ricc.business.schedule.ScheduleUtil;
import kd.sys.ricc.business.schedule.TaskHandler;
import kd.sys.ricc.business.schedule.TaskIf;
import kd.sys.ricc.business.transfer.PacketFastTransferTask;
import kd.sys.ricc.common.enums.DataPacketTypeEnum;
import kd.sys.ricc.common.enums.PackMode;
import kd.sys.ricc.common.enums.PacketDataSourceTypeEnum;
import kd.sys.ricc.common.enums.PacketLockEnum;
import kd.sys.ricc.common.enums.TransferStatusEnum;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.exception.RiccBizException;

/**
 * 快速传输任务：创建传输包、打包、提交审核并执行传输
 */
public class AddTransferTask extends AbstractSerailTask {
    private static final Log logger = LogFactory.getLog(AddTransferTask.class);
    /**
     * Keys for the row counts in progressBack.custData; the same keys are read back from the
     * scheduled packing job's custom data, so both sides must use them.
     */
    private static final String COMPLETE = "complete";
    private static final String TOTAL = "total";
    /**
     * 最后选择的传输包
     */
    private ListSelectedRow selectPacket;
    /**
     * 要生成包的业务数据
     */
    private ListSelectedRowCollection dataRows;
    /**
     * 进度反馈
     */
    private ProgressBack progressBack;

    /**
     * Maps each target data center id, taken from the keys of the "targetdata" context entry, to
     * the id of the log created for it; filled in initTask and handed to the transfer task.
     */
    private Map<Long, Long> packetLogIdMap = new LinkedHashMap<>(16);

    /**
     * Loaded in doTask and reloaded after the transfer; recordPacketLog updates and saves exactly
     * these objects.
     */
    private DynamicObject[] packetLogs;

    /**
     * 是否执行失败
     */
    private Map<Long, Boolean> transferFailResultMap = new HashMap<>(16);

    /**
     * 记录任务是否执行失败 防止有的失败了,其他的可以正常执行,从而导致整个都判断是成功的
     */
    private boolean isFail = false;
    /**
     * 总数
     */
    private String total = "0";
    /**
     * 完成
     */
    private String complete = "0";

    /**
     * Taken from the "transfertype" context entry; doTask checks it for "transferandsyn", and
     * recordPacketLog reads it by the same position as each log.
     */
    private List<String> transferTypeList;

    @Override
    public void realExecute(RequestContext requestContext, Map<String, Object> contextMap) {
        // initTask is outside the try, so an exception while reading the context or saving the
        // logs is not reported through progressBack and skips recordPacketLog.
        initTask(contextMap);
        try {
            doTask(contextMap);
        } catch (Exception e) {
            // Any exception escaping a step marks the whole job failed, so recordPacketLog writes
            // every log as failed.
            isFail = true;
            progressBack.fail(CommonUtil.getExceptionDetailInfo(e));
        } finally {
            // Runs whether doTask finished, returned early or threw: the progress is always closed
            // and the logs always written.
            progressBack.complete();
            recordPacketLog();
        }
    }

    /**
     * 初始化任务，为每个目标数据中心生成传输日志
     */
    private void initTask(Map<String, Object> contextMap) {
        // Unchecked cast; the context must hold a List of strings here.
        transferTypeList = (List<String>) contextMap.get("transfertype");
        String selectedDataStr = (String) contextMap.get("selectedData");
        // These rows are what gets packed; their count later becomes total.
        dataRows = ListSelectedRowCollection.deSerialize(selectedDataStr);
        // Created before the early returns below, so later steps can always report through it.
        progressBack = new ProgressBack(taskId);

        Object targetData = contextMap.get("targetdata");
        // With no targets no log is created and packetLogIdMap stays empty.
        if (targetData == null) {
            return;
        }

        Map<String, String> targetDataMap = (Map<String, String>) targetData;
        if (targetDataMap.isEmpty()) {
            return;
        }
        List<DynamicObject> packetLogList = new ArrayList<>(targetDataMap.size());
        // One log per target entry; only the key is used, and keys of a map cannot repeat, so no
        // target gets two logs.
        for (Map.Entry<String, String> targetDataEntry : targetDataMap.entrySet()) {
            Long targetDataCenterId = Long.valueOf(targetDataEntry.getKey());
            DynamicObject packetLog = BusinessDataServiceHelper.newDynamicObject("ricc_log");
            // 生成日志ID
            long packetLogId = DB.genLongId("ricc_log");
            packetLog.set("id", packetLogId);
            packetLog.set("name", contextMap.get("packetname"));
            packetLog.set("opuser", Long.valueOf(UserServiceHelper.getCurrentUserId()));
            packetLog.set("taskid", taskId);
            packetLog.set("optime", System.currentTimeMillis());
            packetLog.set("optype", "4");
            packetLog.set("state", "4");
            packetLog.set("traceid", RequestContext.get().getTraceId());

            // The code rule is evaluated against the filled object, which is why the fields above
            // are set before the number is requested.
            String logNumber = CodeRuleServiceHelper.getNumber("ricc_log", packetLog, null);
            packetLog.set("billno", logNumber);

            packetLogList.add(packetLog);
            packetLogIdMap.put(targetDataCenterId, packetLogId);

        }

        // All logs are saved in one call so they exist before doTask loads them by id.
        SaveServiceHelper.save(packetLogList.toArray(new DynamicObject[]{}));
    }

    /**
     * 执行任务
     *
     */
    private void doTask(Map<String, Object> contextMap) {
        // Ids follow the order in which targets were given (the rows' order).
        List<Long> packetLogIds = new ArrayList<>(this.packetLogIdMap.values());
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("ricc_log");
        this.packetLogs = BusinessDataServiceHelper.load(packetLogIds.toArray(), dataEntityType);
        // 保存传输日志ID
        this.progressBack.custData.put("packetLogId", packetLogIds);
        // Each step appends to this text, so every progress message shows all earlier step texts
        // separated by newlines.
        StringBuilder taskDesc = new StringBuilder();

        // 第一步 创建传输数据包
        createPacket(contextMap);
        // Returning here keeps packing, submitting and transferring from running against a packet
        // whose save failed.
        if (isFail) {
            return;
        }

        // Set only after packet creation; if creation fails total stays "0", which recordPacketLog
        // then writes as the counts.
        total = String.valueOf(dataRows.size());
        this.progressBack.custData.put(TOTAL, total);
        this.progressBack.custData.put(COMPLETE, complete);
        taskDesc.append(ResManager.loadKDString("正在进行数据打包。", "AddTransferTask_0",
                "sys-ricc-platform"));
        // Progress bands: packing 0 to 50, submit and audit at 50, transfer at 60, then 99;
        // complete() in realExecute ends the job.
        progressBack.feedbackProgress(0, taskDesc.toString());

        // 第二步 数据打包
        doPacket(selectPacket, contextMap);
        if (isFail) {
            return;
        }

        taskDesc.append('\n')
            .append(ResManager.loadKDString("打包完成，正在提交审核传输包。", "AddTransferTask_1",
                "sys-ricc-platform"));
        progressBack.feedbackProgress(50, taskDesc.toString());

        // 第三步 提交并审核传输包
        long packetId = (long) selectPacket.getPrimaryKeyValue();
        // createPacket stored the key as a long, so this cast holds.
        submitAndAuditPacket(packetId);
        if (isFail) {
            return;
        }
        taskDesc.append('\n')
            .append(ResManager.loadKDString("开始执行传输包传输。", "AddTransferTask_2",
                "sys-ricc-platform"));
        // Only adds a line to the message; the transfer type list itself is passed on unchanged in
        // excuteTransferTask.
        if (transferTypeList.contains("transferandsyn")) {
            taskDesc.append('\n').append(ResManager.loadKDString("开始执行数据同步。", "AddTransferTask_12",
                "sys-ricc-platform"));
        }
        // Stored in custData before the transfer starts and sent out with the 60 feedback.
        this.progressBack.custData.put("transferstatus", TransferStatusEnum.Excuting.getVal());

        progressBack.feedbackProgress(60, taskDesc.toString());

        // 第四步 执行传输任务
        excuteTransferTask(contextMap, packetId);

        // Reached even when the transfer recorded failed logs; failure is carried by isFail and
        // transferFailResultMap, not by this value.
        progressBack.feedbackProgress(99, taskDesc.toString());

    }

    /**
     * 直接创建传输包,名称取自任务参数
     */
    private void createPacket(Map<String, Object> contextMap) {
        Object packetVersionId = contextMap.get("packetversion");
        String packetName = (String) contextMap.get("packetname");

        String description = (String) contextMap.get("description");
        // The id is generated up front so selectPacket can carry it without reading the packet
        // back.
        long packetId = DB.genLongId("ricc_datapacket");
        DynamicObject newPacket =
            BusinessDataServiceHelper.newDynamicObject("ricc_datapacket");
        newPacket.set("id", packetId);
        // 设置传输版本
        newPacket.set("packetversion", packetVersionId);

        newPacket.set("status", "A");
        newPacket.set("creator", RequestContext.get().getCurrUserId());
        newPacket.set("createtime", System.currentTimeMillis());
        newPacket.set("dltrcount", 0);
        newPacket.set("enable", "1");

        // Always a configuration packet with a new data source, created unlocked.
        newPacket.set("packettype", DataPacketTypeEnum.CONFIG.getVal());
        // 设置名称
        newPacket.set("name", packetName);
        // 编号规则自动生成
        String packetNumber =
            CodeRuleServiceHelper.getNumber("ricc_datapacket", newPacket, null);
        newPacket.set("number", packetNumber);
        newPacket.set("remarks", description);
        newPacket.set("datasource", PacketDataSourceTypeEnum.DATASOURCE_NEW.getVal());
        newPacket.set("lockedstatus", PacketLockEnum.NOT_LOCKED.getVal());

        try {
            // A save failure is caught and reported, and selectPacket is still filled below, so
            // recordPacketLog still copies this name and id into the logs.
            SaveServiceHelper.save(new DynamicObject[] {newPacket});
        } catch (Exception e) {
            String errMsg = ResManager.loadKDString("传输包创建失败：", "AddTransferTask_3",
                "sys-ricc-platform");
            progressBack.fail(errMsg + CommonUtil.getExceptionDetailInfo(e));
            isFail = true;
        }
        selectPacket = new ListSelectedRow();
        selectPacket.setName(packetName);
        selectPacket.setPrimaryKeyValue(packetId);
        selectPacket.setNumber(packetNumber);
    }

    /**
     * 将要进行导出的进行打包
     *
     * @param selectedPacket 传输包
     * @param contextMap 任务的上下文参数信息
     */
    public void doPacket(ListSelectedRow selectedPacket, Map<String, Object> contextMap) {
        Object selectGuideId = contextMap.get("guideId");
        String parentPageId = (String) contextMap.get("parentPageId");
        String packetType = (String) contextMap.get("packettype");
        Map<String, Object> custParam = (Map<String, Object>) contextMap.get("custParam");

        // Up to 1000 rows are packed in this thread; more are handed to a scheduled
        // AddDataPacketTask that this thread waits on. For example 1000 rows pack inline, while
        // 1001 rows start the job.
        if (dataRows.size() <= 1000) {
            SdpOutputParams sdpOutputParams = SubDataPacketDispatch.exportPacket(packetType,
                selectGuideId, selectedPacket, dataRows, parentPageId, custParam, null);
            String msgTpl = ResManager.loadKDString("添加到传输包失败，失败原因：%s。", "AddTransferTask_4",
                "sys-ricc-platform");
            // On failure the template is filled with the export's error text and a period is added
            // if it lacks one.
            if (!sdpOutputParams.isSuccess()) {
                progressBack.fail(
                    StringUtils.addPeriodIfMissing(String.format(msgTpl, sdpOutputParams.getErrorStr())));
                isFail = true;
                return;
            }

            try {
                DynamicObject subDataPacket =
                    (DynamicObject)sdpOutputParams.getParam().get("subDataPacket");
                // Dependent packets and multi-data packets, absent keys giving empty lists, are
                // merged into one list.
                List<DynamicObject> relyPacketList =
                    (List<DynamicObject>) sdpOutputParams.getParam().getOrDefault("relyBdPacketList",
                        Collections.emptyList());
                List<DynamicObject> multiPacketList =
                    (List<DynamicObject>)sdpOutputParams.getParam().getOrDefault("multiDataPacketList",
                        Collections.emptyList());
                relyPacketList.addAll(multiPacketList);
                // With nothing merged only the sub packet is saved; otherwise it joins the list so
                // everything is saved in one batch under the packet id.
                if (relyPacketList.isEmpty()) {
                    SubDataPacketDispatch.saveSubDataPacket(selectedPacket.getPrimaryKeyValue(),
                        subDataPacket);
                } else {
                    relyPacketList.add(subDataPacket);
                    SubDataPacketDispatch.saveBatchSubDataPacket(selectedPacket.getPrimaryKeyValue(),
                        relyPacketList);
                }
            } catch (RiccBizException e) {
                logger.error("添加到传输包后保存时失败", e);
                progressBack
                    .fail(StringUtils.addPeriodIfMissing(String.format(msgTpl, e.getMessage())));
                isFail = true;
                return;
            }
            // The inline path finishes all rows at once, so complete goes straight from "0" to
            // total.
            progressBack.custData.put(COMPLETE, total);
            complete = total;
        } else {
            // Written into the shared contextMap so the scheduled job gets the packet and the
            // direct-add mode; the caller's map is changed too.
            contextMap.put("selectedPacket", selectedPacket);
            contextMap.put("packmode", PackMode.ADD_DIRECTLY.getValue());
            String jobName = ResManager.loadKDString("添加到传输包", "AddTransferTask_5",
                "sys-ricc-platform");
            JobFormInfo jobFormInfo = ScheduleUtil.buildJobFormInfo(jobName,
                AddDataPacketTask.class.getName(), AddTaskClick.class.getName(), null, contextMap);
            jobFormInfo.getJobInfo().setAppId("ricc");
            // This local taskId is the dispatched job's id and hides the task's own taskId inside
            // this block.
            String taskId = ScheduleServiceHelper.dispatch(jobFormInfo.getJobInfo());
            try {
                // wait2End blocks until the job ends; each update copies the job's counts into
                // this task and halves its progress into the 0 to 50 band, so a job at 80 shows
                // 40.
                new TaskHandler(taskId, new TaskIf() {
                    @Override
                    public void ifUpdate(TaskInfo taskInfo) {
                        Map<String, Object> taskCustData = ScheduleUtil.getTaskCustData(taskInfo);
                        // These overwrite total, so the count recordPacketLog writes comes from
                        // the job's custom data.
                        AddTransferTask.this.total = (String) taskCustData.get(TOTAL);
                        AddTransferTask.this.complete = (String) taskCustData.get(COMPLETE);
                        AddTransferTask.this.progressBack.custData.put(TOTAL, AddTransferTask.this.total);
                        AddTransferTask.this.progressBack.custData.put(COMPLETE,
                            AddTransferTask.this.complete);
                        // 0-50%
                        AddTransferTask.this.progressBack.feedbackProgress(taskInfo.getProgress() / 2,
                            ResManager.loadKDString("正在进行数据打包", "AddTransferTask_6",
                                "sys-ricc-platform"));
                    }
                }).wait2End();
            } catch (RiccBizException e) {
                // Only RiccBizException is handled here; other exceptions reach the catch in
                // realExecute.
                logger.error("添加传输任务，后台执行传输包传输时失败", e);
                String message = ResManager.loadKDString("添加传输包任务执行失败。", "AddTransferTask_7",
                    "sys-ricc-platform");
                progressBack.fail(message + e.getMessage());
                this.isFail = true;
            }
        }
    }

    private void submitAndAuditPacket(long packetId) {
        // The same options serve both operations.
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", "true");
        option.setVariableValue("isStrict", "false");
        // Audit runs only if submit succeeded, and result then holds whichever operation ran last,
        // so the single check below covers both.
        OperationResult result = OperationServiceHelper.executeOperate("submit",
            "ricc_datapacket", new Object[] {packetId}, option);
        if (result.isSuccess()) {
            result = OperationServiceHelper.executeOperate("audit", "ricc_datapacket",
                new Object[] {packetId}, option);
        }

        if (!result.isSuccess()) {
            String message = ResManager.loadKDString("传输包提交审核失败：", "AddTransferTask_8",
                "sys-ricc-platform");
            // Combines the operation's message with all its error and validation details.
            progressBack.fail(message + result.getMessage() + result.getAllErrorOrValidateInfo());
            isFail = true;
        }
    }

    /**
     * Runs PacketFastTransferTask in this thread, passing the transfer types, the targets, the one
     * packet as a serialized row and the log id map, so the inner task writes into the logs
     * created here.
     */
    private void excuteTransferTask(Map<String, Object> contextMap, long packetId) {
        Map<String, Object> transferParam = new HashMap<>(2);
        transferParam.put("transfertype", contextMap.get("transfertype"));
        transferParam.put("targetdata", contextMap.get("targetdata"));
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.add(new ListSelectedRow(packetId));
        transferParam.put("selectRows", rows.serialize());
        transferParam.put("packetLogIdMap", this.packetLogIdMap);
        try {
            PacketFastTransferTask task = new PacketFastTransferTask();
            // The inner task gets its own fresh global id instead of sharing this task's id.
            task.setTaskId(String.valueOf(DB.genGlobalLongId()));
            task.realExecute(RequestContext.get(), transferParam);
        } catch (RiccBizException e) {
            logger.error("添加传输任务，后台执行传输包传输任务时失败", e);
            String message = ResManager.loadKDString("传输包传输任务执行失败。", "AddTransferTask_10",
                "sys-ricc-platform");
            progressBack.fail(message + e.getMessage());
            this.isFail = true;
            return;
        }

        // 传输任务执行的时候，后台任务记录已经会更新了
        List<Long> packetLogIds = new ArrayList<>(this.packetLogIdMap.values());
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("ricc_log");
        // Reloaded because the inner task updates the logs; replacing the array means
        // recordPacketLog saves the latest state instead of stale copies.
        this.packetLogs = BusinessDataServiceHelper.load(packetLogIds.toArray(), dataEntityType);
        for (DynamicObject packetLog : this.packetLogs) {
            long packetLogId = packetLog.getLong("id");
            String status = packetLog.getString("state");

            // 传输任务执行失败
            if (StringUtils.equals(status, "3")
                || StringUtils.equals(status, "2")) {

                // For state "3" or "2" the log's own message_tag is reported and the log is marked
                // failed; state "1" marks it succeeded; any other state adds no entry.
                String errMsg = packetLog.getString("message_tag");
                progressBack.fail(errMsg);
                transferFailResultMap.put(packetLogId, true);

            } else if (StringUtils.equals(status, "1")) {
                transferFailResultMap.put(packetLogId, false);
            }

        }
    }

    /**
     * 记录任务执行信息
     */
    private void recordPacketLog() {
        // index pairs the n-th log in packetLogs with the n-th entry of transferTypeList.
        int index = 0;
        for (DynamicObject packetLog : this.packetLogs) {
            long packetLogId = packetLog.getLong("id");

            // Per-log outcome recorded by excuteTransferTask for this log's id; a log the transfer
            // never finished (no outcome) counts as failed.
            Boolean isTransferFail = transferFailResultMap.get(packetLogId);

            // 传输包不为空的时候：
            if (selectPacket != null) {
                // Links every log to the created packet by name and id.
                packetLog.set("name", selectPacket.getName());
                packetLog.set("packet", selectPacket.getPrimaryKeyValue());
            }

            // 包生成或者传输中有一个失败的
            if (isFail || !Boolean.FALSE.equals(isTransferFail)) {

                // Takes the text stored under "failmessage" in progressBack.custData.
                String msg = (String) this.progressBack.custData.get("failmessage");
                // 截取消息摘要
                String msgHead =
                    msg != null && msg.length() > 255 ? msg
                        .substring(0, 200) : msg;
                // The summary field gets at most 200 characters once the text exceeds 255: a
                // 300-character text keeps its first 200, while one of 255 or fewer is stored
                // whole; message_tag keeps the full text.
                packetLog.set("message", msgHead);
                // 完整消息
                packetLog.set("message_tag", msg);
                packetLog.set("state", "2");
            } else {
                packetLog.set("state", "1");
            }
            // total is the row count as text; "1200", for example, is written as 1200 successes or
            // as 1200 failures, depending on the state.
            int totalCount = total == null ? 0 : Integer.parseInt(total);
            String logState = packetLog.getString("state");
            if (StringUtils.equals(logState, "1")) {
                packetLog.set("successcount", totalCount);
                packetLog.set("failedcount", 0);
            } else {
                packetLog.set("successcount", 0);
                packetLog.set("failedcount", totalCount);

                // For a failed log whose transfer type is "transferandsyn", the first sync entry's
                // counts replace the all-failed default unless both are zero; an entry of 1150
                // succeeded and 50 failed is written as those numbers.
                if (StringUtils.equals(transferTypeList.get(index), "transferandsyn")) {
                    DynamicObjectCollection synLogEntry = packetLog.getDynamicObjectCollection("synlogentry");
                    if (synLogEntry.size() > 0) {
                        int entrySuccessCount =
                            ((DynamicObject)synLogEntry.get(0)).getInt("entrysuccesscount");
                        int entryFailedCount =
                            ((DynamicObject)synLogEntry.get(0)).getInt("entryfailedcount");
                        if (!(entrySuccessCount == 0 && entryFailedCount == 0)) {
                            packetLog.set("successcount", entrySuccessCount);
                            packetLog.set("failedcount", entryFailedCount);
                        }
                    }
                }
            }
            index++;
        }

        // All logs are saved together once every one has been updated.
        SaveServiceHelper.save(packetLogs);
    }
}
