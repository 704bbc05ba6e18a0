// Stand-in for the host platform's design metadata of a field: its key, table column, group control flag and features.
package kd.bos.metadata.entity.commonfield;

import kd.bos.metadata.entity.EntityItem;

public class Field<T> extends EntityItem<T> {

    private String fieldName;
    private boolean groupControl;
    private final FieldFeatures features = new FieldFeatures();

    /** Whether the field is one the design marks for group control. */
    public boolean isGroupControl() {
        return groupControl;
    }

    public void setGroupControl(boolean groupControl) {
        this.groupControl = groupControl;
    }

    /** The table column of the field. */
    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public FieldFeatures getFeatures() {
        return features;
    }

    /** What a field allows. */
    public static class FieldFeatures {

        private boolean importable = true;

        public boolean isImportable() {
            return importable;
        }

        public void setImportable(boolean importable) {
            this.importable = importable;
        }
    }
}
