// Stand-in for the host platform's scheduler executor: the store of task states that tasks report progress to.
package kd.bos.schedule.executor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.schedule.api.TaskInfo;

public class ExecutorService {

    private static final ExecutorService INSTANCE = new ExecutorService();

    private final Map<String, TaskInfo> tasks = new ConcurrentHashMap<>();
    private final ObjectFactory objectFactory = new ObjectFactory();

    public static ExecutorService getInstance() {
        return INSTANCE;
    }

    public ObjectFactory getObjectFactory() {
        return objectFactory;
    }

    /** The scheduler's objects. */
    public class ObjectFactory {

        private final TaskDao taskDao = new TaskDao();

        public TaskDao getTaskDao() {
            return taskDao;
        }
    }

    /** The stored states of the tasks. */
    public class TaskDao {

        public TaskInfo get(String taskId) {
            return tasks.get(taskId);
        }

        public void put(TaskInfo taskInfo) {
            tasks.put(taskInfo.getId(), taskInfo);
        }

        public void updateProgress(String taskId, int progress, String desc, Map<String, Object> data) {
            TaskInfo taskInfo = tasks.get(taskId);
            if (taskInfo != null) {
                taskInfo.setProgress(progress);
            }
        }
    }
}
