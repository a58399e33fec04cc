/*
 * Follows one scheduled task by id, and wait2End blocks until the scheduler reports that the task
 * has ended. It polls ScheduleServiceHelper and sleeps between polls for a period that
 * ScheduleUtil recomputes each round. When a poll shows new progress, the handler stores that
 * TaskInfo and passes it to the TaskIf callback. A failed task, progress stuck longer than the
 * timeout, or repeated interrupts raise RiccBizException. The constructors take a TaskInfo
 * directly or a task id that is queried. When no name is given, one is built from the calling
 * frame.
 */
package kd.sys.ricc.business.schedule;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.sys.ricc.exception.RiccBizException;

/**
 * @see ScheduleUtil
 */
public class TaskHandler {
    
    private static final Log logger = LogFactory.getLog(TaskHandler.class);
    
    /**
     * 5 × 60 × 1000 = 300000 ms, the default time allowed without progress.
     */
    private static final long DEFAULT_TIMEOUT = 5 * 60 * 1000L;
    
    private static final Integer INDEX_ONE = 1;
    private static final Integer INDEX_THREE = 3;
    
    private String taskName;
    private String taskId;
    private TaskInfo taskInfo;
    private TaskIf taskIf;
    
    public String getTaskName() {
        return taskName;
    }
    
    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }
    
    public String getTaskId() {
        return taskId;
    }
    
    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }
    
    public TaskInfo getTaskInfo() {
        return taskInfo;
    }
    
    public void setTaskInfo(TaskInfo taskInfo) {
        this.taskInfo = taskInfo;
    }
    
    public TaskHandler(String taskName, TaskInfo taskInfo, TaskIf taskIf) {
        super();
        this.taskName = taskName;
        taskId = taskInfo.getId();
        this.taskInfo = taskInfo;
        this.taskIf = taskIf;
    }
    
    /**
     * Queries the task first, then overwrites taskId with the id passed in, which replaces the id
     * the delegated constructor read from the TaskInfo.
     */
    public TaskHandler(String taskName, String taskId, TaskIf taskIf) {
        this(taskName, ScheduleServiceHelper.queryTask(taskId), taskIf);
        this.taskId = taskId;
    }
    
    public TaskHandler(String taskId, TaskIf taskIf) {
        this(getDefaultName(taskId), taskId, taskIf);
    }
    
    /**
     * Builds the name from the stack as seen from this method: index 1 is getDefaultName itself,
     * and index 3 is expected to be whoever called the (taskId, taskIf) constructor. The result
     * looks like "Caller.method.<taskId>", with "taskId:<taskId>" as the fallback when the frames
     * don't line up.
     */
    private static String getDefaultName(String taskId) {
        StackTraceElement[] elements = Thread.currentThread().getStackTrace();
        if (elements.length > 4) {
            StackTraceElement currentMethod = elements[INDEX_ONE];
            if (TaskHandler.class.getName().equals(currentMethod.getClassName())) {
                return elements[INDEX_THREE].getClassName() + '.'
                        + elements[INDEX_THREE].getMethodName() + "." + taskId;
            }
        }
        return "taskId:" + taskId;
    }
    
    public void wait2End() {
        wait2End(true, DEFAULT_TIMEOUT);
    }
    
    public void wait2End(boolean progressCtrl) {
        wait2End(progressCtrl, DEFAULT_TIMEOUT);
    }
    
    public TaskIf getTaskIf() {
        // Returns an empty anonymous TaskIf when none is set, so the ifUpdate calls in wait2End
        // never hit null.
        return taskIf != null ? taskIf : new TaskIf() {
        };
    }
    
    public void setTaskIf(TaskIf taskIf) {
        this.taskIf = taskIf;
    }
    
    /**
     * 等待调度任务执行结束
     *
     * @param progressCtrl 是否考虑进度的时间监控
     * @param timeout      超时时间(ms)
     */
    public void wait2End(boolean progressCtrl, long timeout) {
        // The first poll waits 500 ms. After each unfinished poll the wait is recomputed by
        // ScheduleUtil.getDynamicSleepSecond with 5000 as its second argument.
        int sleepSecond = 500;
        long startTime = System.currentTimeMillis();
        byte interruptCnt = 0;
        for (; ; ) {
            TaskInfo next = ScheduleServiceHelper.queryTask(getTaskId());
            // An ended task either throws with its failure reason or stores the final TaskInfo,
            // notifies the callback and leaves the loop.
            if (next.isTaskEnd()) {
                if (next.isFailure()) {
                    logger.info(getTaskName() + "调度任务执行失败：" + next.getFailureReason());
                    throw new RiccBizException(
                            String.format(
                                    ResManager.loadKDString("任务%1$s执行失败：%2$s。",
                                            "TaskHandler_0", "sys-ricc-platform", new Object[0]),
                                    getTaskName(),
                                    next.getFailureReason()));
                } else {
                    setTaskInfo(next);
                    getTaskIf().ifUpdate(getTaskInfo());
                    logger.info(getTaskName() + "调度任务结束");
                    break;
                }
            } else {
                // Compares against the last stored TaskInfo. startTime is reset only when progress
                // changes, so the timeout measures time since the last progress, not total run
                // time. Example: with the 300000 ms default and progress stuck at 40 for over five
                // minutes, the call throws.
                if (next.getProgress() == getTaskInfo().getProgress()) {
                    // With progressCtrl false, the loop waits for as long as the task has not
                    // ended.
                    if (progressCtrl) {
                        if (System.currentTimeMillis() - startTime > timeout) {
                            // A task still in SCHEDULED status never started, so it gets its own
                            // message pointing at the scheduling service.
                            if ("SCHEDULED".equals(next.getStatus())) {
                                throw new RiccBizException(
                                        String.format(ResManager.loadKDString(
                                                        "%s任务长时间等待后仍处于计划状态而未开始执行，请联系管理员检查调度服务是否正常运转。",
                                                        "TaskHandler_1", "sys-ricc-platform", new Object[0]),
                                                getTaskName()));
                            } else {
                                throw new RiccBizException(
                                        String.format(ResManager.loadKDString(
                                                        "%1$s任务进度已长时间无进展，目前进度: %2$d, 目前状态：%3$s。",
                                                        "TaskHandler_2", "sys-ricc-platform", new Object[0]),
                                                getTaskName(), next.getProgress(), next.getStatus()));
                            }
                        }
                    }
                } else {
                    startTime = System.currentTimeMillis();
                    setTaskInfo(next);
                    getTaskIf().ifUpdate(getTaskInfo());
                }
                try {
                    Thread.sleep(sleepSecond);
                } catch (InterruptedException e) {
                    // The post-increment lets the first four interrupts pass (counts 0 to 3) and
                    // throws on the fifth, when the count is 4.
                    if (interruptCnt++ > INDEX_THREE) {
                        throw new RiccBizException(
                                String.format(
                                        ResManager.loadKDString(
                                                "%1$s任务已经被多次中断，无法继续执行，请稍后重试%2$s。",
                                                "TaskHandler_3", "sys-ricc-platform", new Object[0]),
                                        getTaskName(),
                                        e.getMessage()),
                                e);
                    }
                }
                sleepSecond = ScheduleUtil.getDynamicSleepSecond(sleepSecond, 5000);
            }
        }
    }
}
