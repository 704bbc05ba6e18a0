// Stand-in for the host platform's main entity type: a form's data type with its fields and entries.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;

public class MainEntityType extends DynamicObjectType {

    private String appId;
    private String mainOrg;

    public MainEntityType(String name) {
        super(name);
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /** The field holding the main org of the entity's data, or null. */
    public String getMainOrg() {
        return mainOrg;
    }

    public void setMainOrg(String mainOrg) {
        this.mainOrg = mainOrg;
    }

    /** Every field of the entity and of its entries, by name. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        collectFields(this, fields);
        return fields;
    }

    private static void collectFields(DynamicObjectType type, Map<String, IDataEntityProperty> fields) {
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof FieldProp || property instanceof BasedataProp || property instanceof MulBasedataProp) {
                fields.put(property.getName(), property);
            } else if (property instanceof EntryProp) {
                collectFields(((DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType(), fields);
            }
        }
    }

    /** A property of the entity or of one of its entries (at any depth). */
    public IDataEntityProperty findProperty(String name) {
        return find(this, name);
    }

    private static IDataEntityProperty find(DynamicObjectType type, String name) {
        IDataEntityProperty property = type.getProperty(name);
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp && property == null) {
                property = find(((EntryProp) p).getDynamicCollectionItemPropertyType(), name);
            }
        }
        return property;
    }
}
