// Stand-in for the host platform's show parameter of a form: which form is opened, for which app.
package kd.bos.form;

public class FormShowParameter {

    private String formId;
    private String appId;

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
