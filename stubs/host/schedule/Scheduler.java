/* Stand-in for the host platform: the job service that runs background tasks on threads. */
package host.schedule;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.context.RequestContext;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;

/**
 * Runs the class a JobInfo names on a worker thread, as the host's job service would: the params
 * are stored as JSON and parsed back (so the task sees fastjson maps in stored key order, lists and string keys), the
 * dispatcher's request context (with the job's user and language) is installed on the thread, and
 * the task's status, progress, description, failure reason and custom data (JSON) are kept for
 * queryTask. Status goes SCHEDULED, RUNNING, then COMPLETED or FAILED (exception).
 */
public final class Scheduler {

    public static final String SCHEDULED = "SCHEDULED";
    public static final String RUNNING = "RUNNING";
    public static final String COMPLETED = "COMPLETED";
    public static final String FAILED = "FAILED";

    private static final AtomicLong IDS = new AtomicLong(System.currentTimeMillis() * 1000L);
    private static final AtomicInteger THREADS = new AtomicInteger();
    private static final Map<String, TaskInfo> TASKS = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> REPORTED = new ConcurrentHashMap<>();
    private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "host-task-" + THREADS.incrementAndGet());
        t.setDaemon(true);
        return t;
    });

    private Scheduler() {
    }

    /** JSON as a job service stores it: string map keys, no back-references. */
    public static String toJson(Object value) {
        return JSON.toJSONString(value, SerializerFeature.WriteNonStringKeyAsString,
                SerializerFeature.DisableCircularReferenceDetect);
    }

    public static String dispatch(JobInfo job) {
        if (job == null || job.getTaskClassname() == null || job.getTaskClassname().trim().isEmpty()) {
            throw new IllegalArgumentException("the job names no task class");
        }
        String taskId = String.valueOf(IDS.incrementAndGet());
        if (job.getId() == null) {
            job.setId(taskId);
        }
        TaskInfo info = new TaskInfo();
        info.setId(taskId);
        info.setJobId(job.getId());
        info.setName(job.getName());
        info.setTaskClassname(job.getTaskClassname());
        info.setStatus(SCHEDULED);
        TASKS.put(taskId, info);
        REPORTED.put(taskId, Boolean.FALSE);
        final String paramsJson = toJson(job.getParams() == null ? new LinkedHashMap<String, Object>() : job.getParams());
        final String className = job.getTaskClassname().trim();
        final RequestContext ctx = Contexts.capture();
        if (ctx != null && job.getRunByUserId() > 0) {
            ctx.setCurrUserId(job.getRunByUserId());
        }
        if (ctx != null && job.getRunByLang() != null) {
            ctx.setLang(job.getRunByLang());
        }
        POOL.execute(() -> run(taskId, className, paramsJson, ctx));
        return taskId;
    }

    @SuppressWarnings("unchecked")
    private static void run(String taskId, String className, String paramsJson, RequestContext ctx) {
        Contexts.install(ctx);
        TaskInfo info = TASKS.get(taskId);
        synchronized (info) {
            info.setStatus(RUNNING);
            info.setStartTime(System.currentTimeMillis());
        }
        try {
            Map<String, Object> params = JSON.parseObject(paramsJson, Feature.OrderedField);
            Class<?> cls = Class.forName(className, true, Scheduler.class.getClassLoader());
            Object task = cls.getDeclaredConstructor().newInstance();
            RequestContext current = ctx != null ? ctx : RequestContext.get();
            if (task instanceof AbstractTask) {
                ((AbstractTask) task).setTaskId(taskId);
                ((AbstractTask) task).execute(current, params);
            } else {
                Method m = cls.getMethod("execute", RequestContext.class, Map.class);
                m.invoke(task, current, params);
            }
            end(taskId, COMPLETED, null);
        } catch (Throwable e) {
            Throwable cause = e;
            while (cause instanceof InvocationTargetException && cause.getCause() != null) {
                cause = cause.getCause();
            }
            String reason = cause.getMessage() == null ? cause.toString() : cause.getMessage();
            end(taskId, FAILED, reason);
        }
    }

    private static void end(String taskId, String status, String reason) {
        TaskInfo info = TASKS.get(taskId);
        synchronized (info) {
            info.setStatus(status);
            if (COMPLETED.equals(status)) {
                info.setProgress(100);
            }
            info.setFailureReason(reason);
            info.setEndTime(System.currentTimeMillis());
            info.notifyAll();
        }
    }

    /** A copy of the task's current state, or null for an id this service never ran. */
    public static TaskInfo query(String taskId) {
        TaskInfo info = taskId == null ? null : TASKS.get(taskId);
        if (info == null) {
            return null;
        }
        synchronized (info) {
            return info.copy();
        }
    }

    /** Stores the task's progress, description and custom data; an unknown id is ignored. */
    public static void updateProgress(String taskId, int progress, String desc, Map<String, Object> custData) {
        TaskInfo info = taskId == null ? null : TASKS.get(taskId);
        if (info == null) {
            return;
        }
        String data = custData == null ? null : toJson(custData);
        synchronized (info) {
            info.setProgress(Math.max(0, Math.min(100, progress)));
            info.setDesc(desc);
            if (data != null) {
                info.setData(data);
            }
        }
    }

    /** Stores only the custom data. */
    public static void updateData(String taskId, Map<String, Object> custData) {
        TaskInfo info = taskId == null ? null : TASKS.get(taskId);
        if (info == null || custData == null) {
            return;
        }
        String data = toJson(custData);
        synchronized (info) {
            info.setData(data);
        }
    }

    /** Waits until the task ends (or the timeout passes) and returns its state. */
    public static TaskInfo waitFor(String taskId, long timeoutMs) throws InterruptedException {
        TaskInfo info = TASKS.get(taskId);
        if (info == null) {
            return null;
        }
        long until = System.currentTimeMillis() + timeoutMs;
        synchronized (info) {
            while (!info.isTaskEnd()) {
                long left = until - System.currentTimeMillis();
                if (left <= 0) {
                    break;
                }
                info.wait(Math.min(left, 200));
            }
            return info.copy();
        }
    }

    /**
     * Waits for every task not yet reported by an earlier call, including tasks those tasks start,
     * and returns their end states in dispatch order.
     */
    public static List<TaskInfo> waitUnreported(long timeoutMs) throws InterruptedException {
        List<TaskInfo> done = new ArrayList<>();
        long until = System.currentTimeMillis() + timeoutMs;
        while (true) {
            List<String> open = new ArrayList<>();
            for (Map.Entry<String, Boolean> e : REPORTED.entrySet()) {
                if (!e.getValue()) {
                    open.add(e.getKey());
                }
            }
            if (open.isEmpty()) {
                break;
            }
            open.sort((a, b) -> Long.compare(Long.parseLong(a), Long.parseLong(b)));
            for (String id : open) {
                TaskInfo info = waitFor(id, Math.max(1, until - System.currentTimeMillis()));
                if (info.isTaskEnd() || System.currentTimeMillis() >= until) {
                    REPORTED.put(id, Boolean.TRUE);
                    done.add(info);
                }
            }
        }
        return done;
    }
}
