// Stand-in for the host platform's parameter merge rule: which org of a chain supplies each parameter item.
package kd.bos.entity.param;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;

public class ParamConvert {

    /** The names of the fields of a parameter form. */
    public static List<String> getParamItems(String formId) {
        List<String> items = new ArrayList<>();
        for (IDataEntityProperty property : EntityMetadataCache.getDataEntityType(formId).getAllFields().values()) {
            items.add(property.getName());
        }
        return items;
    }

    /** One row per item and org, from maps {orgId, data: DynamicObject, lockfields: JSON {item: true}}. */
    public static Map<ParamKey, ParamRow> getParamRows(List<Map<String, Object>> orgParams, List<String> paramItems) {
        Map<ParamKey, ParamRow> rows = new HashMap<>();
        for (Map<String, Object> orgParam : orgParams) {
            long orgId = Long.parseLong(String.valueOf(orgParam.get("orgId")));
            DynamicObject data = (DynamicObject) orgParam.get("data");
            Object lockJson = orgParam.get("lockfields");
            Map<?, ?> locks = lockJson == null || lockJson.toString().trim().isEmpty() ? new HashMap<>() : JSON.parseObject(lockJson.toString());
            for (String item : paramItems) {
                if (data != null && data.containsProperty(item)) {
                    boolean lock = Boolean.parseBoolean(String.valueOf(locks.get(item)));
                    rows.put(new ParamKey(item, orgId), new ParamRow(data.get(item), lock));
                }
            }
        }
        return rows;
    }

    /**
     * The value of an item for an org whose superiors are in the chain (nearest first; the org itself
     * may be listed too): the highest superior that locks the item supplies it; otherwise the org's
     * own row, else the nearest superior that has a row. Null when none has the item.
     */
    public static Tuple<String, Object> getParamValuePlus(Map<ParamKey, ParamRow> rows, long orgId, String item, List<Long> orgList) {
        for (int i = orgList.size() - 1; i >= 0; i--) {
            ParamRow row = rows.get(new ParamKey(item, orgList.get(i)));
            if (orgList.get(i) != orgId && row != null && row.isLock()) {
                return new Tuple<>(item, row.getValue());
            }
        }
        ParamRow own = rows.get(new ParamKey(item, orgId));
        if (own != null) {
            return new Tuple<>(item, own.getValue());
        }
        for (Long id : orgList) {
            ParamRow row = rows.get(new ParamKey(item, id));
            if (row != null) {
                return new Tuple<>(item, row.getValue());
            }
        }
        return null;
    }
}
