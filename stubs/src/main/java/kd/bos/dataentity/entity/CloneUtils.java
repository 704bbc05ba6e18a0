// Stand-in for the host platform's copier of data objects: a new object of the type with the same values,
// rows copied, referenced records shared.
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class CloneUtils {

    /**
     * Both flags are ignored; the platform's clearPrimaryKeyValue clears copied keys.
     */
    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
    }

    public Object clone(DynamicObjectType type, Object dataEntity) {
        DynamicObject source = (DynamicObject) dataEntity;
        DynamicObject copy = new DynamicObject(type);
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof DynamicCollectionProperty) {
                DynamicObjectCollection rows = (DynamicObjectCollection) copy.get(property);
                for (DynamicObject row : (DynamicObjectCollection) source.get(property)) {
                    rows.add((DynamicObject) clone(row.getDynamicObjectType(), row));
                }
            } else {
                copy.putValue(property, source.get(property));
            }
        }
        return copy;
    }
}
