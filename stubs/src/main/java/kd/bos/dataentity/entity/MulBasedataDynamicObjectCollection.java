// Stand-in for the host platform's rows of a multi-basedata field.
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {

    public MulBasedataDynamicObjectCollection(DynamicObjectType itemType, DynamicObject parent) {
        super(itemType, parent);
    }
}
