/*
 * Runs one configuration health-check bill as a serial background task. realExecute reads the bill
 * named by the checkbillid parameter and writes its start time, trace id, task id and a starting
 * progress text to T_RICC_CONFIG_CHECKTASK. It then checks each linked configuration item in turn
 * through the processor built from that bill. After every item the progress text and the
 * ProgressBack feedback are refreshed, and before every item a flag in the ricc app cache is
 * polled so the run can stop early. The run ends by writing the end time, elapsed time and a
 * complete or suspend status, or, on any exception, an error status with messages.
 */
package kd.sys.ricc.business.configitem.check;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.AppCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sys.ricc.business.schedule.AbstractSerailTask;
import kd.sys.ricc.business.schedule.ProgressBack;
import kd.sys.ricc.common.util.BatchSplitUtil;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.common.util.TimeCostUtil;

public class ConfigCheckTask extends AbstractSerailTask {
    private static final Log logger = LogFactory.getLog(ConfigCheckTask.class);
    /**
     * Primary key of the check bill; every UPDATE below targets this row by FID, so
     * initTaskContext must set it before any of them runs.
     */
    private long checkBillId;
    private List<Long> configIds;
    private String taskNo;
    /**
     * total is the number of configs on the bill and complete counts items checked so far; both
     * feed the progress text and the feedback calls.
     */
    private int total;
    private int complete;
    private ConfigCheckProcessor checkProcessor;

    /**
     * Created lazily by getProgressBack from the inherited taskId and reused for the whole run.
     */
    private ProgressBack progressBack;

    @Override
    public void realExecute(RequestContext requestContext, Map<String, Object> map) {
        // Must run first: it fills checkBillId, configIds, total, taskNo and checkProcessor, which
        // every later step reads. It sits outside the try, so a failure here is not written to the
        // bill as an error.
        initTaskContext(map);
        long startTime = System.currentTimeMillis();
        // 进度提醒返回
        String progressDesc = String.format(ResManager.loadKDString("总共：%1$s项，已检查0项。",
                "ConfigCheckTask_0", "sys-ricc-platform"),
                total);
        initUpdateProgress(startTime, requestContext.getTraceId(), taskId, progressDesc);

        try {
            executeCheck(startTime);
        } catch (Exception e) {
            // 检查异常，写入表单
            logger.error("健康检查任务日志:", e);
            // The short message, at most 160 characters, goes to FERRORMESSAGE, while the full
            // message plus exception detail goes to FERRORMESSAGE_TAG.
            String errorMessage = subErrorMessage(e);
            String tagErrorMessage = e.getMessage() + CommonUtil.getExceptionDetailInfo(e);// 向Tag字段响应更多异常细节
            long errorEndTime = System.currentTimeMillis();
            // 耗时
            String costTime = TimeCostUtil.getUsedTime(startTime, errorEndTime);
            // On this path the status becomes error, and ProgressBack.complete is not reached.
            errorUpdateProgress(errorEndTime, costTime, errorMessage, tagErrorMessage);
        }

    }

    /**
     * 执行检查
     * 
     * @param startTime
     */
    private void executeCheck(long startTime) {
        // Items are loaded from the database batch by batch, using the lists splitBatch returns
        // for size 10, rather than in one query or one per item.
        List<List<Long>> splitsConfigIds = BatchSplitUtil.splitBatch(configIds, 10);
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("ricc_configitems");
        String taskStatus = "complete";
        // 循环配置项进行检查
        for (List<Long> ids : splitsConfigIds) {
            DynamicObject[] configItems = BusinessDataServiceHelper.load(ids.toArray(), dataEntityType);
            for (DynamicObject configItem : configItems) {
                // Polled before each item, so a suspend request takes effect between items, never
                // in the middle of one check.
                boolean suspend = isSuspend();
                if (suspend) {
                    // 检查到挂起，改状态并退出
                    taskStatus = "suspend";
                    break;
                }
                // Result recording is left to the processor, which gets the bill number and id to
                // tie each result to this run.
                checkProcessor.check(configItem, taskNo, checkBillId);

                // Example: with total 25, after the third item the text reads 总共：25项，已检查3项。 and
                // feedbackProgress receives (25, 3).
                complete++;
                // 更新进度描述
                String progressDesc = String.format(ResManager.loadKDString("总共：%1$s项，已检查%2$s项。",
                        "ConfigCheckTask_1", "sys-ricc-platform"),
                        total, complete);
                updateProgressDesc(progressDesc);
                // 进度反馈
                getProgressBack().feedbackProgress(total, complete);
            }
            // The inner break only leaves the current batch; this second check stops the remaining
            // batches as well.
            if ("suspend".equals(taskStatus)) {
                break;
            }
        }
        // 结束！
        long endTime = System.currentTimeMillis();
        String consumeTime = TimeCostUtil.getUsedTime(startTime, endTime);
        // Reached after both a full pass and a suspension; taskStatus stays complete unless the
        // loop saw the suspend flag.
        completeOrSuspendUpdateProgress(endTime, consumeTime, taskStatus);
        // 100% 进度返回
        getProgressBack().complete();
    }

