/*
 * Reports add-to-packet progress for one task. feedbackProgress computes the percentage and stores
 * total and complete as strings in custData. It then writes the progress, the description and
 * custData to the task record through the task DAO. The two getters parse those strings back and
 * return 0 when a value is empty or was never stored.
 */
package kd.sys.ricc.business.datapacket.schedule;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.schedule.executor.ExecutorService;
import kd.sys.ricc.business.schedule.ProgressBack;
import kd.sys.ricc.common.util.StringUtils;

/**
 * <p>添加传输包进度条反馈类</p><br>
 */
public class AddPacketProgress extends ProgressBack {

    public AddPacketProgress(String taskId) {
        super(taskId);

    }

    @Override
    public void feedbackProgress(int total, int complete) {
        //进度计算
        calculateProgress(total, complete);
        //保存任务的附加信息
        custData.put("total", String.valueOf(total));
        // The counts are kept as strings, which these getters and AddTaskClick read back as
        // strings.
        custData.put("complete", String.valueOf(complete));

        //进度描述提示消息
        desc = String.format(ResManager.loadKDString("已处理 %1$s/%2$s 张单据。", "AddPacketProgress_0", "sys-ricc-platform", new Object[0]), complete, total);
        //更新任务的进度、描述、附加信息
        ExecutorService.getInstance().getObjectFactory().getTaskDao().updateProgress(taskId, progress, desc, custData);
    }

    /**
     * 获取总进度
     *
     * @return int
     */
    public int getProgressTotalCount() {
        int result = 0;
        String total = (String) this.custData.get("total");
        if (!StringUtils.isEmpty(total)) {
            result = Integer.parseInt(total);
        }
        return result;
    }

    /**
     * 获取完成数量
     *
     * @return int
     */
    public int getProgressCompleteCount() {
        int result = 0;
        String complete = (String) this.custData.get("complete");
        if (!StringUtils.isEmpty(complete)) {
            result = Integer.parseInt(complete);
        }
        return result;
    }
}
