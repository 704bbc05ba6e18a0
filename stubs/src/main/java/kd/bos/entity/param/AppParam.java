// Stand-in for the host platform's app parameter address: cloud, app, view type, org(s), books, and the form that holds it.
package kd.bos.entity.param;

import java.util.List;

public class AppParam {

    private String cloudId;
    private String appId;
    private String viewType;
    private Long orgId;
    private List<Long> orgIds;
    private long actBookId;
    private long acctingBookId;
    private String formId;
    private String paramId;
    private List<String> gcFields;

    public AppParam() {
    }

    public AppParam(String cloudId, String appId, String viewType, Long orgId, Long actBookId, Long acctingBookId) {
        this.cloudId = cloudId;
        this.appId = appId;
        this.viewType = viewType;
        this.orgId = orgId;
        this.actBookId = actBookId == null ? 0L : actBookId;
        this.acctingBookId = acctingBookId == null ? 0L : acctingBookId;
    }

    public AppParam(String cloudId, String appId, String viewType, List<Long> orgIds, long actBookId, long acctingBookId) {
        this.cloudId = cloudId;
        this.appId = appId;
        this.viewType = viewType;
        this.orgIds = orgIds;
        this.actBookId = actBookId;
        this.acctingBookId = acctingBookId;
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

    public String getViewType() {
        return viewType;
    }

    public void setViewType(String viewType) {
        this.viewType = viewType;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public List<Long> getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(List<Long> orgIds) {
        this.orgIds = orgIds;
    }

    public long getActBookId() {
        return actBookId;
    }

    public void setActBookId(long actBookId) {
        this.actBookId = actBookId;
    }

    public long getAcctingBookId() {
        return acctingBookId;
    }

    public void setAcctingBookId(long acctingBookId) {
        this.acctingBookId = acctingBookId;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getParamId() {
        return paramId;
    }

    public void setParamId(String paramId) {
        this.paramId = paramId;
    }

    public List<String> getGcFields() {
        return gcFields;
    }

    public void setGcFields(List<String> gcFields) {
        this.gcFields = gcFields;
    }
}
