/* Stand-in for the host platform: handler of a background task's progress click and its end. */
package kd.bos.schedule.form;

import kd.bos.form.IFormView;
import kd.bos.schedule.api.TaskInfo;

public abstract class AbstractTaskClick {

    private IFormView mainView;
    private JobFormInfo jobFormInfo;
    private String taskId;

    /** Called by the host before showProgress/complete. */
    public void initialize(IFormView mainView, JobFormInfo jobFormInfo, String taskId) {
        this.mainView = mainView;
        this.jobFormInfo = jobFormInfo;
        this.taskId = taskId;
    }

    public IFormView getMainView() {
        return mainView;
    }

    public JobFormInfo getJobFormInfo() {
        return jobFormInfo;
    }

    public String getTaskId() {
        return taskId;
    }

    /** The user clicked the task in the background list. */
    public void showProgress() {
    }

    /** The task ended. */
    public void complete(TaskInfo taskInfo) {
    }
}
