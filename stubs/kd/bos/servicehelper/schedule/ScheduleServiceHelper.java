/* Stand-in for the host platform: the job service client (dispatch a job, query a task). */
package kd.bos.servicehelper.schedule;

import host.schedule.Scheduler;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;

public final class ScheduleServiceHelper {

    private ScheduleServiceHelper() {
    }

    /** Runs the job's task class in the background; returns the task id. */
    public static String dispatch(JobInfo jobInfo) {
        return Scheduler.dispatch(jobInfo);
    }

    /** The task's current state, or null for an unknown id. */
    public static TaskInfo queryTask(String taskId) {
        return Scheduler.query(taskId);
    }
}
