// Stand-in for the host platform's system parameter service: a group's custom key/value parameters, a form's group-controlled fields.
package kd.bos.servicehelper.parameter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.param.CustomParam;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SystemParamServiceHelper {

    /** The keys of the form entity's fields (entry fields too) marked group-controlled. */
    public static List<String> getGroupControlFields(String formId) {
        List<String> fields = new ArrayList<>();
        for (Map.Entry<String, IDataEntityProperty> field : EntityMetadataCache.getDataEntityType(formId).getAllFields().entrySet()) {
            IDataEntityProperty property = field.getValue();
            if (property instanceof FieldProp && ((FieldProp) property).isGroupControl()
                    || property instanceof BasedataProp && ((BasedataProp) property).isGroupControl()
                    || property instanceof MulBasedataProp && ((MulBasedataProp) property).isGroupControl()) {
                fields.add(field.getKey());
            }
        }
        return fields;
    }

    public static Map<String, String> loadCustomParameterFromCache(CustomParam customParam) {
        QFilter filter = new QFilter("group.number", "=", customParam.getGroupNumber());
        if (!customParam.getSearchKeySet().isEmpty()) {
            filter.and(new QFilter("key", "in", customParam.getSearchKeySet()));
        }
        Map<String, String> values = new HashMap<>();
        for (DynamicObject row : BusinessDataServiceHelper.loadFromCache("bos_customparam", "id,key,value", new QFilter[]{filter}).values()) {
            values.put(row.getString("key"), row.getString("value"));
        }
        return values;
    }
}
