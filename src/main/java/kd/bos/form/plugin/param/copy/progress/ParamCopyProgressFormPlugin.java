/*
 * Runs a parameter copy as a realtime background job behind a modal progress page. Each
 * progress-bar poll reaches onProgress, which dispatches the job on the first tick and afterwards
 * queries the task and mirrors its progress on the bar and the "press" label. Progress holds at
 * 99% until the task has been seen ended on two polls; the parent page is then notified and this
 * page closes. State lives in the page cache as strings: task id, started and finished flags, and
 * serialized job info. Task id and job info passed as custom parameters take precedence, so a page
 * reopened from the task list resumes a running task.
 */
package kd.bos.form.plugin.param.copy.progress;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.BackgroundTaskSubscriber;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.TaskClientProxy;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.threads.ThreadPools;

/**
 * 进度条动态页面插件
 */
public class ParamCopyProgressFormPlugin extends AbstractFormPlugin implements ProgresssListener {

    private static final String JOBFORMINFO = "jobFormInfo";
    private static final String CACHEKEY_TASKID = "paramCopyTaskId";
    private static final String CACHEKEY_ISSTART = "isstart";
    private static final String CACHEKEY_ISFINISHED = "isfinished";
    /**
     * Set only by closeForm, so a close the code itself requests passes beforeClosed without the
     * move-to-background prompt.
     */
    private boolean canClose = false;
    private static final String BOS_PARAMETER = "bos-parameter";
    private static final String PROGRESSBARAP = "progressbarap";
    private static final Log log = LogFactory.getLog(ParamCopyProgressFormPlugin.class);
    private static final String BT_BACKGROUND = "background";

    @Override
    public void registerListener(EventObject e) {
        // Registering as progress listener is what makes each poll of the bar call onProgress.
        ProgressBar progressBar = this.getControl(PROGRESSBARAP);
        progressBar.addProgressListener(this);

        // The background button reaches click, which moves the task to the background at once,
        // without asking.
        addClickListeners(BT_BACKGROUND);
    }

    @Override
    public void onProgress(ProgressEvent e) {
        try {
            String taskId = this.getTaskId();
            boolean isStart = this.isStart();
            // The started flag is read before it is written. Only the very first poll with no task
            // id dispatches; a later poll that still has no task id (a failed dispatch) stops the
            // bar and closes.
            this.getPageCache().put(CACHEKEY_ISSTART, String.valueOf(true));
            //第一次进来时才会下发任务，第一次进来时 isStart 属于是不存在的，返回的是false
            if (!isStart && StringUtils.isBlank(taskId)) {
                this.dispatchTask();
            } else if (isStart && StringUtils.isBlank(taskId)) {
                this.stopBar();
                this.closeForm();
            } else {
                // A page reopened from the task list gets its task id from custom params, so it
                // lands here on its first poll even though isStart was false.
                TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
                if (taskInfo.isTaskEnd()) {
                    // Read before set: the first poll that sees the task ended gets false and
                    // returns at 99%, and the next poll gets true and calls finish.
                    boolean isFinished = this.isFinished();
                    this.setFinished(true);
                    if (!isFinished) {
                        //任务首次检测到结束时先停在99%，下一次轮询时再完成
                        e.setProgress(99);
                        this.setPress(99);
                        return;
                    }
                    this.finish();
                } else {
                    int progress = taskInfo.getProgress();
                    // Clamped so that 100% is never shown from a running task; for example, a
                    // reported 100 is displayed as 99%.
                    if (progress >= 100)
                        progress = 99;
                    e.setProgress(progress);
                    this.setPress(progress);
                }
            }
        } catch (Exception ex) {
            this.stopBar();

            // The error goes to the parent page, looked up without plugins, because this page
            // closes right after; sendFormAction forwards the parent's actions with this response,
            // as finish does.
            IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
            parentView.showErrMessage(String.format(ResManager.loadKDString("报错信息:%s", "ParamCopyProgressFormPlugin_0", BOS_PARAMETER, new Object[0]), ex.getMessage()), "");
            //后台报错日志要完整打印
            log.error(ex);
            this.getView().sendFormAction(parentView);
            this.closeForm();
        }
    }

    @Override
    public void click(EventObject evt) {
        // The button key decides the action; other clickable controls are ignored here.
        if (BT_BACKGROUND.equals(((Control) evt.getSource()).getKey())) {
            this.toBackground();
        }
    }

