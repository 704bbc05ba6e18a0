// Stand-in for the host platform's multi-select basedata field property: rows holding "fbasedataid" and "fbasedataid_id".
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataProp extends DynamicCollectionProperty {

    private boolean groupControl;
    private boolean mustInput;
    private String baseEntityId;

    public MulBasedataProp(String name, DynamicObjectType itemType, String baseEntityId) {
        super(name, itemType);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public IDataEntityProperty getRefBaseProp() {
        return getDynamicCollectionItemPropertyType().getProperty("fbasedataid");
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
}
