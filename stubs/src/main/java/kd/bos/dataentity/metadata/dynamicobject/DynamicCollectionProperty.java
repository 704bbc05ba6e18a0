// Stand-in for the host platform's collection property (entry rows, multi-select values).
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class DynamicCollectionProperty extends DynamicProperty {

    private DynamicObjectType itemType;

    public DynamicCollectionProperty() {
    }

    public DynamicCollectionProperty(String name, DynamicObjectType itemType) {
        super(name, DynamicObjectCollection.class, null);
        this.itemType = itemType;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }

    public void setItemType(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    @Override
    public Object createDefault(DynamicObject dataEntity) {
        DynamicObjectCollection rows = new DynamicObjectCollection(itemType, dataEntity);
        dataEntity.putValue(this, rows);
        return rows;
    }

    @Override
    public void setValue(DynamicObject dataEntity, Object value) {
        DynamicObjectCollection rows = (DynamicObjectCollection) dataEntity.get(this);
        if (value != rows) {
            rows.clear();
            if (value instanceof Collection) {
                for (Object row : (Collection<?>) value) {
                    rows.add((DynamicObject) row);
                }
            }
        }
    }
}
