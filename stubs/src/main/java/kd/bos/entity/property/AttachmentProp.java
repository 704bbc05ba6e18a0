// Stand-in for the host platform's attachment field property: a multi-select of attachment records.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class AttachmentProp extends MulBasedataProp {

    public AttachmentProp(String name, DynamicObjectType itemType, String baseEntityId) {
        super(name, itemType, baseEntityId);
    }
}
