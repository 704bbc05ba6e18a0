/*
 * Handles a click on the parameter-copy entry in the background task list; this is the click class
 * named in the progress page's job info. A still-running task reopens the progress page modally
 * over the page that started it, passing the task id and serialized job info under the keys that
 * page reads. An ended task opens the copy result list and removes the entry from the task list.
 * Afterwards, when the parent page is not the main view, the main view forwards the parent's
 * actions.
 */
package kd.bos.form.plugin.param.copy.progress;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.TaskClientProxy;
import kd.bos.schedule.form.event.ClickEventArgs;

public class ParamCopyTaskClick extends AbstractTaskClick {
    private static final Log log = LogFactory.getLog(ParamCopyTaskClick.class);

    @Override
    public void click(ClickEventArgs e) {
        super.click(e);

        TaskInfo taskInfo = this.queryTask();
        // A task that cannot be found ends the click without changing the list or the parent page.
        if (taskInfo == null){
           return;
        }
        if (!taskInfo.isTaskEnd()) {
           this.showProgress();
        }else{
           this.showCopyRes();
           // 删除任务清單中的任務
           TaskClientProxy.delTask(this.getMainView(), this.getTaskId());
        }
        // 父页面不是主页面时，发送父页面的界面指令
        IFormView view = this.getParentView();
        if (view != null && !StringUtils.equals(this.getMainView().getPageId(), view.getPageId())) {
            this.getMainView().sendFormAction(view);
        }
    }

    private void showCopyRes() {
        // 任务结束后打开复制结果列表
        ListShowParameter paramCopyResShow = new ListShowParameter();
        paramCopyResShow.setBillFormId("bos_svc_paramcopy_result");
        paramCopyResShow.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // 传递被复制的数据到结果页面
        // Once the copy page is closed, the main view opens the list of every copy result.
        IFormView view = this.getParentView();
        if (view != null) {
            // The parent's data entity primary key identifies the copied source record for the
            // result list.
            paramCopyResShow.setCustomParam("paramcopybasedata", view.getModel().getDataEntity().getPkValue());
        }
        (view == null ? this.getMainView() : view).showForm(paramCopyResShow);
    }

    private void showProgress() {
        // An already open progress page is left alone, so repeated clicks do not open a second
        // one.
        if (isExistProgressForm()) {
            return;
        }

        //从任务清单中删除该任务
        TaskClientProxy.delTask(this.getMainView(), this.getTaskId());

        IFormView view = this.getParentView();
        JobFormInfo jobFormInfo = this.getJobFormInfo();

        // Both the starting page and the job info are needed. If either is missing, only a message
        // is shown, and the task stays removed from the list.
        if (view == null || jobFormInfo == null) {
            this.getMainView().showMessage(ResManager.loadKDString("启动任务的界面已关闭，无法再打开进度界面", "printTaskClick_0", "bos-noteprint", new Object[0]));
        } else {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("bos_svc_paramcopying");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            // These keys match the progress page's task id and job info keys; that page reads
            // custom params before its page cache, so it resumes polling this task instead of
            // dispatching a new one.
            showParameter.setCustomParam("paramCopyTaskId", this.getTaskId());
            showParameter.getCustomParams().put("jobFormInfo", SerializationUtils.toJsonString(jobFormInfo));
            view.showForm(showParameter);

            //设置进度条动态页面ID
            this.setProgressPageId(showParameter.getPageId());
        }
    }
}
