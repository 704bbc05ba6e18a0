// Stand-in for the host platform's property of a dynamic entity type: name, value class, default value.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public abstract class DynamicProperty implements IDataEntityProperty {

    private String name;
    private Class<?> propertyType;
    private Object defaultValue;
    private LocaleString displayName;
    private boolean dbIgnore;
    private String alias;
    private DynamicObjectType parent;

    protected DynamicProperty() {
    }

    protected DynamicProperty(String name, Class<?> propertyType, Object defaultValue) {
        this.name = name;
        this.propertyType = propertyType;
        this.defaultValue = defaultValue;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public Class<?> getPropertyType() {
        return propertyType;
    }

    public void setPropertyType(Class<?> propertyType) {
        this.propertyType = propertyType;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    public boolean isDbIgnore() {
        return dbIgnore;
    }

    public void setDbIgnore(boolean dbIgnore) {
        this.dbIgnore = dbIgnore;
    }

    /** The table column of the property, or null when it has none. */
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public DynamicObjectType getParent() {
        return parent;
    }

    void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    @Override
    public Object getValue(DynamicObject dataEntity) {
        return dataEntity.get(this);
    }

    @Override
    public Object getValueFast(DynamicObject dataEntity) {
        return dataEntity.get(this);
    }

    @Override
    public void setValue(DynamicObject dataEntity, Object value) {
        dataEntity.putValue(this, value);
    }

    /** The value an entity shows before anything is set. */
    public Object createDefault(DynamicObject dataEntity) {
        return defaultValue;
    }

    @Override
    public String toString() {
        return name;
    }
}
