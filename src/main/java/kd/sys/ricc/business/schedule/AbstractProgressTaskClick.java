package kd.sys.ricc.business.schedule;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.mvc.SessionManager;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.TaskClientProxy;

/**
 * <p>带进度界面的后台任务处理程序基类</p><br>
 * The progress form opened through {@link #getFormShowParameter(String)} gets the task id and the
 * job info as the custom params "ricc_taskid" and "ricc_jobforminfo", which
 * AbstractProgressFormPlugin reads, so the form follows the running task instead of starting a new
 * one. The page id of the open progress form is kept in the page cache of the main view.
 * Subclasses override showProgress (open the progress form) and complete(TaskInfo) (report the
 * outcome).
 */
public abstract class AbstractProgressTaskClick extends AbstractTaskClick {

    private static final String KEY_TASK_ID = "ricc_taskid";

    private static final String KEY_JOB_FORM_INFO = "ricc_jobforminfo";

    private static final String KEY_PROGRESS_PAGE_ID = "ricc_progresspageid_";

    /**
     * 进度界面是否已经打开
     *
     * @return 已打开返回true
     */
    protected boolean isExistProgressForm() {
        IFormView mainView = getMainView();
        if (mainView == null) {
            return false;
        }
        String progressPageId = mainView.getPageCache().get(KEY_PROGRESS_PAGE_ID + getTaskId());
        if (StringUtils.isBlank(progressPageId)) {
            return false;
        }
        // A closed progress form is no longer in the session.
        return SessionManager.getCurrent().getView(progressPageId) != null;
    }

    /**
     * 获取发起任务的界面，界面已关闭时返回null
     *
     * @return 发起任务的界面
     */
    protected IFormView getShowFormView() {
        JobFormInfo jobFormInfo = getJobFormInfo();
        if (jobFormInfo == null) {
            return null;
        }
        IFormView view = null;
        if (StringUtils.isNotBlank(jobFormInfo.getParentPageId())) {
            view = SessionManager.getCurrent().getView(jobFormInfo.getParentPageId());
        }
        if (view == null && StringUtils.isNotBlank(jobFormInfo.getRootPageId())) {
            view = SessionManager.getCurrent().getView(jobFormInfo.getRootPageId());
        }
        return view;
    }

    /**
     * 构建进度界面的打开参数，带上当前任务id与作业信息
     *
     * @param formId 进度界面表单编码
     * @return 打开参数
     */
    protected FormShowParameter getFormShowParameter(String formId) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(formId);
        showParameter.setCustomParam(KEY_TASK_ID, getTaskId());
        JobFormInfo jobFormInfo = getJobFormInfo();
        if (jobFormInfo != null) {
            showParameter.setCustomParam(KEY_JOB_FORM_INFO, SerializationUtils.toJsonString(jobFormInfo));
        }
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        return showParameter;
    }

    /**
     * 记录进度界面的pageId
     *
     * @param pageId 进度界面pageId
     */
    protected void setProgressPageId(String pageId) {
        TaskClientProxy.setProgressPageId(getTaskId(), pageId);
        IFormView mainView = getMainView();
        if (mainView != null) {
            mainView.getPageCache().put(KEY_PROGRESS_PAGE_ID + getTaskId(), pageId);
        }
    }
}
