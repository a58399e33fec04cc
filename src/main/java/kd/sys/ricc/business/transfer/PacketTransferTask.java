/*
 * Turns either input into a list of runs, one per target data center. Each run holds the packet
 * ids, center id, user, transfer type, and the owning transfer task or null. Each run is executed
 * by PacketFastTransferTask under a fresh task id. The ricc_log rows written under that id are
 * then read back to get a status per packet, which is stored on the task's entries, and the log
 * ids are collected for the progress data. Failure texts from all runs are gathered and reported
 * once at the end.
 */
package kd.sys.ricc.business.transfer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sys.ricc.business.schedule.AbstractSerailTask;
import kd.sys.ricc.common.constant.CommonConstant;
import kd.sys.ricc.common.enums.TransferStatusEnum;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.ObjectConverter;

/**
 * <p>传输包在线传输（传输及同步）后台任务</p><br>
 * Runs {@link PacketFastTransferTask} once per target data center, so each target gets exactly its
 * own transfer type. Two inputs:
 * <ul>
 * <li>transfer tasks (list of ricc_transfertask): "selectRows" = the tasks, "transfertype" = one
 * type for all ("transfer" / "transferandsyn"); each task sends its packets to its target and its
 * packet rows get the transfer status;</li>
 * <li>fast transfer (packet list): "selectRows" = the packets, "targets" = list of
 * {targetdatacenter, targetdatacenteruser, transfertype}.</li>
 * </ul>
 * Progress (TransferPacketProgress) custom data: total, complete, packetLogId (log ids), failmessage.
 */
public class PacketTransferTask extends AbstractSerailTask {

    private static final Log logger = LogFactory.getLog(PacketTransferTask.class);

    public static final String KEY_TARGETS = "targets";

    private static final String TRANSFER_TASK = "ricc_transfertask";

    /**
     * Values of the ricc_log state field: 1 is success and 3 is part success; any other state
     * counts as failed.
     */
    private static final String LOG_SUCCESS = "1";

    private static final String LOG_PART_SUCCESS = "3";

    /**
     * Created anew at the start of every realExecute, so nothing carries over between executions.
     */
    private TransferPacketProgress progress;

    @Override
    public void realExecute(RequestContext requestContext, Map<String, Object> map) {
        progress = new TransferPacketProgress(taskId, CommonConstant.getMsgTransferPacketName());
        ListSelectedRowCollection selectRows = ListSelectedRowCollection.deSerialize((String) map.get("selectRows"));
        Object targets = map.get(KEY_TARGETS);
        List<Object[]> runs = new ArrayList<>(8);
        DynamicObject[] tasks = null;
        // A "targets" collection selects the fast-transfer path; any other value is treated as
        // transfer-task input.
        if (targets instanceof Collection) {
            List<Object> packetIds = new ArrayList<>(selectRows.size());
            for (ListSelectedRow row : selectRows) {
                packetIds.add(row.getPrimaryKeyValue());
            }
            for (Object target : (Collection<?>) targets) {
                Map<String, Object> one = (Map<String, Object>) target;
                // All targets share one packet id list, and the task slot is null, so no task
                // entries are updated.
                runs.add(new Object[]{packetIds, one.get("targetdatacenter"), one.get("targetdatacenteruser"),
                    one.get("transfertype"), null});
            }
        } else {
            // One transfer type from the parameters applies to every loaded task.
            String transferType = ObjectConverter.toString(map.get("transfertype"));
            tasks = BusinessDataServiceHelper.load(selectRows.getPrimaryKeyValues(),
                EntityMetadataCache.getDataEntityType(TRANSFER_TASK));
            for (DynamicObject task : tasks) {
                List<Object> packetIds = new ArrayList<>(8);
                for (DynamicObject entry : task.getDynamicObjectCollection("datapackettrans")) {
                    DynamicObject packet = entry.getDynamicObject("datapacket");
                    // Entries without a packet are left out; a task whose entries all lack packets
                    // gives an empty run, which is skipped later.
                    if (packet != null) {
                        packetIds.add(packet.getPkValue());
                    }
                }
                DynamicObject center = task.getDynamicObject("targetdatacenter");
                // A task without a target center gets a null id and is skipped below.
                runs.add(new Object[]{packetIds, center == null ? null : center.getPkValue(),
                    task.getString("targetdatacenteruser"), transferType, task});
            }
        }

        int total = 0;
        for (Object[] run : runs) {
            // Total counts packets over all runs, so 3 packets sent to 2 targets gives 6.
            total += ((List<?>) run[0]).size();
        }
        int complete = 0;
        List<Long> logIds = new ArrayList<>(8);
        StringBuilder failMessage = new StringBuilder();
        progress.feedbackProgress(total, selectRows.size(), 0, 0);
        for (Object[] run : runs) {
            List<Object> packetIds = (List<Object>) run[0];
            Object centerId = run[1];
            String transferType = ObjectConverter.toString(run[3]);
            DynamicObject task = (DynamicObject) run[4];
            // Skipped runs never add to complete, so when any run is skipped the final count stays
            // below total.
            if (packetIds.isEmpty() || centerId == null) {
                continue;
            }
            Map<Object, String> results = transferToTarget(packetIds, Long.valueOf(centerId.toString()),
                ObjectConverter.toString(run[2]), transferType, logIds, failMessage,
                task == null ? null : task.getString("billno"));
            if (task != null) {
                // Only transfer-task runs carry a task whose entries get the new statuses.
                updateTaskStatus(task, results);
            }
            complete += packetIds.size();
            // The same growing list is put again after each run, so the progress data holds the
            // log ids of every run so far.
            progress.custData.put("packetLogId", logIds);
            progress.feedbackProgress(total, selectRows.size(), complete, complete);
        }
        // The collected failure text is passed to fail before complete is called.
        if (failMessage.length() > 0) {
            progress.fail(failMessage.toString());
        }
        progress.complete();
    }

