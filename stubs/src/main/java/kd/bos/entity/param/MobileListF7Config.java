// Stand-in for the host platform's mobile F7 list settings of a bill parameter.
package kd.bos.entity.param;

public class MobileListF7Config {

    private boolean enabled;
    private String primaryField;
    private String secondField;
    private String iconField;
    private boolean showModal;
    private int pageRow;
    private boolean enabledTree;
    private boolean showSearch;

    public MobileListF7Config(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getPrimaryField() {
        return primaryField;
    }

    public void setPrimaryField(String primaryField) {
        this.primaryField = primaryField;
    }

    public String getSecondField() {
        return secondField;
    }

    public void setSecondField(String secondField) {
        this.secondField = secondField;
    }

    public String getIconField() {
        return iconField;
    }

    public void setIconField(String iconField) {
        this.iconField = iconField;
    }

    public boolean isShowModal() {
        return showModal;
    }

    public void setShowModal(boolean showModal) {
        this.showModal = showModal;
    }

    public int getPageRow() {
        return pageRow;
    }

    public void setPageRow(int pageRow) {
        this.pageRow = pageRow;
    }

    public boolean isEnabledTree() {
        return enabledTree;
    }

    public void setEnabledTree(boolean enabledTree) {
        this.enabledTree = enabledTree;
    }

    public boolean isShowSearch() {
        return showSearch;
    }

    public void setShowSearch(boolean showSearch) {
        this.showSearch = showSearch;
    }
}
