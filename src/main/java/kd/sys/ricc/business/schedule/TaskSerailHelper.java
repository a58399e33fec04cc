package kd.sys.ricc.business.schedule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;

/**
 * <p>串行任务标识管理</p><br>
 * Keeps the keys of the tasks that are running, so that a second task with the same key is not
 * started while the first one runs. Keys are kept per data centre, and a key that was never
 * released (for example after the node stopped) expires after {@link #KEY_TIMEOUT} ms.
 */
public class TaskSerailHelper {

    /**
     * 24 * 60 * 60 * 1000 ms, one day.
     */
    private static final long KEY_TIMEOUT = 24 * 60 * 60 * 1000L;

    /**
     * Key: account id + "." + task key; value: the time the key was registered.
     */
    private static final Map<String, Long> RUNNING_KEYS = new ConcurrentHashMap<>();

    private TaskSerailHelper() {
    }

    /**
     * 判断指定标识的任务是否正在执行
     *
     * @param taskKey 任务标识
     * @return 正在执行返回true
     */
    public static boolean taskExist(String taskKey) {
        if (taskKey == null) {
            return false;
        }
        String key = buildKey(taskKey);
        Long putTime = RUNNING_KEYS.get(key);
        if (putTime == null) {
            return false;
        }
        if (System.currentTimeMillis() - putTime > KEY_TIMEOUT) {
            // An expired key counts as released.
            RUNNING_KEYS.remove(key, putTime);
            return false;
        }
        return true;
    }

    /**
     * 登记正在执行的任务标识
     *
     * @param taskKey 任务标识
     */
    public static void putTaskKey(String taskKey) {
        if (taskKey != null) {
            RUNNING_KEYS.put(buildKey(taskKey), System.currentTimeMillis());
        }
    }

    /**
     * 任务结束后删除任务标识
     *
     * @param taskKey 任务标识
     */
    public static void taskKeyDelete(String taskKey) {
        if (taskKey != null) {
            RUNNING_KEYS.remove(buildKey(taskKey));
        }
    }

    /**
     * Registers the key only when no live task holds it. Returns false when another task holds
     * it; used by AbstractSerailTask so that checking and registering is one step.
     */
    static boolean putTaskKeyIfAbsent(String taskKey) {
        if (taskKey == null) {
            return true;
        }
        // Clears an expired key first, so that it can be taken again.
        taskExist(taskKey);
        return RUNNING_KEYS.putIfAbsent(buildKey(taskKey), System.currentTimeMillis()) == null;
    }

    private static String buildKey(String taskKey) {
        RequestContext ctx = RequestContext.get();
        String accountId = ctx == null ? null : ctx.getAccountId();
        return accountId + "." + taskKey;
    }
}
