/*
 * Base form plugin that drives a long-running scheduled job from a polling progress bar. The first
 * tick with no task id builds a JobFormInfo through the subclass and dispatches it, storing the
 * task id and the job info as JSON in the page cache; later ticks query the task, cap the shown
 * progress at 90 until it ends, and pass to the subclass hooks for details and completion. Closing
 * while the job runs is cancelled and turned into a confirm that hands the task to the background
 * monitor. Form state lives in page-cache keys, with form custom parameters taking precedence for
 * the task id and job info.
 */
package kd.sys.ricc.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.BackgroundTaskSubscriber;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.TaskClientProxy;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.threads.ThreadPools;

public abstract class AbstractProgressFormPlugin extends AbstractFormPlugin implements ProgresssListener {

	private static final String KEY_PROGRESSBAR = "progressbarap";
	
	/**
	 * Held on the plugin instance rather than in the page cache; closeForm sets it so the close it
	 * triggers gets past beforeClosed.
	 */
	private boolean canClose = false;

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// The bar is started before any task lookup, so polling begins even when no task exists
		// yet.
		startBar();

		String taskId = getTaskId();

		if (StringUtils.isNotBlank(taskId)) {
			TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
			int progress = taskInfo.getProgress();

			// A task can report 100 before it is marked ended; e.g. 100 becomes 90, leaving the
			// final jump to complete.
			if (progress >= 100)
				progress = 90;

			ProgressBar bar = (ProgressBar) getView().getControl(KEY_PROGRESSBAR);
			bar.setPercent(progress);
			showDetails(taskInfo);
		}
	}

	@Override
	public void onProgress(ProgressEvent e) {
		String taskId = getTaskId();
		// The flag is read before setStart marks it, so only the very first tick can dispatch;
		// later ticks with a blank task id just return.
		boolean start = isStart();
		setStart();
		if (!start && StringUtils.isBlank(taskId)) {
			dispatchTask();
			return;
		}
		if (StringUtils.isBlank(taskId))
			return;
		TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
		if (taskInfo.isTaskEnd()) {
			complete(taskInfo, e);
		} else {
			int progress = taskInfo.getProgress();
			if (progress >= 100)
				progress = 90;

			e.setProgress(progress);
			showDetails(taskInfo);
		}
	}

	public abstract void showDetails(TaskInfo taskInfo);

	public void complete(TaskInfo taskInfo, ProgressEvent e) {
		// Completion takes two ticks: the first end tick only shows 99 and sets the flag, and the
		// next one calls showComplete.
		boolean isFinished = isFinished();
		setFinished();
		if (!isFinished) {
			e.setProgress(99);
			showDetails(taskInfo);
			return;
		}
		showComplete(taskInfo, e);

	}

	public abstract void showComplete(TaskInfo taskInfo, ProgressEvent e);

	private JobFormInfo getJobFormInfo() {
		String jobFormInfoJson;
		// A job info passed in the show parameters wins over the copy that dispatchTask saved in
		// the page cache.
		if (getView().getFormShowParameter().getCustomParams().containsKey("ricc_jobforminfo")) {
			jobFormInfoJson = (String) getView().getFormShowParameter().getCustomParam("ricc_jobforminfo");
		}else {
			jobFormInfoJson = getPageCache().get("ricc_jobforminfo");
		}
		if (StringUtils.isBlank(jobFormInfoJson)) 
			return null;
		return SerializationUtils.fromJsonString(jobFormInfoJson, JobFormInfo.class);
	}

	private void putJobFormInfo(JobFormInfo jobFormInfo) {
		if (jobFormInfo == null) {
			getPageCache().remove("ricc_jobforminfo");
		} else {
			String jobFormInfoJson = SerializationUtils.toJsonString(jobFormInfo);
			getPageCache().put("ricc_jobforminfo", jobFormInfoJson);
		}
	}

	public abstract JobFormInfo buildJobFormInfo();

	public boolean isSuspending() {
		// Reads the page cache, not getCurrentAppCache, using the class-specific key; a blank or
		// missing value means not suspending.
		String suspending = getPageCache().get(getCurrentAppCacheKey());
		if (StringUtils.isBlank(suspending)) {
			return false;
		}
		return Boolean.parseBoolean(suspending);
	}

	public String getTaskId() {
		if (getView().getFormShowParameter().getCustomParams().containsKey("ricc_taskid")) {
			return (String) getView().getFormShowParameter().getCustomParam("ricc_taskid");
		}
		return getPageCache().get("ricc_taskid");
	}

	private void putTaskId(String taskId) {
		getPageCache().put("ricc_taskid", taskId);
	}

	public boolean isStart() {
		String start = getPageCache().get("isstart");
		// A missing value counts as not started.
		return !(StringUtils.isBlank(start)) && Boolean.parseBoolean(start);
	}

	public void setStart() {
		getPageCache().put("isstart", String.valueOf(true));
	}

	public boolean isFinished() {
		String finished = getPageCache().get("isfinished");
		if (StringUtils.isBlank(finished)) {
			return false;
		}
		return Boolean.parseBoolean(finished);
	}

	public void setFinished() {
		getPageCache().put("isfinished", String.valueOf(true));
	}

	/**
	 * Attaches this plugin to the bar; without it onProgress is never called.
	 */
	public void registerListener(EventObject e) {
		ProgressBar progressbar = (ProgressBar) this.getControl(KEY_PROGRESSBAR);
		progressbar.addProgressListener(this);
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		// Before the first tick, or while suspending, every close attempt is cancelled.
		if (isStart() && !isSuspending()) {
			if (isCanClose() || isFinished()) {
				notifyBeforeClosed(getView());
				return;
			}
			// If the form has started but no task id exists, this branch is skipped and the close
			// goes ahead without notifyBeforeClosed.
			if (StringUtils.isNotBlank(getTaskId())) {

				getView().showConfirm(String.format(ResManager.loadKDString(
						"确认要把当前任务转为后台执行？转为后台执行后，可以再次通过右下角的后台运行进度球再次打开。%s", "AbstractProgressFormPlugin_0",
						"sys-ricc-platform", new Object[0]), getExtCloseConfirmMsg()), MessageBoxOptions.OKCancel,
						new ConfirmCallBackListener("CLOSE_CONFIRMED", this));

				// Polling stops while the dialog is open; confirmCallBack restarts it when the
				// user declines.
				stopBar();
				e.setCancel(true);
			}
		} else {
			e.setCancel(true);
		}
	}

	public String getExtCloseConfirmMsg() {
		return ResManager.loadKDString("如右下角没有出现进度球，可前往“实施配置中心>监控统计>传输包日志管理”点击编号超链接查看。",
				"AbstractProgressFormPlugin_1", "sys-ricc-platform", new Object[0]);
	}

	/**
	 * No-op hook, called just before an allowed close.
	 */
	public void notifyBeforeClosed(IFormView view) {
		
	}
	
	public void confirmCallBack(MessageBoxClosedEvent messageBoxEvent) {
		super.confirmCallBack(messageBoxEvent);
		if (messageBoxEvent.getResult() == MessageBoxResult.Yes) {
			toBackground();
		} else {
			ProgressBar bar = (ProgressBar) this.getControl(KEY_PROGRESSBAR);
			bar.start();
		}
	}
	
	private void startBar() {
		ProgressBar bar = (ProgressBar) getView().getControl(KEY_PROGRESSBAR);
		bar.start();
	}

	public void stopBar() {
		ProgressBar bar = (ProgressBar) getView().getControl(KEY_PROGRESSBAR);
		bar.stop();
	}

	private void closeForm() {
		// The flag must be set before close, or beforeClosed would cancel it again; the task's
		// progress page id is cleared first.
		setCanClose(true);
		TaskClientProxy.setProgressPageId(getTaskId(), "");
		getView().close();
	}

	private void dispatchTask() {

		JobFormInfo jobFormInfo = buildJobFormInfo();

		// A null job info aborts silently; because isstart is already set, later ticks do not
		// retry the dispatch.
		if (jobFormInfo == null)
			return;

		String taskId = ScheduleServiceHelper.dispatch(jobFormInfo.getJobInfo());

		putTaskId(taskId);
		putJobFormInfo(jobFormInfo);
	}

	public IAppCache getCurrentAppCache() {
		return AppCache.get(EntityMetadataCache.getDataEntityType("ricc_datapacket").getAppId());
	}

	public String getCurrentAppCacheKey() {
		// For a subclass named FooPlugin the key is "FooPlugin_SUSPEND_ricc_datapacket".
		return getTaskName() + "_" + "SUSPEND" + "_" + "ricc_datapacket";
	}


	private void toBackground() {
		// The form is closed before the task is handed over; the task id is still read from the
		// page cache or custom parameters afterwards.
		closeForm();

		String taskId = getTaskId();

		if (StringUtils.isBlank(taskId))
			return;

		TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);

		// The task is registered with the client proxy only once, and only when a JobFormInfo is
		// available to build the monitor from.
		if (!TaskClientProxy.isExistTask(taskId)) {
			JobFormInfo jobFormInfo = getJobFormInfo();

			if (jobFormInfo != null) {
				TaskClientProxy.addTask(getView(), Objects.requireNonNull(jobFormInfo), taskInfo);
				BackgroundTaskSubscriber subscriber = new BackgroundTaskSubscriber(RequestContext.get(), jobFormInfo,
						taskId);
				ThreadPools.executeOnce(getTaskName() + "-background-monitor", subscriber);
			}
		}
	}

	public void modifyControlName(String controlKey, String newName) {
		// Builds {"text": {currentLang: newName}}, so only the label for the current language is
		// replaced.
		Map<String, Object> controlMap = new HashMap<>(2);
		Map<String, Object> controlNameMap = new HashMap<>(2);
		controlNameMap.put(Lang.get().toString(), newName);
		controlMap.put("text", controlNameMap);
		getView().updateControlMetadata(controlKey, controlMap);
	}

	public boolean isCanClose() {
		return canClose;
	}
	
	public void setCanClose(boolean canClose) {
		this.canClose = canClose;
	}

	public String getTaskName() {
		// The concrete subclass's simple name, so each subclass gets its own suspend key and
		// monitor thread name.
		return this.getClass().getSimpleName();
	}
	
}
