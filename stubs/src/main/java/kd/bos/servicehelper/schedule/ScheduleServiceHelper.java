// Stand-in for the host platform's schedule service: a dispatched job's task class runs in-process on a thread of
// its own, with the job's parameters; its state (progress, end, failure) is kept and can be queried.
package kd.bos.servicehelper.schedule;

import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.executor.ExecutorService;

public class ScheduleServiceHelper {

    public static String dispatch(JobInfo jobInfo) {
        TaskInfo taskInfo = new TaskInfo();
        taskInfo.setId(UUID.randomUUID().toString().replace("-", ""));
        ExecutorService.TaskDao dao = ExecutorService.getInstance().getObjectFactory().getTaskDao();
        dao.put(taskInfo);
        Thread thread = new Thread(() -> {
            try {
                AbstractTask task = (AbstractTask) Class.forName(jobInfo.getTaskClassname()).getConstructor().newInstance();
                task.setTaskId(taskInfo.getId());
                task.execute(RequestContext.get(), jobInfo.getParams());
            } catch (Exception e) {
                taskInfo.setFailure(String.valueOf(e));
            }
            taskInfo.setTaskEnd(true);
        }, "task-" + jobInfo.getName());
        thread.setDaemon(true);
        thread.start();
        return taskInfo.getId();
    }

    public static TaskInfo queryTask(String taskId) {
        return ExecutorService.getInstance().getObjectFactory().getTaskDao().get(taskId);
    }
}
