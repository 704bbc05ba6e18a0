// Stand-in for the host platform's field offered by a filter grid: its column description.
package kd.bos.entity.filter;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;

public class FilterField {

    private final IDataEntityProperty property;

    public FilterField(IDataEntityProperty property) {
        this.property = property;
    }

    /** The column of a filter grid: field name, caption and value class. */
    public Map<String, Object> createFilterColumn() {
        Map<String, Object> column = new LinkedHashMap<>();
        column.put("fieldName", property.getName());
        column.put("caption", property.getDisplayName() == null ? property.getName() : property.getDisplayName().getLocaleValue());
        column.put("type", property.getPropertyType() == null ? null : property.getPropertyType().getSimpleName());
        return column;
    }

    /** A field with no table column (a basedata field's column is that of its id) can't be filtered on. */
    public boolean isFieldPropAliasEmpty() {
        IDataEntityProperty stored = property instanceof DynamicComplexProperty ? ((DynamicComplexProperty) property).getRefIdProp() : property;
        return stored == null || stored.getAlias() == null || stored.getAlias().trim().isEmpty();
    }
}
