// Stand-in for the host platform's system parameter service: the custom key/value parameters of a group.
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.CustomParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SystemParamServiceHelper {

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
