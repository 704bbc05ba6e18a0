// Stand-in for the host platform's item class field property: a basedata field whose entity may be chosen per record.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class ItemClassProp extends BasedataProp {

    public ItemClassProp(String name, String baseEntityId) {
        super(name, baseEntityId);
    }

    public DynamicObjectType getComplexType() {
        return getDynamicComplexPropertyType();
    }
}