    /**
     * 向一个目标数据中心传输，返回各传输包的传输状态（TransferStatusEnum的值）
     */
    private Map<Object, String> transferToTarget(List<Object> packetIds, Long centerId, String user,
        String transferType, List<Long> logIds, StringBuilder failMessage, String taskNo) {
        ListSelectedRowCollection packetRows = new ListSelectedRowCollection();
        for (Object packetId : packetIds) {
            packetRows.add(new ListSelectedRow(packetId));
        }
        List<String> transferTypes = new ArrayList<>(1);
        transferTypes.add(transferType);
        Map<String, String> targetData = new HashMap<>(1);
        targetData.put(String.valueOf(centerId), user);
        Map<String, Object> param = new HashMap<>(4);
        param.put("selectRows", packetRows.serialize());
        param.put("transfertype", transferTypes);
        param.put("targetdata", targetData);
        // A fresh global id tags this run's logs, so the query below finds only the logs of this
        // one transfer.
        String innerTaskId = String.valueOf(DB.genGlobalLongId());
        Map<Object, String> results = new HashMap<>(packetIds.size());
        try {
            PacketFastTransferTask task = new PacketFastTransferTask();
            task.setTaskId(innerTaskId);
            // Runs inline in the current thread with the current request context, not as a
            // scheduled job.
            task.realExecute(RequestContext.get(), param);
        } catch (Exception e) {
            logger.error("传输包传输任务执行失败", e);
            // The failure is recorded, but the logs are still read, since the inner task may have
            // written some before it failed.
            failMessage.append(CommonUtil.getExceptionDetailInfo(e)).append('\n');
        }
        DynamicObjectCollection logs = QueryServiceHelper.query("ricc_log", "id,packet,state,message_tag",
            new QFilter[]{new QFilter("taskid", "=", innerTaskId)});
        // Both sync types map a success to the sync-success status; a plain transfer maps it to
        // plain success.
        boolean sync = "transferandsyn".equals(transferType) || "onlysyn".equals(transferType);
        for (DynamicObject log : logs) {
            logIds.add(log.getLong("id"));
            String state = log.getString("state");
            String status;
            if (LOG_SUCCESS.equals(state)) {
                status = sync ? TransferStatusEnum.SYN_SUCCESS.getVal() : TransferStatusEnum.SUCCESS.getVal();
            } else {
                // Part success of a sync log: the packet arrived, some sub-packets did not sync.
                status = sync && LOG_PART_SUCCESS.equals(state) ? TransferStatusEnum.SYN_FAILED.getVal()
                    : TransferStatusEnum.FAILED.getVal();
                // Each failed log's message is added to the shared failure text, one per line.
                String message = log.getString("message_tag");
                if (message != null && !message.isEmpty()) {
                    failMessage.append(message).append('\n');
                }
            }
            // Keyed by the log's packet value, whose type may differ from the ids passed in; the
            // check below and updateTaskStatus also try the Long form.
            results.put(log.get("packet"), status);
        }
        if (taskNo != null && !logs.isEmpty()) {
            // The logs of a transfer task carry the task's number: its list shows them by that number.
            DynamicObject[] taskLogs = BusinessDataServiceHelper.load("ricc_log", "id,billno",
                new QFilter[]{new QFilter("taskid", "=", innerTaskId)});
            // The logs are loaded again through BusinessDataServiceHelper so that these entity
            // objects can be changed and saved with update.
            for (DynamicObject log : taskLogs) {
                log.set("billno", taskNo);
            }
            SaveServiceHelper.update(taskLogs);
        }
        for (Object packetId : packetIds) {
            // A packet with no log under either key form counts as failed, for example when the
            // inner task threw before logging it.
            if (!results.containsKey(packetId) && !results.containsKey(Long.valueOf(packetId.toString()))) {
                results.put(packetId, TransferStatusEnum.FAILED.getVal());
            }
        }
        return results;
    }

    /**
     * Sets each entry's status from results, trying the raw primary key first and then its Long
     * form. Entries with no result keep their old status, and the task is saved once at the end.
     */
    private void updateTaskStatus(DynamicObject task, Map<Object, String> results) {
        for (DynamicObject entry : task.getDynamicObjectCollection("datapackettrans")) {
            DynamicObject packet = entry.getDynamicObject("datapacket");
            if (packet == null) {
                continue;
            }
            String status = results.get(packet.getPkValue());
            if (status == null) {
                status = results.get(Long.valueOf(packet.getPkValue().toString()));
            }
            if (status != null) {
                entry.set("transferstatus", status);
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{task});
    }

    /**
     * 传输任务描述
     */
    public static String getTaskName() {
        return ResManager.loadKDString("传输包在线传输", "PacketTransferTask_0", "sys-ricc-platform");
    }
}
