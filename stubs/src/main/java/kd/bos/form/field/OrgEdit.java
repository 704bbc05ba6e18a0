// Stand-in for the host platform's edit of an org field: the view type of the orgs it offers.
package kd.bos.form.field;

public class OrgEdit extends BasedataEdit {

    private String orgFunc;

    public void setOrgFunc(String orgFunc) {
        this.orgFunc = orgFunc;
    }

    public String getOrgFunc() {
        return orgFunc;
    }

    public void setViewTypeCache(String viewType) {
        this.orgFunc = viewType;
    }
}
