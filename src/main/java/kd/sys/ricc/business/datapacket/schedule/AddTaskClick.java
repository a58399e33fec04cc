package kd.sys.ricc.business.datapacket.schedule;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.schedule.api.TaskInfo;
import kd.sys.ricc.business.schedule.AbstractProgressTaskClick;
import kd.sys.ricc.business.schedule.ScheduleUtil;

/**
 * Drives the add-to-packet task's UI. showProgress opens the progress form at most once. complete
 * shows the outcome on the starting view, or on the main view when the starting view is gone. The
 * outcome is checked in order: a FAILED task status, then a true fail flag with a non-blank fail
 * message in the task's custom data, then success. The success message includes the total and
 * complete counts when AddPacketProgress stored them.
 */
public class AddTaskClick extends AbstractProgressTaskClick {

    /**
     * 显示进度
     *
     */
    @Override
    public void showProgress() {
        //已打开进度条界面时就不再打开了
        if(!isExistProgressForm()) {
            IFormView view = this.getShowFormView();
            if (view != null) {
                FormShowParameter showParameter = getFormShowParameter("ricc_addpacketprogress");
                view.showForm(showParameter);
                this.setProgressPageId(showParameter.getPageId());
            } else {
                // With the starting list view closed, the progress form cannot be shown, so the
                // main view explains this instead.
                getMainView().showMessage(ResManager.loadKDString("启动添加传输包任务的列表界面已关闭，无法再打开添加传输包进度界面。", "AddTaskClick_0", "sys-ricc-platform", new Object[0]));
            }
        }
    }

    @Override
    public void complete(TaskInfo taskInfo) {
        IFormView view = this.getShowFormView();
        if (view == null) {
            view = getMainView();
        }

        // Custom data holds the total and complete strings, and may hold fail and failmessage
        // entries.
        Map<String, Object> taskData = ScheduleUtil.getTaskCustData(taskInfo);



        //添加传输包任务失败时，在老的列表上显示错误信息
        if(StringUtils.equalsIgnoreCase("FAILED", taskInfo.getStatus())) {
            // A failed task with a blank reason shows the generic error text.
            if (StringUtils.isNotBlank(taskInfo.getFailureReason())) {
                view.showMessage(taskInfo.getFailureReason());
            } else {
                view.showMessage(ResManager.loadKDString("添加到传输包报错", "AddTaskClick_1", "sys-ricc-platform", new Object[0]));
            }
            return;
        }else{
            // A fail flag counts only when it is true and paired with a non-blank message.
            // Otherwise the task falls through to the success message.
            Object failVal = taskData.get("fail");
            if(failVal != null) {
                boolean fail = (boolean) failVal;
                String failMessage = (String) taskData.get("failmessage");
                if (fail && StringUtils.isNotBlank(failMessage)) {
                    view.showErrMessage(failMessage, ResManager.loadKDString("添加到传输包报错", "AddTaskClick_1",
                            "sys-ricc-platform", new Object[0]));
                    return;
                }
            }

        }
        //增加到传输包成功，在老的列表上显示个成功提示，
        Object tatalVal = taskData.get("total");
        // total and complete are the strings AddPacketProgress stored. For example, "10" and "8"
        // report 10 records in total with 8 processed successfully.
        if(tatalVal != null) {
            String total = (String) tatalVal;
            String complete = (String) taskData.get("complete");
            view.showMessage(ResManager.loadKDString("添加到传输包成功", "AddTaskClick_2", "sys-ricc-platform", new Object[0]),
                    String.format(ResManager.loadKDString("共%1$s条数据，处理成功%2$s条。", "AddTaskClick_3", "sys-ricc-platform", new Object[0]), total, complete), MessageTypes.Default);
        }else{
            view.showMessage(ResManager.loadKDString("添加到传输包成功", "AddTaskClick_2", "sys-ricc-platform", new Object[0]));
        }
    }
}
