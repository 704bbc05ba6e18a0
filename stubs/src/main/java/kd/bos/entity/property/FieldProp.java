// Stand-in for the host platform's scalar field property: default value, formula default, group control flag.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class FieldProp extends DynamicSimpleProperty implements IFieldHandle {

    private FieldDefValue defValue2;
    private boolean groupControl;
    private boolean mustInput;

    public FieldProp(String name, Class<?> propertyType, Object defaultValue) {
        super(name, propertyType, defaultValue);
    }

    public Object getDefValue() {
        return getDefaultValue();
    }

    @Override
    public FieldDefValue getDefValue2() {
        return defValue2;
    }

    public void setDefValue2(FieldDefValue defValue2) {
        this.defValue2 = defValue2;
    }

    public boolean isGroupControl() {
        return groupControl;
    }

    public void setGroupControl(boolean groupControl) {
        this.groupControl = groupControl;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }
}
