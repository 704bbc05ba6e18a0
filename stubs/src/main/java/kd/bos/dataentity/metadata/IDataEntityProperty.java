// Stand-in for the host platform's entity property contract.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {

    String getName();

    LocaleString getDisplayName();

    Class<?> getPropertyType();

    /** The table column of the property, or null. */
    String getAlias();

    /** The type the property belongs to. */
    IDataEntityType getParent();

    Object getValue(DynamicObject dataEntity);

    Object getValueFast(DynamicObject dataEntity);

    void setValue(DynamicObject dataEntity, Object value);
}
