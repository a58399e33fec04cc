/* Stand-in for the host platform: watches a background task and tells its click handler when it ends. */
package kd.bos.schedule.form;

import host.schedule.Contexts;
import host.schedule.Scheduler;
import kd.bos.context.RequestContext;
import kd.bos.schedule.api.TaskInfo;

public class BackgroundTaskSubscriber implements Runnable {

    private final RequestContext requestContext;
    private final JobFormInfo jobFormInfo;
    private final String taskId;

    public BackgroundTaskSubscriber(RequestContext requestContext, JobFormInfo jobFormInfo, String taskId) {
        this.requestContext = requestContext;
        this.jobFormInfo = jobFormInfo;
        this.taskId = taskId;
    }

    @Override
    public void run() {
        Contexts.install(requestContext);
        TaskInfo info;
        try {
            long timeout = jobFormInfo != null && jobFormInfo.getTimeout() > 0 ? jobFormInfo.getTimeout() * 1000L
                    : Long.MAX_VALUE / 4;
            info = Scheduler.waitFor(taskId, timeout);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return;
        }
        if (info == null || !info.isTaskEnd()) {
            return;
        }
        TaskClientProxy.Entry entry = TaskClientProxy.getTask(taskId);
        if (entry != null) {
            entry.setTaskInfo(info);
        }
        String click = jobFormInfo == null ? null : jobFormInfo.getClickClassName();
        if (click == null || click.trim().isEmpty() || entry == null) {
            return;
        }
        try {
            Object handler = Class.forName(click.trim()).getDeclaredConstructor().newInstance();
            if (handler instanceof AbstractTaskClick) {
                ((AbstractTaskClick) handler).initialize(entry.getView(), jobFormInfo, taskId);
                ((AbstractTaskClick) handler).complete(info);
            }
        } catch (Exception e) {
            System.err.println("background task " + taskId + ": click handler " + click + " failed: " + e);
        }
    }
}
