/*
 * Client-side handler for the batch pack task. While the task runs it opens the ricc_onekeypack
 * progress form, and when the task completes it reads the task's custom data to decide the
 * outcome. A FAILED status shows the failure reason; no failmsg means full success and shows a
 * timed notification. Otherwise a modal confirm form shows the all-failed or part-failed details,
 * and its return string later decides whether the packet is kept or deleted by number. In every
 * completed branch the task record is removed through TaskClientProxy.delTask.
 */
package kd.sys.ricc.business.datapacket.schedule;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.TaskClientProxy;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.sys.ricc.business.schedule.AbstractProgressTaskClick;
import kd.sys.ricc.business.schedule.ScheduleUtil;

/**
 * 一键添加到传输包进度界面处理程序
 *
 */
public class BatchPacketTaskClick extends AbstractProgressTaskClick implements ICloseCallBack {
    private static final String FAIL_MSG = "failmsg";
    private static final String PACKET_NUMBER = "packetNumber";
    private static final String TOTAL = "total";
    private static final String SUCCESS_COUNT = "successCount";
    // 部分失败
    private static final String PART_FAILED = "part_failed";
    // 全部失败
    private static final String ALL_FAILED = "all_failed";
    private static final String SAVE = "save";
    private static final String DISCARD = "discard";
    /**
     * Action id of the confirm form's close callback; closedCallBack acts only on this id.
     */
    private static final String MSG_CONFIRM_ACTION = "showConfirmMsg";

    /**
     * 成功提示停留时间，5s后消失
     */
    private static final int NOTIFI_TIME = 5000;

    @Override
    public void showProgress() {
        // The progress form is opened only when it is not already shown, and its page id is
        // recorded through setProgressPageId.
        if (!isExistProgressForm()) {
            IFormView view = getShowFormView();
            if (view != null) {
                FormShowParameter showParameter = getFormShowParameter(
                        "ricc_onekeypack");
                view.showForm(showParameter);
                setProgressPageId(showParameter.getPageId());
            } else {
                // When the launching view is gone, only the main view gets a message and no
                // progress form is opened.
                getMainView().showMessage(ResManager.loadKDString("启动批量打包任务的界面已关闭，"
                        + "无法再打开添加传输包进度界面。", "BatchPacketTaskClick_0",
                        "sys-ricc-platform", new Object[0]));
            }
        }
    }

    @Override
    public void complete(TaskInfo taskInfo) {
        IFormView showFormView = getShowFormView();
        IFormView view = showFormView != null ? showFormView : getMainView();
        // Custom data written by BatchPacketTask: packetNumber, total and logId always, and
        // successCount and failmsg only when some item failed.
        Map<String, Object> taskData = ScheduleUtil.getTaskCustData(taskInfo);
        // Status is compared case-insensitively. A blank failure reason is not shown, but the view
        // is still closed and the task deleted.
        if (StringUtils.equalsIgnoreCase("FAILED", taskInfo.getStatus())) {
            if (StringUtils.isNotBlank(taskInfo.getFailureReason())) {
                view.showMessage(taskInfo.getFailureReason());
            }
            if (showFormView != null) {
                view.close();
            }
            TaskClientProxy.delTask(getMainView(), getTaskId());
        } else {
            String failMessage = (String) taskData.get(FAIL_MSG);
            // A null or blank failmsg counts as success, matching BatchPacketTask, which omits
            // failmsg when every item succeeded.
            if (failMessage == null || !StringUtils.isNotBlank(failMessage)) {
                // 执行成功，提示消息
                int total = (int) taskData.get(TOTAL);
                String packetNumber = String.valueOf(taskData.get(PACKET_NUMBER));
                // 提示配置项打包成功，消息5秒后自动消失
                view.showSuccessNotification(String.format(ResManager.loadKDString("%1$s项配置打包全部成功，传输包编码“%2$s”。",
                        "BatchPacketTaskClick_3", "sys-ricc-platform", new Object[0]),
                        total, packetNumber), NOTIFI_TIME);

                // 任务已完成，删除任务
                TaskClientProxy.delTask(getMainView(), getTaskId());
            } else {
                // successCount is written together with failmsg, so this branch relies on it being
                // present.
                int successCount = (int) taskData.get(SUCCESS_COUNT);
                int total = (int) taskData.get(TOTAL);
                String packetNumber = String.valueOf(taskData.get(PACKET_NUMBER));
                // 全部失败与部分失败均弹出详情确认界面，以failKey区分
                Object logId = taskData.get("logId");
                // Zero successes selects ALL_FAILED and anything else PART_FAILED; for example,
                // total 7 with successCount 5 gives a message with 5 succeeded and 2 failed.
                if (successCount <= 0) {
                    String msg = ResManager.loadKDString("批量打包任务执行全部失败，异常信息如下。",
                            "BatchPacketTaskClick_1", "sys-ricc-platform", new Object[0]);
                    showExportDetailForm(view, logId, ALL_FAILED, msg, packetNumber);
                } else {
                    String msg = String
                            .format(ResManager.loadKDString("传输包“%1$s”部分配置项打包失败（成功%2$s项，失败%3$s项），是否保"
                                    + "留当前传输包？点击详情查看失败原因。", "BatchPacketTaskClick_2",
                                    "sys-ricc-platform", new Object[0]),
                                    packetNumber, successCount, total - successCount);
                    showExportDetailForm(view, logId, PART_FAILED, msg, packetNumber);
                }
            }
        }
    }

