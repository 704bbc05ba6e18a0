// Stand-in for the host platform's task list of the browser: the background tasks shown to the user, each with
// the page it was started from and the page showing its progress.
package kd.bos.schedule.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.schedule.api.TaskInfo;

public class TaskClientProxy {

    private static final Map<String, ClientTask> TASKS = new LinkedHashMap<>();

    public static void addTask(IFormView view, JobFormInfo jobFormInfo, TaskInfo taskInfo) {
        TASKS.put(taskInfo.getId(), new ClientTask(view.getPageId(), jobFormInfo));
    }

    public static boolean isExistTask(String taskId) {
        return TASKS.containsKey(taskId);
    }

    public static void delTask(IFormView view, String taskId) {
        TASKS.remove(taskId);
    }

    public static void setProgressPageId(String taskId, String pageId) {
        ClientTask task = TASKS.get(taskId);
        if (task != null) {
            task.progressPageId = pageId;
        }
    }

    /** The tasks in the list, by task id. */
    public static Map<String, ClientTask> getTasks() {
        return TASKS;
    }

    /** A task in the list. */
    public static class ClientTask {

        private final String pageId;
        private final JobFormInfo jobFormInfo;
        private String progressPageId = "";

        ClientTask(String pageId, JobFormInfo jobFormInfo) {
            this.pageId = pageId;
            this.jobFormInfo = jobFormInfo;
        }

        public String getPageId() {
            return pageId;
        }

        public JobFormInfo getJobFormInfo() {
            return jobFormInfo;
        }

        public String getProgressPageId() {
            return progressPageId;
        }
    }
}
