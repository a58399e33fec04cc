/*
 * Drains a shared queue of pack-scheme configuration items and adds each one to a transfer packet.
 * For each item it dispatches a scheduled AddDataPacketTask job and blocks until the job ends. One
 * instance can be submitted to several threads at once: every call loop claims items from
 * configItems under lock, so each item is processed by exactly one thread. All threads write into
 * the same counters, error log and progress object. For excel import items a background form view
 * is built and loaded first, so the job gets a parentPageId. An item counts as failed when its job
 * reports a failure reason or a failmessage in its data, and as a success otherwise.
 */
package kd.sys.ricc.business.datapacket.schedule;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.login.service.DispatchServiceHelper;
import kd.bos.mvc.FormConfigFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.sys.ricc.business.impt.ImportParamAdapter;
import kd.sys.ricc.business.log.LogRecorder;
import kd.sys.ricc.business.schedule.ScheduleUtil;
import kd.sys.ricc.business.schedule.TaskHandler;
import kd.sys.ricc.common.enums.DataPacketTypeEnum;
import kd.sys.ricc.common.enums.PackMode;
import kd.sys.ricc.common.util.StringUtils;

/**
 * 批量打包线程处理类
 *
 */
public class BatchPackTaskHandler implements Callable<Object> {

    /**
     * Working queue copied from the input array; items are removed from the head as they are
     * claimed, so the list shrinks to empty once every item has been taken.
     */
    private final CopyOnWriteArrayList<JSONObject> configItems;
    /**
     * Shared progress sink; every finished item, whether it succeeded or not, reports the running
     * completed count against total.
     */
    private final AddPacketProgress allProgress;
    private boolean done;

    private final JSONObject packet;

    /**
     * 打包过程中的错误信息，写入日志
     */
    private LogRecorder errMsg;
    private AtomicInteger successCount = new AtomicInteger(0); // 批量任务打包成功数
    private AtomicInteger completeCount = new AtomicInteger(0); // 批量任务已经完成的个数
    private final int total;
    /**
     * Guards only the take-from-queue step in call; the per-item work runs outside it, so threads
     * process their items in parallel.
     */
    private final Object lock = new Object();

    public BatchPackTaskHandler(JSONArray configItems, AddPacketProgress allProgress,
            JSONObject packet) {
        errMsg = new LogRecorder();
        this.configItems = new CopyOnWriteArrayList<>(configItems.toJavaList(JSONObject.class));
        this.allProgress = allProgress;
        this.packet = packet;
        // Fixed at construction to the input size; later removals from configItems don't change
        // it, so it stays the denominator for progress and for the success check.
        this.total = configItems.size();
    }

    // 反馈进度
    public void feedOnceProgress(boolean isOptSuccess) {
        if (isOptSuccess) {
            this.getSuccessCount().incrementAndGet();
        }
        // completeCount rises for every item while successCount rises only for successes, so with
        // total 7 the third finished item reports feedbackProgress(7, 3) whatever its outcome.
        synchronized (allProgress) {
            allProgress.feedbackProgress(this.getTotal(), this.getCompleteCount().addAndGet(1));
        }
    }

    @Override
    public Object call() {
        while (!done) {
            JSONObject config = null;
            // The empty check and the removal happen as one step, so two threads cannot both see
            // the last remaining item and then both try to remove it.
            synchronized (lock) {
                if (configItems.isEmpty()) {
                    setDone(true);
                    break;
                } else {
                    config = configItems.remove(0);
                }
            }
            // A null entry is dropped without feeding progress, so it never counts toward
            // completeCount.
            if (config == null) {
                continue;
            }

            String importType = config.getString("importtype");
            String param4Import = config.getString("pageenterparam");
            // The job receives everything through this map; packet type and pack mode are always
            // the CONFIG and ONE_KEY_PACK values for batch packing.
            Map<String, Object> params = new HashMap<>(4);
            params.put("seq", config.get("seq"));
            params.put("guideId", config.get("id"));
            params.put("formId", config.getString("formid"));
            String pageType = config.getString("pagetype");
            // A page type of "custom" is replaced by the item's custompage value, and that
            // resolved value is what both the view creation and the job receive.
            if ("custom".equals(pageType)) {
                pageType = config.getString("custompage");
            }
            params.put("pagetype", pageType);
            params.put("filters", config.get("filters"));
            params.put("packettype", DataPacketTypeEnum.CONFIG.getVal());
            params.put("selectedPacket", packet);
            params.put("importtype", importType);
            params.put("packmode", PackMode.ONE_KEY_PACK.getValue());
            String appId = FormMetadataCache.getFormAppId(config.getString("formid"));
            params.put("appId", appId);
            LogRecorder result = null;
            try {
                // 只有导入类配置项，才需要构造界面
                FormView view = (FormView) createFormView(config.getString("formid"),
                        pageType, importType);
                // createFormView returns null for every import type other than excel, so
                // parentPageId is present only for excel items.
                if (view != null) {
                    params.put("parentPageId", view.getPageId());
                }
                result = excuteAddDataPacketTask(params, view);
            } catch (Exception e) {
                // Any exception from view creation or dispatch becomes a failure result, so one
                // bad item is logged and counted as failed while the loop carries on with the
                // rest.
                result = new LogRecorder().append(e.getMessage(), e);
            }
            // A non-null result means the item failed and null means success. For an item named A
            // whose job failed with message M, the user log gets a new line with A, the localized
            // export-failure text and M, plus a trailing period if M had none.
            if (result != null) {
                synchronized (errMsg) {
                    errMsg.append(StringUtils.addPeriodIfMissing(
                            String.format(
                                    ResManager.loadKDString("%n"
                                            + "%1$s"
                                            + "导出发生异常：%2$s", "BatchPackTaskHandler_0",
                                            "sys-ricc-platform", new Object[0]),
                                    config.getString("name"), result.getMessageStr())));
                    // 存在开发者信息时一并记录
                    if (!StringUtils.isEmpty(result.getDevMessageStr())) {
                        // The developer log gets the same kind of line built from the dev message, and
                        // only when one exists.
                        errMsg.appendDev(StringUtils.addPeriodIfMissing(
                                String.format(
                                        ResManager.loadKDString("%n"
                                                + "%1$s"
                                                + "导出发生异常："
                                                + "%2$s", "BatchPackTaskHandler_0",
                                                "sys-ricc-platform", new Object[0]),
                                        config.getString("name"), result.getDevMessageStr())));
                    }
                }
                feedOnceProgress(false);
            } else {
                feedOnceProgress(true);
            }
        }
        return null;
    }

