/*
 * Progress reporter for the fast transfer task. Each call stores counts or a title in custData and
 * pushes progress, description and custData to the scheduler's task DAO. The constructor tags
 * custData with the task id.
 */
package kd.sys.ricc.business.transfer;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.schedule.executor.ExecutorService;
import kd.sys.ricc.business.schedule.ProgressBack;

/**
 * 传输进度
 */
public class TransferPacketFastProgress extends ProgressBack {
    private String descTypeName;

    public TransferPacketFastProgress(String taskId, String descTypeName) {
        super(taskId);
        this.descTypeName = descTypeName;
        custData.put("taskid", this.taskId);
    }

    public void feedbackProgress(int total, int complete, int failPacketCount) {
        progress = 0;
        if (total != 0) {
            // Integer percent of packets handled, for example 3 of 4 gives 75. A total of 0 leaves
            // it at 0.
            progress = complete * 100 / total;
        }
        // 4 of 4 gives 100, which is held at 99 while the task is still running.
        if (progress >= 100) {
            progress = 99;
        } else if (progress < 0) {
            progress = 0;
        }
        custData.put("total", String.valueOf(total));
        custData.put("completesdp", String.valueOf(complete));
        custData.put("failPacketCount", String.valueOf(failPacketCount));
        desc = String.format(ResManager.loadKDString("%1$s已处理 %2$s/%3$s。",
            "TransferPacketFastProgress_0", "sys-ricc-platform"),
            descTypeName, complete, total);
        ExecutorService.getInstance().getObjectFactory().getTaskDao().updateProgress(taskId, progress, desc, custData);
    }

    public void feedbackTitle(String title) {
        // A blank title keeps any earlier title, but the current progress is still pushed.
        if (!StringUtils.isBlank(title)) {
            custData.put("title", title);
        }
        ExecutorService.getInstance().getObjectFactory().getTaskDao().updateProgress(taskId, progress, desc, custData);
    }
}
