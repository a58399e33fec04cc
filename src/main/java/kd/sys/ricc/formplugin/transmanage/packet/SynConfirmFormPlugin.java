/*
 * Confirm dialog of the packet sync (form ricc_synconfirm), opened by the packet list with the
 * selected packets (listselectrow) and the config items' sync tips (transtips). Confirming
 * dispatches SyncDataPacketTask for those packets, once per packet key "syn<number>", and closes;
 * the list refreshes on close and shows the sync state when the task has run.
 */
package kd.sys.ricc.formplugin.transmanage.packet;

import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.sys.ricc.business.datapacket.helper.DataPacketHelper;
import kd.sys.ricc.business.schedule.AbstractSerailTask;
import kd.sys.ricc.business.schedule.ScheduleUtil;
import kd.sys.ricc.business.sync.SyncDataPacketTask;
import kd.sys.ricc.common.util.StringUtils;

/**
 * <p>同步确认-动态表单插件</p>
 */
public class SynConfirmFormPlugin extends AbstractFormPlugin {

    /** 确认按钮 */
    public static final String BTN_OK = "btnok";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{BTN_OK});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (BTN_OK.equals(((Control) evt.getSource()).getKey())) {
            startSync();
        }
    }

    private void startSync() {
        // The selected packets come in as a serialized string; when it is missing, a tip is shown
        // and the dialog stays open.
        String selectRows = (String) this.getView().getFormShowParameter().getCustomParam("listselectrow");
        if (StringUtils.isEmpty(selectRows)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择需要同步传输包。", "SynConfirmFormPlugin_0", "sys-ricc-platform"));
            return;
        }
        ListSelectedRowCollection rows = ListSelectedRowCollection.deSerialize(selectRows);
        Set<String> taskKeys = new LinkedHashSet<>();
        // Keys are built from the packet numbers rather than the primary keys; for example,
        // numbers P01 and P02 give synP01 and synP02. Equal numbers collapse into one key.
        for (DynamicObject packet : DataPacketHelper.getSelectedPackets(rows.getPrimaryKeyValues())) {
            taskKeys.add("syn" + packet.getString("number"));
        }
        Map<String, Object> params = new HashMap<>(4);
        params.put("selectRows", selectRows);
        // The page id of the opener goes along in the task params.
        params.put("pageId", this.getView().getFormShowParameter().getParentPageId());
        params.put(AbstractSerailTask.ONCE_KEY, taskKeys);
        String taskName = ResManager.loadKDString("同步传输包", "SynConfirmFormPlugin_1", "sys-ricc-platform");
        // No click class is given, so no handler is set for the task here.
        JobFormInfo jobFormInfo = ScheduleUtil.buildJobFormInfo(taskName, SyncDataPacketTask.class.getName(), null,
                this.getView(), params);
        // The job is dispatched directly, without a progress form, and its task id is what the
        // list receives.
        String taskId = ScheduleServiceHelper.dispatch(jobFormInfo.getJobInfo());
        this.getView().showSuccessNotification(ResManager.loadKDString("传输包同步任务正在执行，请稍后在传输包列表查看同步结果。",
                "SynConfirmFormPlugin_2", "sys-ricc-platform"));
        this.getView().returnDataToParent(taskId);
        // The dialog closes right after dispatch, without waiting for the sync result.
        this.getView().close();
    }
}
