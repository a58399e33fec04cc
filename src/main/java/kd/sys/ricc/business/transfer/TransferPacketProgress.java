/*
 * Progress reporter for transfers counted by sub-packets. feedbackProgress derives the percentage
 * with ProgressBack's calculateProgress, stores all four counts in custData and pushes progress,
 * description and custData to the scheduler's task DAO.
 */
package kd.sys.ricc.business.transfer;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.schedule.executor.ExecutorService;
import kd.sys.ricc.business.schedule.ProgressBack;

/**
 * 传输进度
 */
public class TransferPacketProgress extends ProgressBack {
    private String descTypeName;

    public TransferPacketProgress(String taskId, String descTypeName) {
        super(taskId);
        this.descTypeName = descTypeName;
        custData.put("taskid", this.taskId);
    }

    public void feedbackProgress(int totalSdp, int selectPacket, int completeSdp, int complete) {
        // The percentage depends only on completed versus total sub-packets. selectPacket and
        // complete are only stored for display.
        calculateProgress(totalSdp, completeSdp);
        custData.put("total", String.valueOf(totalSdp));
        custData.put("selectPacket", String.valueOf(selectPacket));
        custData.put("completesdp", String.valueOf(completeSdp));
        custData.put("complete", String.valueOf(complete));
        desc = String.format(ResManager.loadKDString("已处理 %1$s/%2$s %3$s个。", "TransferPacketProgress_0", "sys-ricc-platform"),
            completeSdp, totalSdp, descTypeName);
        ExecutorService.getInstance().getObjectFactory().getTaskDao().updateProgress(taskId, progress, desc, custData);
    }

    public void feedbackTitle(String title) {
        // A blank title keeps any earlier title, but the update is still pushed.
        if (!StringUtils.isBlank(title)) {
            custData.put("title", title);
        }
        ExecutorService.getInstance().getObjectFactory().getTaskDao().updateProgress(taskId, progress, desc, custData);
    }
}
