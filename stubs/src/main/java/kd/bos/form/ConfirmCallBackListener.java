// Stand-in for the host platform's confirm callback: which plug-in hears the answer, under which id.
package kd.bos.form;

import kd.bos.form.plugin.IFormPlugin;

public class ConfirmCallBackListener {

    private final String callBackId;
    private final String className;

    public ConfirmCallBackListener(String callBackId, IFormPlugin plugin) {
        this(callBackId, plugin.getClass().getName());
    }

    public ConfirmCallBackListener(String callBackId, String className) {
        this.callBackId = callBackId;
        this.className = className;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public String getClassName() {
        return className;
    }
}
