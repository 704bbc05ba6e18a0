// Stand-in for the host platform's handler of a click on a task in the task list: the task, its job, the main
// view and the view the task was started from.
package kd.bos.schedule.form;

import kd.bos.form.FormView;
import kd.bos.form.IFormView;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

public abstract class AbstractTaskClick {

    private String taskId;
    private JobFormInfo jobFormInfo;
    private IFormView mainView;

    /** What the host hands the handler before the click. */
    public void init(String taskId, JobFormInfo jobFormInfo, IFormView mainView) {
        this.taskId = taskId;
        this.jobFormInfo = jobFormInfo;
        this.mainView = mainView;
    }

    public void click(ClickEventArgs e) {
    }

    public String getTaskId() {
        return taskId;
    }

    public JobFormInfo getJobFormInfo() {
        return jobFormInfo;
    }

    public IFormView getMainView() {
        return mainView;
    }

    /** The open view the task was started from, or null. */
    public IFormView getParentView() {
        return jobFormInfo == null || jobFormInfo.getParentPageId() == null ? null : FormView.getPages().get(jobFormInfo.getParentPageId());
    }

    public TaskInfo queryTask() {
        return ScheduleServiceHelper.queryTask(taskId);
    }

    /** Whether a page showing the task's progress is open. */
    public boolean isExistProgressForm() {
        TaskClientProxy.ClientTask task = TaskClientProxy.getTasks().get(taskId);
        return task != null && FormView.getPages().containsKey(task.getProgressPageId());
    }

    public void setProgressPageId(String pageId) {
        TaskClientProxy.setProgressPageId(taskId, pageId);
    }
}
