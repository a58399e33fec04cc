package kd.sys.ricc.business.training;

import java.util.concurrent.Future;

import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

/**
 * 培训线程工具类
 * <p>
 * One pool for the training background work (record refresh, joining course lists). The host pool
 * carries the caller's request context, so the work sees the caller's user.
 */
public class TrainThreadUtils {

    private static final ThreadPool POOL = ThreadPools.newFixedThreadPool("ricc-training", 4);

    private TrainThreadUtils() {
    }

    /**
     * 提交异步任务
     *
     * @param task 任务
     * @return 任务结果
     */
    public static Future<?> submit(Runnable task) {
        return POOL.submit(task);
    }
}
