package kd.sys.ricc.business.schedule;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.ExecutorService;

/**
 * <p>后台任务进度反馈</p><br>
 * Holds the progress, description and custom data of one scheduled task and pushes them to the
 * task record, where {@link ScheduleUtil#getTaskCustData} reads the custom data back. A task id
 * that is not a scheduled task (a task run in-process) is tolerated: the push is then skipped.
 */
public class ProgressBack {

    private static final Log logger = LogFactory.getLog(ProgressBack.class);

    /**
     * 失败标识
     */
    private static final String KEY_FAIL = "fail";

    /**
     * 失败信息
     */
    private static final String KEY_FAIL_MESSAGE = "failmessage";

    protected String taskId;

    protected int progress;

    protected String desc;

    /**
     * 任务附加信息，随进度一起保存到任务上
     */
    public Map<String, Object> custData;

    public ProgressBack(String taskId) {
        this.taskId = taskId;
        this.custData = new HashMap<>(8);
    }

    /**
     * 计算进度：complete*100/total，限制在0到99之间，100留给complete()
     *
     * @param total    总数
     * @param complete 完成数
     */
    protected void calculateProgress(int total, int complete) {
        progress = 0;
        if (total != 0) {
            progress = complete * 100 / total;
        }
        if (progress >= 100) {
            progress = 99;
        } else if (progress < 0) {
            progress = 0;
        }
    }

    /**
     * 按数量反馈进度
     *
     * @param total    总数
     * @param complete 完成数
     */
    public void feedbackProgress(int total, int complete) {
        calculateProgress(total, complete);
        desc = String.format(ResManager.loadKDString("已处理 %1$s/%2$s。", "ProgressBack_0",
                "sys-ricc-platform", new Object[0]), complete, total);
        push();
    }

    /**
     * 直接反馈进度与描述
     *
     * @param progress 进度(0-100)
     * @param desc     进度描述
     */
    public void feedbackProgress(int progress, String desc) {
        this.progress = progress;
        this.desc = desc;
        push();
    }

    /**
     * 反馈附加信息
     *
     * @param data 附加信息
     */
    public void feedbackCustData(Map<String, Object> data) {
        if (data != null) {
            custData.putAll(data);
        }
        push();
    }

    /**
     * 任务失败：附加信息中fail=true，failmessage=失败信息
     *
     * @param message 失败信息
     */
    public void fail(String message) {
        custData.put(KEY_FAIL, Boolean.TRUE);
        custData.put(KEY_FAIL_MESSAGE, message);
        push();
    }

    /**
     * 任务完成，进度置为100；任务本身在execute返回后由调度结束
     */
    public void complete() {
        progress = 100;
        push();
    }

    /**
     * 更新任务的进度、描述、附加信息
     */
    protected void push() {
        if (taskId == null || taskId.isEmpty()) {
            return;
        }
        try {
            ExecutorService.getInstance().getObjectFactory().getTaskDao().updateProgress(taskId, progress, desc, custData);
        } catch (RuntimeException e) {
            // An in-process task has an id the scheduler does not know; its progress is only kept
            // in this object.
            logger.warn("更新任务进度失败，taskId：" + taskId + "，" + e.getMessage());
        }
    }
}
