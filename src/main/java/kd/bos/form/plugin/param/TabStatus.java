/*
 * Holds the console's tab state: which of the system or application tabs is current, which of the
 * base or custom tabs is current, and the page ids opened for system, application and custom
 * parameters. Both current-tab fields start at index 0 of their constant arrays. The change
 * methods only ever store entries of those arrays, while the setters accept any string.
 */
package kd.bos.form.plugin.param;

import java.io.Serializable;

class TabStatus implements Serializable {

    /**
     * Index 0 is the system tab key and index 1 the application tab key; SysParamConsolePlugin
     * compares selected tab keys against index 0.
     */
    final static String[] SYS_APP_TAB = {"tabpagesys", "tabpageapp"};
    /**
     * Index 0 is the base-parameter tab key and index 1 the custom-parameter tab key.
     */
    final static String[] APP_CUSTOM_TAB = {"baseparamtab", "customparamtab"};
    /**
     * 当前Tab标签的主键
     */
    private String currSysOrAppTab
        // 系统参数 和 应用参数 选择
            = SYS_APP_TAB[0];
    /**
     * 当前Tab标签的主键
     */
    private String currAppOrCustomTab
        // 基础参数 和 自定义参数 选择
            = APP_CUSTOM_TAB[0];
    /**
     * 系统参数 pageId
     */
    private String sysParamPageId = "";
    /**
     * 应用参数Tab分组 打开对应的pageId
     */
    private String appParamPageId = "";
    /**
     * 自定义参数Tab页 打开对应的pageId
     */
    private String customPageId = "";

    public TabStatus() {}

    /**
     * Each change method sets one current-tab field to a fixed array entry; for example
     * changeToCustomTob stores "customparamtab".
     */
    public void changeSysTob() {
        this.currSysOrAppTab = SYS_APP_TAB[0];
    }

    public void changeToAppTob() {
        this.currSysOrAppTab = SYS_APP_TAB[1];
    }

    public void changeToBaseTob() {
        this.currAppOrCustomTab = APP_CUSTOM_TAB[0];
    }

    public void changeToCustomTob() {
        this.currAppOrCustomTab = APP_CUSTOM_TAB[1];
    }

    public String getCurrSysOrAppTab() {
        return currSysOrAppTab;
    }

    public void setCurrSysOrAppTab(String currSysOrAppTab) {
        this.currSysOrAppTab = currSysOrAppTab;
    }

    public String getCurrAppOrCustomTab() {
        return currAppOrCustomTab;
    }

    public void setCurrAppOrCustomTab(String currAppOrCustomTab) {
        this.currAppOrCustomTab = currAppOrCustomTab;
    }

    public String getSysParamPageId() {
        return sysParamPageId;
    }

    public void setSysParamPageId(String sysParamPageId) {
        this.sysParamPageId = sysParamPageId;
    }

    public String getAppParamPageId() {
        return appParamPageId;
    }

    public void setAppParamPageId(String appParamPageId) {
        this.appParamPageId = appParamPageId;
    }

    public String getCustomPageId() {
        return customPageId;
    }

    public void setCustomPageId(String customPageId) {
        this.customPageId = customPageId;
    }
}