    /**
     * 从界面回传参数callBackId中，获取传输包编码
     *
     * @param callBackId 回传参数
     * @return 传输包编码
     */
    private String getPacketNumber(String callBackId) {
        // Returns the second @-separated part, so "save@P001@page1" gives P001; an empty input or
        // one with fewer than three parts gives null.
        if (StringUtils.isEmpty(callBackId)) {
            return null;
        }
        String packetNumber = null;
        String[] splits = callBackId.split("@");
        if (splits.length >= 3) {
            packetNumber = splits[1];
        }
        return packetNumber;
    }

    /**
     * 从界面回传参数callBackId中，获取根节点页面id
     *
     * @param callBackId 回传参数
     * @return 根节点页面id
     */
    private String getRootPageId(String callBackId) {
        // Uses the same split but returns the third part, so "save@P001@page1" gives page1.
        if (StringUtils.isEmpty(callBackId)) {
            return null;
        }
        String rootPageId = null;
        String[] splits = callBackId.split("@");
        if (splits.length >= 3) {
            rootPageId = splits[2];
        }
        return rootPageId;
    }
    /**
     * 全部失败/部分失败的表单弹出，都是调用此方法，通过failKey区分
     *
     * @param view 界面
     * @param logId 一键打包的打包状态日志id
     * @param failKey 失败类型
     * @param msg 界面弹框的提示信息
     * @param packetNumber 传输包编码
     */
    private void showExportDetailForm(IFormView view, Object logId,
            String failKey, String msg, String packetNumber){
        // 弹出“一键添加到传输包日志详情”界面，关联“showConfirmMsg”回调
        FormShowParameter showParameter = new FormShowParameter();
        // The confirm form receives failKey, msg, logId and packetNumber as custom params, and its
        // close callback routes back to this class with action showConfirmMsg.
        showParameter.setFormId("ricc_onekeypackconfirm");
        // 标记是全部失败/部分失败
        showParameter.setCustomParam("failKey", failKey);
        showParameter.setCustomParam("msg", msg);
        showParameter.setCustomParam("logId", logId);
        showParameter.setCustomParam("packetNumber", packetNumber);

        showParameter.setCloseCallBack(new CloseCallBack(this.getClass().getName(),
                MSG_CONFIRM_ACTION));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(showParameter);
        // The task is deleted as soon as the form opens, without waiting for the user's choice.
        TaskClientProxy.delTask(getMainView(), getTaskId());
    }

    /**
     * 弹窗关闭回调
     *
     * @param callBack 回调参数
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent callBack) {
        String callBackId = callBack.getActionId();
        Object returnData = callBack.getReturnData();
        // A null return value, for example when the form closes without a choice, leaves the
        // packet untouched.
        if (returnData == null) {
            return;
        }
        String result = (String) returnData;
        // 回传参数格式为：保存/放弃@传输包编码@根节点页面id
        String packetNumber = getPacketNumber(result);
        String rootPageId = getRootPageId(result);

        if (MSG_CONFIRM_ACTION.equals(callBackId)) {
            // Without a packet number nothing is deleted and nothing is shown.
            if (StringUtils.isEmpty(packetNumber)) {
                return;
            }

            // The root view may already be gone; notifications are shown only when it is still
            // found, but the delete runs regardless.
            IFormView view = SessionManager.getCurrent().getView(rootPageId);
            // The whole return string is searched, with DISCARD checked before SAVE. Discarding
            // deletes every ricc_datapacket whose number equals the packet number.
            if (result.contains(DISCARD)) {
                // 放弃时删除传输包
                DeleteServiceHelper.delete("ricc_datapacket", new QFilter("number", "=", packetNumber).toArray());
                if (view != null) {
                    view.showTipNotification(ResManager.loadKDString("批量打包任务结果已丢弃。",
                            "BatchPacketTaskClick_4", "sys-ricc-platform", new Object[0]));
                }
            } else if (result.contains(SAVE)) {
                // Saving keeps the packet as it is and only shows a success notification with its
                // number.
                if (view != null) {
                    view.showSuccessNotification(String.format(ResManager.loadKDString("批量打包任务已完成,编码：%s。",
                            "BatchPacketTaskClick_5", "sys-ricc-platform", new Object[0]),
                            packetNumber));
                }
            }
        }
    }
}
