// Stand-in for the host platform's simple (scalar) property.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;

public class DynamicSimpleProperty extends DynamicProperty {

    private boolean primaryKey;

    public DynamicSimpleProperty() {
    }

    public DynamicSimpleProperty(String name, Class<?> propertyType, Object defaultValue) {
        super(name, propertyType, defaultValue);
    }

    public boolean isPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(boolean primaryKey) {
        this.primaryKey = primaryKey;
    }

    @Override
    public void setValue(DynamicObject dataEntity, Object value) {
        dataEntity.putValue(this, ValueConverter.convert(value, getPropertyType()));
    }
}
