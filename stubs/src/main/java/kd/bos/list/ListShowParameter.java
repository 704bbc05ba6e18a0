// Stand-in for the host platform's show parameter of a list: the bill form listed, its filter, and single or multi select.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {

    private String billFormId;
    private ListFilterParameter listFilterParameter = new ListFilterParameter();
    private boolean multiSelect;
    private boolean lookUp;
    private String f7FieldKey;
    private String f7FilterGridKey;
    private int f7RowIndex;

    public ListShowParameter() {
        setFormId("bos_list");
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    /** The field of the opener whose F7 this list is; a pick sets it. */
    public String getF7FieldKey() {
        return f7FieldKey;
    }

    public void setF7Field(String fieldKey, int rowIndex) {
        this.f7FieldKey = fieldKey;
        this.f7RowIndex = rowIndex;
    }

    public int getF7RowIndex() {
        return f7RowIndex;
    }

    /** The filter grid of the opener whose field's F7 this list is; a pick adds a condition row for the field. */
    public String getF7FilterGridKey() {
        return f7FilterGridKey;
    }

    public void setF7FilterGridKey(String f7FilterGridKey) {
        this.f7FilterGridKey = f7FilterGridKey;
    }

    public boolean isLookUp() {
        return lookUp;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }
}
