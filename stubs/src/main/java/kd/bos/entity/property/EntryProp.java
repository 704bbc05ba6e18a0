// Stand-in for the host platform's entry (table of rows) property of an entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntryProp extends DynamicCollectionProperty {

    /** The type of the entry's rows, as the host also exposes it in this field. */
    public DynamicObjectType _collectionItemPropertyType;

    public EntryProp(String name, DynamicObjectType itemType) {
        super(name, itemType);
        _collectionItemPropertyType = itemType;
    }
}
