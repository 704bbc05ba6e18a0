// Stand-in for the host platform's watcher of a background task: the task list shows the task until it is clicked.
package kd.bos.schedule.form;

import kd.bos.context.RequestContext;

public class BackgroundTaskSubscriber implements Runnable {

    private final String taskId;

    public BackgroundTaskSubscriber(RequestContext context, JobFormInfo jobFormInfo, String taskId) {
        this.taskId = taskId;
    }

    @Override
    public void run() {
    }

    public String getTaskId() {
        return taskId;
    }
}