    private void initTaskContext(Map<String, Object> map) {
        // Unboxing throws NullPointerException when checkbillid is absent, and the cast fails when
        // the value is not a Long.
        checkBillId = (Long)map.get("checkbillid");
        DynamicObject checkBillObj = BusinessDataServiceHelper.loadSingle(checkBillId, "ricc_config_checktask");
        checkProcessor = ConfigCheckProcessor.build(checkBillObj);
        DynamicObjectCollection checkConfigs = checkBillObj.getDynamicObjectCollection("checkconfigs");
        // Each checkconfigs row holds the configuration item id in fbasedataid_id; the list keeps
        // the row order.
        configIds = checkConfigs.stream().map(o -> o.getLong("fbasedataid_id")).collect(Collectors.toList());
        total = checkConfigs.size();
        complete = 0;
        taskNo = checkBillObj.getString("billno");
    }

    /**
     * 初始化更新进度
     * 
     * @param startTime
     * @param traceId
     * @param taskId
     * @param progressDesc
     */
    private void initUpdateProgress(long startTime, String traceId, String taskId, String progressDesc) {
        // Marks the run as started; the five parameters are added in the same order as the
        // placeholders.
        String updateSql =
            "UPDATE T_RICC_CONFIG_CHECKTASK SET FSTARTTIME = ?, FTRACEID = ?, FTASKID = ?, FPROGRESSDESC = ? WHERE FID = ?";
        List<SqlParameter> paraList = new ArrayList<>(5);
        paraList.add(new SqlParameter(":FSTARTTIME", Types.DATE, new Date(startTime)));
        paraList.add(new SqlParameter(":FTRACEID", Types.VARCHAR, traceId));
        paraList.add(new SqlParameter(":FTASKID", Types.VARCHAR, taskId));
        paraList.add(new SqlParameter(":FPROGRESSDESC", Types.VARCHAR, progressDesc));
        paraList.add(new SqlParameter(":FID", Types.BIGINT, checkBillId));
        DB.execute(DBRoute.of("sys"), updateSql, paraList.toArray(new SqlParameter[5]));
    }

    private void errorUpdateProgress(long errorEndTime, String costTime, String displayErrorMessage,
        String tagErrorMessage) {
        // Failure record, with FTASKSTATUS fixed to error.
        String updateSql = "UPDATE T_RICC_CONFIG_CHECKTASK SET FENDTIME = ?, FCOSTTIME = ?, "
            + "FERRORMESSAGE = ?, FERRORMESSAGE_TAG = ?, FTASKSTATUS = ? WHERE FID = ?";
        List<SqlParameter> paraList = new ArrayList<>(6);
        paraList.add(new SqlParameter(":FENDTIME", Types.DATE, new Date(errorEndTime)));
        paraList.add(new SqlParameter(":FCOSTTIME", Types.NVARCHAR, costTime));
        paraList.add(new SqlParameter(":FERRORMESSAGE", Types.NVARCHAR, displayErrorMessage));
        paraList.add(new SqlParameter(":FERRORMESSAGE_TAG", Types.NVARCHAR, tagErrorMessage));
        paraList.add(new SqlParameter(":FTASKSTATUS", Types.VARCHAR, "error"));
        paraList.add(new SqlParameter(":FID", Types.BIGINT, checkBillId));
        DB.execute(DBRoute.of("sys"), updateSql, paraList.toArray(new SqlParameter[6]));
    }

    private void completeOrSuspendUpdateProgress(long endTime, String costTime, String taskStatus) {
        String updateSql = "UPDATE T_RICC_CONFIG_CHECKTASK SET FENDTIME = ?, FCOSTTIME = ?, FTASKSTATUS = ? WHERE FID "
            + "= ?";
        List<SqlParameter> paraList = new ArrayList<>(4);
        paraList.add(new SqlParameter(":FENDTIME", Types.DATE, new Date(endTime)));
        paraList.add(new SqlParameter(":FCOSTTIME", Types.NVARCHAR, costTime));
        paraList.add(new SqlParameter(":FTASKSTATUS", Types.NVARCHAR, taskStatus));
        paraList.add(new SqlParameter(":FID", Types.BIGINT, checkBillId));
        DB.execute(DBRoute.of("sys"), updateSql, paraList.toArray(new SqlParameter[4]));
    }

    /**
     * Called once per checked item, so a bill with N items issues N progress updates.
     */
    private void updateProgressDesc(String progressDesc) {
        String updateSql = "UPDATE T_RICC_CONFIG_CHECKTASK SET FPROGRESSDESC = ? WHERE FID = ?";
        List<SqlParameter> paraList = new ArrayList<>(2);
        paraList.add(new SqlParameter(":FPROGRESSDESC", Types.VARCHAR, progressDesc));
        paraList.add(new SqlParameter(":FID", Types.BIGINT, checkBillId));
        DB.execute(DBRoute.of("sys"), updateSql, paraList.toArray(new SqlParameter[2]));
    }

    private boolean isSuspend() {
        // Any non-null value under this key, scoped by bill id, counts as a suspend request; this
        // class only reads the key and never clears it.
        String suspendKey = "ITEMCHECK_SUSPEND_" + checkBillId;
        return AppCache.get("ricc").get(suspendKey, String.class) != null;
    }

    private ProgressBack getProgressBack() {
        // Built on first use, when the inherited taskId is already set.
        if (progressBack == null) {
            progressBack = new ProgressBack(taskId);
        }
        return progressBack;
    }

    private String subErrorMessage(Exception e) {
        String errorMessage = e.getMessage();

        if (StringUtils.isEmpty(errorMessage)) {
            return "";
        }
        // Example: a 200-character message is cut to its first 160 characters; a null or empty
        // message gives an empty string.
        int maxSize = 160;
        if (errorMessage.length() > maxSize) {
            errorMessage = errorMessage.substring(0, maxSize);
        }
        return errorMessage;
    }

}
