// Stand-in for the host platform's app metadata: the app's id, number and org function (view type).
package kd.bos.entity;

public class AppInfo {

    private final String id;
    private final String number;
    private final String orgFunc;

    public AppInfo(String id, String number, String orgFunc) {
        this.id = id;
        this.number = number;
        this.orgFunc = orgFunc;
    }

    public String getId() {
        return id;
    }

    /** The app's id, as getId(). */
    public String getAppId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getOrgFunc() {
        return orgFunc;
    }
}
