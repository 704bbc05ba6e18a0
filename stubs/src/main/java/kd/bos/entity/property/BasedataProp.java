// Stand-in for the host platform's basedata field property: a reference to a record of another entity, its id in "<name>_id".
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

public class BasedataProp extends DynamicComplexProperty implements IFieldHandle {

    private String baseEntityId;
    private String defValue;
    private FieldDefValue defValue2;
    private boolean groupControl;
    private boolean mustInput;

    public BasedataProp(String name, String baseEntityId) {
        super(name, null);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    /** The referenced entity's type, read when first needed, as types may refer to each other. */
    @Override
    public DynamicObjectType getDynamicComplexPropertyType() {
        DynamicObjectType type = super.getDynamicComplexPropertyType();
        if (type == null && baseEntityId != null) {
            type = EntityMetadataCache.getDataEntityType(baseEntityId);
            setComplexType(type);
        }
        return type;
    }

    @Override
    public DynamicObjectType getComplexType(DynamicObject dataEntity) {
        return getDynamicComplexPropertyType();
    }

    public String getDefValue() {
        return defValue;
    }

    public void setDefValue(String defValue) {
        this.defValue = defValue;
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

    public ValueComparator getValueComparator() {
        return new ValueComparator();
    }

    /** Tells whether an id value stands for "no record". */
    public static class ValueComparator {

        public boolean compareValue(Object value) {
            if (value == null) {
                return true;
            }
            if (value instanceof Number) {
                return ((Number) value).longValue() == 0L;
            }
            return value.toString().trim().isEmpty();
        }
    }
}
