/*
 * Progress dialog of a one-key batch pack (form ricc_onekeypack). The scheme page opens it with the
 * packet id, the scheme id and the scheme rows as custom params; these become the params of
 * BatchPacketTask, with BatchPacketTaskClick as its click handler. When the task ends the dialog
 * hands it to that click handler, which shows the outcome (success notification, or the keep or
 * discard confirm of a run with failed items) as it does for a run sent to the background.
 */
package kd.sys.ricc.formplugin.batchpackscheme;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.BackgroundTaskSubscriber;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.TaskClientProxy;
import kd.sys.ricc.business.datapacket.schedule.BatchPacketTask;
import kd.sys.ricc.business.datapacket.schedule.BatchPacketTaskClick;
import kd.sys.ricc.business.schedule.ScheduleUtil;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.formplugin.AbstractProgressFormPlugin;

/**
 * <p>一键打包进度-动态表单插件</p>
 */
public class OneKeyPackProgressFormPlugin extends AbstractProgressFormPlugin {

    private static final String KEY_JOB_FORM_INFO = "ricc_jobforminfo";

    @Override
    public JobFormInfo buildJobFormInfo() {
        // The task reads packschemeentry, packetId and packSchemeId from a copy of the opener's params.
        Map<String, Object> params = new HashMap<>(this.getView().getFormShowParameter().getCustomParams());
        String taskName = ResManager.loadKDString("一键打包", "OneKeyPackProgressFormPlugin_0", "sys-ricc-platform");
        return ScheduleUtil.buildJobFormInfo(taskName, BatchPacketTask.class.getName(),
                BatchPacketTaskClick.class.getName(), this.getView(), params);
    }

    @Override
    public void showDetails(TaskInfo taskInfo) {
        // The bar follows the task progress (items done of all items); nothing else to show.
    }

    @Override
    public void showComplete(TaskInfo taskInfo, ProgressEvent e) {
        this.stopBar();
        e.setProgress(100);
        String jobFormInfoJson = this.getView().getFormShowParameter().getCustomParams().containsKey(KEY_JOB_FORM_INFO)
                ? (String) this.getView().getFormShowParameter().getCustomParam(KEY_JOB_FORM_INFO)
                : this.getPageCache().get(KEY_JOB_FORM_INFO);
        if (StringUtils.isBlank(jobFormInfoJson)) {
            return;
        }
        JobFormInfo jobFormInfo = SerializationUtils.fromJsonString(jobFormInfoJson, JobFormInfo.class);
        // The ended task goes to its click handler, which reports on this dialog.
        if (!TaskClientProxy.isExistTask(getTaskId())) {
            TaskClientProxy.addTask(this.getView(), jobFormInfo, taskInfo);
        }
        new BackgroundTaskSubscriber(RequestContext.get(), jobFormInfo, getTaskId()).run();
    }
}
