// Stand-in for the host platform's fuzzy search settings: the combo list columns and the searched fields.
package kd.bos.entity.param;

import java.util.ArrayList;
import java.util.List;

public class FuzzySearch {

    private final List<ShowColumn> comboListFields = new ArrayList<>();
    private final List<String> searchFields = new ArrayList<>();
    private int pageSize;
    private boolean defaultSort;
    private boolean f7FullName;
    private String sortOrder;

    public List<ShowColumn> getComboListFields() {
        return comboListFields;
    }

    public List<String> getSearchFields() {
        return searchFields;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public boolean isDefaultSort() {
        return defaultSort;
    }

    public void setDefaultSort(boolean defaultSort) {
        this.defaultSort = defaultSort;
    }

    public boolean isF7FullName() {
        return f7FullName;
    }

    public void setF7FullName(boolean f7FullName) {
        this.f7FullName = f7FullName;
    }

    public String getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(String sortOrder) {
        this.sortOrder = sortOrder;
    }
}