    private void setPress(int progress) {
        // Only the text label is updated here, for example 42 becomes "42%"; callers set the bar's
        // own percentage through the event or setPercent.
        Label totalLabel = this.getControl("press");
        totalLabel.setText(progress + "%");
    }

    private void finish() {
        // The order is stop, notify the parent, forward the parent's actions, then close;
        // closeForm sets canClose, so the close is not prompted.
        this.stopBar();
        this.getParentView().showSuccessNotification(ResManager.loadKDString("复制成功。","ParamCopyUtil_0",BOS_PARAMETER,new Object[0]));
        //把界面指令发送给父页面
        this.getView().sendFormAction(this.getParentView());
        this.closeForm();
    }

    private boolean isFinished() {
        // A missing or blank entry counts as not finished; any value other than "true" also parses
        // to false.
        String isfinished = this.getPageCache().get(CACHEKEY_ISFINISHED);
        if (StringUtils.isBlank(isfinished)) {
            return false;
        }
        return Boolean.parseBoolean(isfinished);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Before the first poll has marked the page started, closing is always refused.
        boolean isStart = this.isStart();
        if (!isStart) {
            e.setCancel(true);
            return;
        }
        // Closes started by closeForm, or made after the task was seen ended, go through
        // unchanged.
        if (canClose || this.isFinished()) {
            return;
        }
        // While a task id exists, the close is held back and the user's answer is handled in
        // confirmCallBack. A started page with no task id (failed dispatch) closes normally.
        if (StringUtils.isNotBlank(this.getTaskId())) {
            //询问是否转后台执行任务
            this.getView().showConfirm(ResManager.loadKDString("您确认要把复制任务转为后台执行？", "ParamCopyProgressFormPlugin_3", BOS_PARAMETER, new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("CLOSE_TO_BACKGROUND", this));
            // The bar is stopped while the prompt is open; continueBar restarts it if the user
            // declines.
            this.stopBar();
            e.setCancel(true);
        }
    }

    private void closeForm() {
        // Must be set before close() so that the resulting beforeClosed check lets this close
        // through.
        canClose = true;
        //清除任务关联的进度页面ID
        TaskClientProxy.setProgressPageId(this.getTaskId(), "");
        this.getView().close();
    }

    private void stopBar() {
        ProgressBar progressBar = this.getView().getControl(PROGRESSBARAP);
        progressBar.stop();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        ProgressBar progressBar = this.getView().getControl(PROGRESSBARAP);
        // Starting the bar begins the polling that drives onProgress.
        progressBar.start();
        //任务已存在时直接显示当前的进度，而不是从0%开始
        String taskId = this.getTaskId();
        if (StringUtils.isNotBlank(taskId)) {
            TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
            int progress = taskInfo.getProgress();
            // Same 99 clamp as onProgress, so a reopened page never shows 100% before the ended
            // path runs.
            if (progress >= 100) {
                progress = 99;
            }
            progressBar.setPercent(progress);
            this.setPress(progress);
        }
    }

    private String getTaskId() {
        // ParamCopyTaskClick passes the id under this same key when reopening the page. Otherwise
        // the id cached by dispatchTask is used, which is null before dispatch.
        if (this.getView().getFormShowParameter().getCustomParams().containsKey(CACHEKEY_TASKID)) {
            return (String) this.getView().getFormShowParameter().getCustomParam(CACHEKEY_TASKID);
        }
        return this.getPageCache().get(CACHEKEY_TASKID);
    }

    private boolean isStart() {
        String isStart = this.getPageCache().get(CACHEKEY_ISSTART);
        // Only the exact string "true" counts; a missing entry means no poll has run yet.
        return "true".equals(isStart);
    }

    private void dispatchTask() {
        JobFormInfo jobFormInfo = this.buildJobFormInfo();

        String taskId = ScheduleServiceHelper.dispatch(jobFormInfo.getJobInfo());
        // A blank id is still cached below; the next poll then takes onProgress's stop-and-close
        // branch.
        if (StringUtils.isBlank(taskId)) {
            this.getView().showMessage(ResManager.loadKDString("后台任务启动失败,请联系管理员处理。", "ParamCopyProgressFormPlugin_1", BOS_PARAMETER, new Object[0]));
            log.info("发布任务失败，调用ScheduleServiceHelper.dispatch，返回了空的任务id");
        }
        this.putTaskId(taskId);
        // Cached so that toBackground can register the task in the client task list later.
        this.putJobFormInfo(jobFormInfo);
    }

    private void putTaskId(String taskId) {
        this.getPageCache().put(CACHEKEY_TASKID, taskId);
    }

    private JobFormInfo buildJobFormInfo() {
        // The job runs as the current user, org and language. Its dataPageId parameter is the
        // parent page id, which ParamCopyTask uses to find the form whose data is copied.
        JobInfo jobInfo = new JobInfo();
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        jobInfo.setName(ResManager.loadKDString("参数复制", "ParamCopyProgressFormPlugin_4", BOS_PARAMETER, new Object[0]));
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        jobInfo.setRunByOrgId(RequestContext.get().getOrgId());
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setAppId(this.getView().getFormShowParameter().getAppId());

        Map<String, Object> params = new HashMap<>();
        params.put("dataPageId", showParameter.getParentPageId());
        jobInfo.setParams(params);
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setParentPageId(showParameter.getParentPageId());
        jobFormInfo.setRootPageId(showParameter.getRootPageId());
        // 60 * 60 = 3600. ParamCopyTask is set as the job body, and ParamCopyTaskClick handles
        // clicks on the task-list entry.
        jobFormInfo.setTimeout(60 * 60);
        jobInfo.setTaskClassname("kd.bos.form.plugin.param.copy.progress.ParamCopyTask");
        jobFormInfo.setClickClassName("kd.bos.form.plugin.param.copy.progress.ParamCopyTaskClick");
        return jobFormInfo;
    }

    private void setFinished(boolean finished) {
        this.getPageCache().put(CACHEKEY_ISFINISHED, String.valueOf(finished));
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        // Yes hands the task to the background; any other answer restarts the bar and keeps the
        // page open.
        if ("CLOSE_TO_BACKGROUND".equals(e.getCallBackId())) {
            if (e.getResult() == MessageBoxResult.Yes) {
                this.toBackground();
            } else {//取消关闭，就是要继续弹出进度条
                this.continueBar();
            }
        }
    }

    private void continueBar() {
        ProgressBar progressBar = this.getControl(PROGRESSBARAP);
        progressBar.start();
    }

    private void toBackground() {
        // Closing first sets canClose and clears the progress page id before the task is handed to
        // the task list. With no task id there is nothing to register.
        this.closeForm();

        String taskId = this.getTaskId();
        if(StringUtils.isBlank(taskId)){
            return;
        }
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
        // The existence check keeps a task from being added twice. The subscriber runs once on the
        // "task-background-monitor" pool with the current request context.
        if (!TaskClientProxy.isExistTask(taskId)) {
            JobFormInfo jobFormInfo = this.getJobFormInfo();
            TaskClientProxy.addTask(this.getView(), jobFormInfo, taskInfo);

            BackgroundTaskSubscriber subscriber = new BackgroundTaskSubscriber(RequestContext.get(), jobFormInfo, taskId);
            ThreadPools.executeOnce("task-background-monitor", subscriber);
        }
    }

    private void putJobFormInfo(JobFormInfo jobFormInfo) {
        // Null removes the cache entry; otherwise the info is stored as JSON.
        if (jobFormInfo == null) {
            this.getPageCache().remove(JOBFORMINFO);
        } else {
            String jobFormInfoJson = SerializationUtils.toJsonString(jobFormInfo);
            this.getPageCache().put(JOBFORMINFO, jobFormInfoJson);
        }
    }

    private JobFormInfo getJobFormInfo() {
        String jobFormInfoJson = null;
        // ParamCopyTaskClick passes this JSON under the same key when reopening the page, and it
        // wins over the page cache. Blank yields null, which toBackground hands to addTask
        // unchanged.
        if (this.getView().getFormShowParameter().getCustomParams().containsKey(JOBFORMINFO)) {
            jobFormInfoJson = (String) this.getView().getFormShowParameter().getCustomParam(JOBFORMINFO);
        } else {
            jobFormInfoJson = this.getPageCache().get(JOBFORMINFO);
        }
        if (StringUtils.isBlank(jobFormInfoJson)) {
            return null;
        }
        return SerializationUtils.fromJsonString(jobFormInfoJson, JobFormInfo.class);
    }

    private IFormView getParentView() {
        // The parent page is the one that opened this progress page and also started the job.
        String parentPageId = this.getView().getFormShowParameter().getParentPageId();
        return this.getView().getViewNoPlugin(parentPageId);
    }
}
