// Stand-in for the host platform's field handle: a field with a formula or variable default.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterField;

public interface IFieldHandle {

    FieldDefValue getDefValue2();

    /** The filter fields a filter grid offers for this field: the field itself. */
    default List<FilterField> createFilterFields(MainEntityType mainType) {
        List<FilterField> fields = new ArrayList<>();
        fields.add(new FilterField((IDataEntityProperty) this));
        return fields;
    }
}
