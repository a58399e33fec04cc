/* Stand-in for the host platform: the client's list of background tasks (the "background ball"). */
package kd.bos.schedule.form;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IFormView;
import kd.bos.schedule.api.TaskInfo;

public final class TaskClientProxy {

    /** One background task as the client holds it. */
    public static final class Entry {
        private final IFormView view;
        private final JobFormInfo jobFormInfo;
        private volatile TaskInfo taskInfo;
        private volatile String progressPageId = "";

        Entry(IFormView view, JobFormInfo jobFormInfo, TaskInfo taskInfo) {
            this.view = view;
            this.jobFormInfo = jobFormInfo;
            this.taskInfo = taskInfo;
        }

        public IFormView getView() {
            return view;
        }

        public void setTaskInfo(TaskInfo taskInfo) {
            this.taskInfo = taskInfo;
        }
    }

    private static final Map<String, Entry> TASKS = new ConcurrentHashMap<>();

    private TaskClientProxy() {
    }

    public static void addTask(IFormView view, JobFormInfo jobFormInfo, TaskInfo taskInfo) {
        TASKS.put(taskInfo.getId(), new Entry(view, jobFormInfo, taskInfo));
    }

    public static boolean isExistTask(String taskId) {
        return taskId != null && TASKS.containsKey(taskId);
    }

    public static void delTask(IFormView view, String taskId) {
        if (taskId != null) {
            TASKS.remove(taskId);
        }
    }

    public static void setProgressPageId(String taskId, String pageId) {
        Entry e = taskId == null ? null : TASKS.get(taskId);
        if (e != null) {
            e.progressPageId = pageId == null ? "" : pageId;
        }
    }

    public static Entry getTask(String taskId) {
        return taskId == null ? null : TASKS.get(taskId);
    }
}
