package kd.sys.ricc.business.schedule;

import kd.bos.schedule.api.TaskInfo;

/**
 * <p>调度任务状态变化回调</p><br>
 * Every method has a default body, so a caller can pass {@code new TaskIf(){}} or override only
 * the events it needs.
 *
 * @see TaskHandler
 */
public interface TaskIf {

    /**
     * 任务进度变化或任务结束时回调
     *
     * @param taskInfo 最新的任务信息
     */
    default void ifUpdate(TaskInfo taskInfo) {
    }
}
