package kd.sys.ricc.business.schedule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.sys.ricc.exception.RiccBizException;

/**
 * <p>串行后台任务基类</p><br>
 * The scheduler calls {@link #execute(RequestContext, Map)}, which runs {@link #realExecute}.
 * The opener of a task may put the custom param {@value #ONCE_KEY} (a collection of task keys)
 * into the job params. Those keys are registered through {@link TaskSerailHelper} while the task
 * runs, so that only one task of a key runs at a time, and released when it ends, also on failure.
 */
public abstract class AbstractSerailTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(AbstractSerailTask.class);

    /**
     * 任务唯一标识参数
     */
    public static final String ONCE_KEY = "ricconcekey";

    /**
     * Id of the scheduled task. Tasks run in-process (not by the scheduler) get their id through
     * setTaskId, or generate one themselves when it is still null.
     */
    protected String taskId;

    @Override
    public void setTaskId(String taskId) {
        super.setTaskId(taskId);
        this.taskId = taskId;
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) {
        Set<String> taskKeys = getTaskKeys(map);
        List<String> registered = new ArrayList<>(taskKeys.size());
        try {
            for (String taskKey : taskKeys) {
                if (!TaskSerailHelper.putTaskKeyIfAbsent(taskKey)) {
                    throw new RiccBizException(String.format(ResManager.loadKDString(
                            "相同的任务（%s）正在执行中，请等待该任务结束后再试。",
                            "AbstractSerailTask_0", "sys-ricc-platform", new Object[0]), taskKey));
                }
                registered.add(taskKey);
            }
            logger.info(getClass().getName() + "任务开始执行，taskId：" + taskId);
            realExecute(requestContext, map);
            logger.info(getClass().getName() + "任务执行结束，taskId：" + taskId);
        } finally {
            // Only the keys this run took are released; a key held by another task stays.
            for (String taskKey : registered) {
                TaskSerailHelper.taskKeyDelete(taskKey);
            }
        }
    }

    /**
     * 任务执行逻辑
     *
     * @param requestContext 请求上下文
     * @param map            任务参数
     */
    public abstract void realExecute(RequestContext requestContext, Map<String, Object> map);

    /**
     * The keys arrive as the Set the opener stored, or as a list after the params went through
     * JSON; a single key may also be a plain string.
     */
    private static Set<String> getTaskKeys(Map<String, Object> map) {
        Set<String> taskKeys = new LinkedHashSet<>();
        Object value = map == null ? null : map.get(ONCE_KEY);
        if (value instanceof Collection) {
            for (Object key : (Collection<?>) value) {
                if (key != null && !key.toString().isEmpty()) {
                    taskKeys.add(key.toString());
                }
            }
        } else if (value instanceof Object[]) {
            for (Object key : (Object[]) value) {
                if (key != null && !key.toString().isEmpty()) {
                    taskKeys.add(key.toString());
                }
            }
        } else if (value != null && !value.toString().isEmpty()) {
            taskKeys.add(value.toString());
        }
        return taskKeys;
    }
}
