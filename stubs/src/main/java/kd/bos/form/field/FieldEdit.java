// Stand-in for the host platform's edit control of a field.
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {

    private String entryKey;

    public String getFieldKey() {
        return getKey();
    }

    private boolean mustInput;

    /** Whether the user must fill the field in (a save checks it, as it checks the metadata's must-input fields). */
    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    /** The entry whose grid shows the field as a column. */
    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public String getEntryKey() {
        return entryKey;
    }

    /** Shows or hides the field (a grid column when it belongs to an entry). */
    public void setVisible(String key, boolean visible) {
        getView().setVisible(visible, key);
    }
}
