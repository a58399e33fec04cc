/* Stand-in for the host platform: the base of a background task the job service runs. */
package kd.bos.schedule.executor;

import java.util.Map;

import host.schedule.Scheduler;
import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {

    private String taskId;

    /** Runs the task; params are the job's params after the job service's JSON round trip. */
    public abstract void execute(RequestContext requestContext, Map<String, Object> params) throws KDException;

    /** Set by the job service before execute (an override must call super). */
    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public void feedbackProgress(int progress, String desc, Map<String, Object> customData) {
        Scheduler.updateProgress(taskId, progress, desc, customData);
    }

    public void feedbackCustomdata(Map<String, Object> customData) {
        Scheduler.updateData(taskId, customData);
    }
}
