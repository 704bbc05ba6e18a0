// Stand-in for the host platform's published parameter form of a cloud, an app or the public node.
package kd.bos.entity.param;

public class ParamPublishObject {

    private String id;
    private String formId;
    private String cloudId;
    private String appId;
    private boolean actBookEnable;
    private String selectedFields;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getCloudId() {
        return cloudId;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public boolean isActBookEnable() {
        return actBookEnable;
    }

    public void setActBookEnable(boolean actBookEnable) {
        this.actBookEnable = actBookEnable;
    }

    public String getSelectedFields() {
        return selectedFields;
    }

    public void setSelectedFields(String selectedFields) {
        this.selectedFields = selectedFields;
    }
}
