// Stand-in for the host platform's reference property: holds a referenced object, its id kept in a twin "<name>_id" property.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicComplexProperty extends DynamicProperty {

    private DynamicObjectType complexType;
    private IDataEntityProperty refIdProp;

    public DynamicComplexProperty() {
    }

    public DynamicComplexProperty(String name, DynamicObjectType complexType) {
        super(name, DynamicObject.class, null);
        this.complexType = complexType;
    }

    public DynamicObjectType getDynamicComplexPropertyType() {
        return complexType;
    }

    public void setComplexType(DynamicObjectType complexType) {
        this.complexType = complexType;
    }

    public DynamicObjectType getComplexType(DynamicObject dataEntity) {
        return complexType;
    }

    public IDataEntityProperty getRefIdProp() {
        return refIdProp;
    }

    public void setRefIdProp(IDataEntityProperty refIdProp) {
        this.refIdProp = refIdProp;
    }

    /** A referenced object sets the id too; any other value is taken as the id, the object to be loaded later. */
    @Override
    public void setValue(DynamicObject dataEntity, Object value) {
        if (value instanceof DynamicObject) {
            dataEntity.putValue(this, value);
            if (refIdProp != null) {
                refIdProp.setValue(dataEntity, ((DynamicObject) value).getPkValue());
            }
        } else {
            dataEntity.putValue(this, null);
            if (refIdProp != null) {
                refIdProp.setValue(dataEntity, value);
            }
        }
    }
}