    /**
     * Counts every finished item, not only successful ones.
     */
    public AtomicInteger getCompleteCount() {
        return completeCount;
    }

    private void setCompleteCount(AtomicInteger completeCount) {
        this.completeCount = completeCount;
    }

    public AtomicInteger getSuccessCount() {
        return successCount;
    }

    public int getTotal() {
        return total;
    }

    /**
     * 获取错误信息
     *
     * @return 错误信息
     */
    public LogRecorder getErrMsg() {
        return errMsg;
    }

    public void setSuccessCount(AtomicInteger successCount) {
        this.successCount = successCount;
    }

    public boolean isDone() {
        return done;
    }

    public void setDone(boolean done) {
        this.done = done;
    }

    /**
     * Runs one item as a scheduled job and returns null on success, or a LogRecorder describing
     * the failure. The job info names AddDataPacketTask as the task and AddTaskClick as its click
     * handler. wait2End blocks this thread until the job ends, and then the final TaskInfo is
     * read.
     */
    private static LogRecorder excuteAddDataPacketTask(Map<String, Object> param,
            FormView view) {
        LogRecorder logRecorder = null;
        JobFormInfo jobFormInfo = ScheduleUtil.buildJobFormInfo(
                ResManager.loadKDString("添加到传输包", "BatchPackTaskHandler_1",
                        "sys-ricc-platform", new Object[0]),
                AddDataPacketTask.class.getName(), AddTaskClick.class.getName(), view, param);
        // Every job dispatched here is registered under the app id ricc, whatever appId the item
        // itself carries in param.
        jobFormInfo.getJobInfo().setAppId("ricc");
        String taskId = ScheduleServiceHelper.dispatch(jobFormInfo.getJobInfo());
        new TaskHandler(taskId, null).wait2End();
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
        // 任务失败时记录失败原因
        if (taskInfo.isFailure()) {
            logRecorder = new LogRecorder().append(taskInfo.getFailureReason());
        }
        // A missing data string is parsed as an empty JSON object, which gives a map with no
        // failmessage.
        Map<String, Object> data = (Map<String, Object>) SerializationUtils.fromJsonString(
                taskInfo.getData() == null ? "{}" : taskInfo.getData(),
                Map.class);
        if (data != null) {
            // 任务返回数据中的失败信息
            Object failMessage = data.get("failmessage");
            // A failmessage in the job data replaces any result built from the failure reason. It
            // is parsed as a serialized LogRecorder; if that parsing throws, the raw string is
            // kept together with the exception.
            if (failMessage != null) {
                try {
                    logRecorder = (LogRecorder) SerializationUtils
                            .fromJsonString((String) failMessage, LogRecorder.class);
                } catch (Exception e) {
                    logRecorder = new LogRecorder().append((String) failMessage, e);
                }
            }
        }
        return logRecorder;
    }

    /**
     * 批量打包--为导入类配置项模拟创建后台界面
     */
    private static IFormView createFormView(String formId, String pageType, String importType) {
        IFormView view = null;
        // Only excel imports need a view; every other import type, including null, returns null,
        // and the job then runs without parentPageId.
        if (!"excel".equals(importType)) {
            return null;
        }
        FormShowParameter showParameter = ImportParamAdapter
                .createFormShowParameter4Import(formId, pageType);
        // The page is configured and loadData is run before the lookup, so the view fetched by the
        // same page id belongs to an already loaded page.
        invokeFormServiceMethod(formId, showParameter);
        view = SessionManager.getCurrent().getViewNoPlugin(showParameter.getPageId());
        return view;
    }

    // 加载界面，执行loadData
    private static void invokeFormServiceMethod(String formId, FormShowParameter parameter) {
        // Registers a form configuration for the parameter's page id, then calls FormService
        // batchInvokeAction on that page. The call carries a single action whose methodName is
        // loadData, with an empty key, args and postData.
        FormConfigFactory.createConfig(parameter);
        DispatchServiceHelper.invokeBOSServiceByFormId(formId, "FormService",
                "batchInvokeAction", new Object[] { parameter.getPageId(),
                        "[{\"key\":\"\",\"methodName\":\"loadData\",\"args\":[],\"postData\":[]}]" });
    }

}
