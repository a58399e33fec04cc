/* Stand-in for the host platform: console commands task and wait. */
package host.schedule;

import java.io.PrintStream;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;

public final class TaskCommands {

    private TaskCommands() {
    }

    /**
     * task CLASS [JSON]  run the task class as the job service would; prints "task ID dispatched: CLASS"
     * wait [SECONDS]     wait (default 600 s) for the tasks not yet reported; prints each end state
     * Returns false for other commands.
     */
    public static boolean handle(String cmd, String arg, PrintStream out) {
        String a = arg == null ? "" : arg.trim();
        try {
            if ("task".equals(cmd)) {
                int sp = a.indexOf(' ');
                String cls = sp < 0 ? a : a.substring(0, sp);
                String json = sp < 0 ? "{}" : a.substring(sp + 1).trim();
                Map<String, Object> params = JSON.parseObject(json.isEmpty() ? "{}" : json);
                JobInfo job = new JobInfo();
                job.setName(cls.substring(cls.lastIndexOf('.') + 1));
                job.setJobType(JobType.REALTIME);
                job.setAppId("ricc");
                job.setTaskClassname(cls);
                job.setParams(params);
                String id = Scheduler.dispatch(job);
                out.println("task " + id + " dispatched: " + cls);
                return true;
            }
            if ("wait".equals(cmd)) {
                long seconds = a.isEmpty() ? 600 : Long.parseLong(a);
                List<TaskInfo> done = Scheduler.waitUnreported(seconds * 1000L);
                if (done.isEmpty()) {
                    out.println("no tasks");
                }
                for (TaskInfo t : done) {
                    out.println("task " + t.getId() + " " + t.getTaskClassname() + ": " + t.getStatus()
                            + " progress=" + t.getProgress()
                            + " desc=" + (t.getDesc() == null ? "" : t.getDesc())
                            + " failure=" + (t.getFailureReason() == null ? "" : t.getFailureReason())
                            + " data=" + (t.getData() == null ? "" : t.getData()));
                }
                return true;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            out.println("error: interrupted");
            return true;
        } catch (Exception e) {
            out.println("error: " + (e.getMessage() == null ? e.toString() : e.getMessage()));
            return true;
        }
        return false;
    }
}
