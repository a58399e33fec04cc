package kd.sys.ricc.formplugin.fasttransfer;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.schedule.form.JobFormInfo;
import kd.sys.ricc.business.schedule.ScheduleUtil;
import kd.sys.ricc.business.transfer.PacketTransferTask;

/**
 * <p>传输包在线传输进度-动态表单插件（ricc_transferprogress）</p><br>
 * Runs PacketTransferTask in the background with the opener's params: the transfer-task list passes
 * the selected tasks ("selectRows"), "transfertype" and "ricconcekey"; the fast-transfer dialog
 * passes the packets ("selectRows") and "targets". Counts, result panels and the log link are those
 * of the add-transfer progress form.
 */
public class TransferProgressFormPlugin extends AddTransferProgressForm {

    @Override
    public void afterCreateNewData(EventObject e) {
        this.getModel().setValue("desc", ResManager.loadKDString("正在进行传输。", "TransferProgressFormPlugin_0",
                "sys-ricc-platform"));
    }

    @Override
    public JobFormInfo buildJobFormInfo() {
        Map<String, Object> params = new HashMap<>(this.getView().getFormShowParameter().getCustomParams());
        return ScheduleUtil.buildJobFormInfo(PacketTransferTask.getTaskName(), PacketTransferTask.class.getName(),
                TransferProgressTaskClick.class.getName(), this.getView(), params);
    }
}
