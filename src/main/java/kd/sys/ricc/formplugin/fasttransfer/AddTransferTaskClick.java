/*
 * Runs behind the background-task entry of an add-transfer run. showProgress reopens the progress
 * form named by getProgressFormId unless one is already open, and complete reports how the task
 * ended. Both methods show their form or message on the view that started the task, or on the main
 * view when that view is gone, and do nothing when neither exists. The outcome is taken first from
 * the task status and then from the task's custom data.
 */
package kd.sys.ricc.formplugin.fasttransfer;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.schedule.api.TaskInfo;
import kd.sys.ricc.business.schedule.AbstractProgressTaskClick;
import kd.sys.ricc.business.schedule.ScheduleUtil;

/**
 * <p>添加传输后台任务处理程序</p><br>
 * Reopens the add-transfer progress form when the background task is clicked, and reports the
 * outcome on the view that started the task.
 */
public class AddTransferTaskClick extends AbstractProgressTaskClick {

    /**
     * 进度界面表单标识
     */
    protected String getProgressFormId() {
        // Subclasses change only this id to reuse the same flow; TransferProgressTaskClick returns
        // ricc_transferprogress.
        return "ricc_addtransferprogress";
    }

    @Override
    public void showProgress() {
        // Stops repeated clicks on the task from stacking a second progress form.
        if (isExistProgressForm()) {
            return;
        }
        IFormView view = this.getShowFormView();
        if (view == null) {
            view = getMainView();
        }
        if (view == null) {
            return;
        }
        FormShowParameter showParameter = getFormShowParameter(getProgressFormId());
        view.showForm(showParameter);
        // Records the page id of the progress form just opened.
        this.setProgressPageId(showParameter.getPageId());
    }

    @Override
    public void complete(TaskInfo taskInfo) {
        IFormView view = this.getShowFormView();
        if (view == null) {
            view = getMainView();
        }
        if (view == null) {
            return;
        }
        // The status is compared case-insensitively; a FAILED task with a blank reason gets the
        // generic failure text.
        if (StringUtils.equalsIgnoreCase("FAILED", taskInfo.getStatus())) {
            String reason = taskInfo.getFailureReason();
            view.showErrorNotification(StringUtils.isNotBlank(reason) ? reason
                    : ResManager.loadKDString("添加传输失败。", "AddTransferTaskClick_0", "sys-ricc-platform"));
            return;
        }
        // A task that did not end FAILED can still carry a "failmessage" in its custom data, and
        // that is reported as an error box instead of success.
        Map<String, Object> taskData = ScheduleUtil.getTaskCustData(taskInfo);
        String failMessage = (String) taskData.get("failmessage");
        if (StringUtils.isNotBlank(failMessage)) {
            view.showErrMessage(failMessage, ResManager.loadKDString("添加传输失败", "AddTransferTaskClick_1",
                    "sys-ricc-platform"));
            return;
        }
        view.showSuccessNotification(ResManager.loadKDString("添加传输成功。", "AddTransferTaskClick_2",
                "sys-ricc-platform"));
    }
}
