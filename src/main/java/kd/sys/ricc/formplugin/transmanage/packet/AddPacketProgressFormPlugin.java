/*
 * Progress dialog of a background "add to packet" run (form ricc_addpacketprogress). The opener's
 * custom params become the params of AddDataPacketTask; AddTaskClick reopens this dialog from the
 * background ball. When the task ends the outcome is shown and the dialog closes, returning
 * {"isSuccess": true|false} to the opener.
 */
package kd.sys.ricc.formplugin.transmanage.packet;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobFormInfo;
import kd.sys.ricc.business.datapacket.schedule.AddDataPacketTask;
import kd.sys.ricc.business.datapacket.schedule.AddTaskClick;
import kd.sys.ricc.business.schedule.ScheduleUtil;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.formplugin.AbstractProgressFormPlugin;

/**
 * <p>添加到传输包进度-动态表单插件</p>
 */
public class AddPacketProgressFormPlugin extends AbstractProgressFormPlugin {

    @Override
    public JobFormInfo buildJobFormInfo() {
        Map<String, Object> params = new HashMap<>(this.getView().getFormShowParameter().getCustomParams());
        // The packet travels as the compact reference {pkv, na, nu} the task reads after the
        // params went through the job service.
        Object packet = params.get("selectedPacket");
        if (packet instanceof ListSelectedRow) {
            ListSelectedRow row = (ListSelectedRow) packet;
            JSONObject ref = new JSONObject();
            ref.put("pkv", row.getPrimaryKeyValue());
            ref.put("na", row.getName());
            ref.put("nu", row.getNumber());
            params.put("selectedPacket", ref);
        }
        String taskName = ResManager.loadKDString("添加到传输包", "AddPacketProgressFormPlugin_0", "sys-ricc-platform");
        return ScheduleUtil.buildJobFormInfo(taskName, AddDataPacketTask.class.getName(),
                AddTaskClick.class.getName(), this.getView(), params);
    }

    @Override
    public void showDetails(TaskInfo taskInfo) {
        // The bar shows the task progress; the description carries the counts.
        String desc = taskInfo.getDesc();
        if (StringUtils.isNotBlank(desc)) {
            this.getView().getPageCache().put("desc", desc);
        }
    }

    @Override
    public void showComplete(TaskInfo taskInfo, ProgressEvent e) {
        this.stopBar();
        Map<String, Object> data = ScheduleUtil.getTaskCustData(taskInfo);
        boolean success = false;
        if (StringUtils.equals("FAILED", String.valueOf(taskInfo.getStatus()).toUpperCase())) {
            this.getView().showErrMessage(StringUtils.isBlank(taskInfo.getFailureReason()) ? ""
                    : taskInfo.getFailureReason(), ResManager.loadKDString("添加到传输包报错", "AddPacketProgressFormPlugin_1", "sys-ricc-platform"));
        } else if (Boolean.TRUE.equals(data.get("fail")) && StringUtils.isNotBlank(data.get("failmessage"))) {
            this.getView().showErrMessage(String.valueOf(data.get("failmessage")),
                    ResManager.loadKDString("添加到传输包报错", "AddPacketProgressFormPlugin_1", "sys-ricc-platform"));
        } else {
            success = true;
            e.setProgress(100);
            this.getView().showSuccessNotification(ResManager.loadKDString("添加到传输包成功", "AddPacketProgressFormPlugin_2", "sys-ricc-platform"));
        }
        // The opener reads the outcome from the "isSuccess" entry of the returned map.
        Map<String, Object> result = new HashMap<>(2);
        result.put("isSuccess", success);
        this.getView().returnDataToParent(result);
        this.setCanClose(true);
        this.getView().close();
    }
}
