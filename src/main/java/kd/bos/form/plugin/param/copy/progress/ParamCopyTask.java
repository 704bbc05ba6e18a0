/*
 * Background job body named by the progress page: it takes the form page whose id is in the
 * dataPageId parameter from the current session and runs ParamCopyUtil's copy on it under this
 * task's id.
 */
package kd.bos.form.plugin.param.copy.progress;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.param.copy.ParamCopyUtil;
import kd.bos.mvc.SessionManager;
import kd.bos.schedule.executor.AbstractTask;

public class ParamCopyTask extends AbstractTask {
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        String dataPageId = (String) map.get("dataPageId");
        IFormView formView = SessionManager.getCurrent().getView(dataPageId);
        ParamCopyUtil copyUtil = new ParamCopyUtil(formView);
        copyUtil.setTaskId(this.taskId);
        copyUtil.copy();
    }
}
