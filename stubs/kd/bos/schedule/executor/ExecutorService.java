/* Stand-in for the host platform: the job service's executor, giving access to the task store. */
package kd.bos.schedule.executor;

import java.util.Map;

import host.schedule.Scheduler;

public final class ExecutorService {

    private static final ExecutorService INSTANCE = new ExecutorService();

    private final ObjectFactory objectFactory = new ObjectFactory();

    private ExecutorService() {
    }

    public static ExecutorService getInstance() {
        return INSTANCE;
    }

    public ObjectFactory getObjectFactory() {
        return objectFactory;
    }

    public static final class ObjectFactory {

        private final TaskDao taskDao = new TaskDao();

        public TaskDao getTaskDao() {
            return taskDao;
        }
    }

    public static final class TaskDao {

        /** Stores progress, description and custom data (as JSON) on the task; unknown ids are ignored. */
        public void updateProgress(String taskId, int progress, String desc, Map<String, Object> customData) {
            Scheduler.updateProgress(taskId, progress, desc, customData);
        }
    }
}
