/*
 * Runs the add-transfer job in the background and shows its progress for the custom params passed
 * by the opener. buildJobFormInfo hands a copy of those params to ScheduleUtil, naming
 * AddTransferTask as the job class. While the job runs, showDetails updates the counts,
 * description and status from the task's custom data. When it ends, showComplete picks the result
 * panel, and the view-log link reads packet log ids from the same task data.
 */
package kd.sys.ricc.formplugin.fasttransfer;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobFormInfo;
import kd.sys.ricc.business.fasttransfer.AddTransferTask;
import kd.sys.ricc.business.schedule.ScheduleUtil;
import kd.sys.ricc.common.util.ShowParameterUtil;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.formplugin.AbstractProgressFormPlugin;

/**
 * <p>添加传输-动态表单插件 </p>
 *
 */
public class AddTransferProgressForm extends AbstractProgressFormPlugin {
    public static final String VIEWLOG_LINK = "viewloglink";
    public static final String LABEL_TOTAL = "total";
    public static final String LABEL_COMPLETE = "complete";

    public static final String SUCCESS_PANEL = "successpanel";

    public static final String FAILED_PANEL = "failedpanel";

    public static final String SYNC_PANEL = "syncpanel";

    /**
     * Key in the task custom data whose value is read as a list of packet log ids.
     */
    public static final String PACKET_LOG_ID = "packetLogId";

    @Override
    public void afterCreateNewData(EventObject e) {
        this.getModel().setValue("desc", ResManager.loadKDString("正在进行数据打包。", "AddTransferProgressForm_2", "sys-ricc-platform", new Object[0]));
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"viewloglink"});
    }

    @Override
    public JobFormInfo buildJobFormInfo() {
        Map<String, Object> allParam = this.getView().getFormShowParameter().getCustomParams();
        // The params are copied into a new map so the job gets its own map rather than the form's;
        // the task and click classes are passed by name.
        Map<String, Object> params = new HashMap<>(allParam);
        String taskName = ResManager.loadKDString("添加传输", "AddTransferProgressForm_0", "sys-ricc-platform", new Object[0]);
        return ScheduleUtil.buildJobFormInfo(taskName, AddTransferTask.class.getName(),
                AddTransferTaskClick.class.getName(), this.getView(), params);
    }

    @Override
    public void showDetails(TaskInfo taskInfo) {
        Map<String, Object> data = ScheduleUtil.getTaskCustData(taskInfo);
        // Empty task data means nothing has been reported yet, so the labels keep their current
        // values.
        if (data.isEmpty()) {
            return;
        }
        String totalVal = (String)data.get(LABEL_TOTAL);
        // A missing count is shown as 0.
        String total = totalVal != null ? totalVal : "0";
        String completeVal = (String)data.get(LABEL_COMPLETE);
        String complete = completeVal != null ? completeVal : "0";
        Label totalLabel = this.getControl(LABEL_TOTAL);
        totalLabel.setText(total);
        Label completeLabel = this.getControl(LABEL_COMPLETE);
        completeLabel.setText(complete);
        String desc = taskInfo.getDesc();
        if (!StringUtils.isEmpty(desc)) {
            this.getModel().setValue("desc", desc);
            this.getView().updateView("desc");
        }
        String transferStatus = (String)data.get("transferstatus");
        // transferstatus is copied only once the two count strings are equal, so it is copied for
        // total 5 and complete 5 but not for complete 4 of 5.
        if (transferStatus != null && StringUtils.equals(total, complete)) {
            this.getModel().setValue("transferstatus", transferStatus);
        }
    }

    @Override
    public void showComplete(TaskInfo taskInfo, ProgressEvent e) {
        Map<String, Object> taskData = ScheduleUtil.getTaskCustData(taskInfo);
        this.stopBar();
        // Status is compared after upper-casing, so case does not matter; a failed task shows only
        // its failure reason, and only if that reason is non-blank, with no result panel.
        if (StringUtils.equals("FAILED", taskInfo.getStatus().toUpperCase())) {
            if (StringUtils.isNotBlank(taskInfo.getFailureReason())) {
                this.getView().showMessage(taskInfo.getFailureReason());
            }
        } else {
            // For a task that did not fail, a non-blank failmessage in the task data selects the
            // failed panel; otherwise the success panel is shown and progress is set to 100.
            String failmessage = (String)taskData.get("failmessage");
            if (StringUtils.isNotBlank(failmessage)) {
                this.showPanel(FAILED_PANEL);
            } else {
                this.showPanel(SUCCESS_PANEL);
                e.setProgress(100);
            }

        }
        // The app cache entry for this task is removed on every outcome, failed or not.
        this.getCurrentAppCache().remove(this.getCurrentAppCacheKey());
    }

    private void showPanel(String showPanel) {
        // All three panels are hidden before the chosen one is shown, so exactly one stays
        // visible, and the cancel button is then relabelled to close.
        this.getView().setVisible(Boolean.FALSE, new String[]{SUCCESS_PANEL, SYNC_PANEL, FAILED_PANEL});
        this.getView().setVisible(Boolean.TRUE, new String[]{showPanel});
        Map<String, Object> notHidden = new HashMap<String, Object>(1);
        notHidden.put("gr", 1);
        this.getView().updateControlMetadata(showPanel, notHidden);
        String newName = ResManager.loadKDString("关闭", "AddTransferProgressForm_1", "sys-ricc-platform", new Object[0]);
        this.modifyControlName("btncancel", newName);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        if ("viewloglink".equals(key)) {
            String taskId = getTaskId();
            Map<String, Object> data = ScheduleUtil.getTaskCustData(taskId);
            Object packetLogId = data.get(PACKET_LOG_ID);
            if (packetLogId == null) {
                return;
            }
            List<Long> packetLogIds = (List)data.get(PACKET_LOG_ID);
            // A single id opens that log directly, while several ids open a list filtered by id
            // in.
            if (packetLogIds.size() == 1) {
                ShowParameterUtil.showLog(packetLogIds.get(0), this.getView(), ShowType.Modal, "4");
            } else {
                QFilter qFilter = new QFilter("id", "in", packetLogIds);
                ShowParameterUtil.showLogs(this.getView(), qFilter, ShowType.Modal);
            }
        }

    }
}
