/*
 * Loads stored parameter rows for a set of organizations and works out what each org shows for a
 * field under group control. getParamDynamicObjects queries the rows. getOrgParamValueMap turns
 * them into per-org value maps, and getParamGroupControlConfig turns them into per-org lock and
 * selection configs. getParentLockMap keeps each ancestor's true lock flags, and getShowValue
 * combines the results: an unlocked field shows the org's own value, or an ancestor's when the org
 * has none, while a locked field falls back to the controlling ancestor's value.
 */
package kd.bos.form.plugin.param.groupcontrol;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.data.ParameterHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;

public class GroupControlUtil {

    /**
     * Builds orgId -> parameter values from the formatted rows. An empty input or an empty
     * formatting result gives an empty map, and an entry whose "data" is not a Map maps to an
     * empty value map. When two entries carry the same orgId, the later one replaces the earlier.
     */
    public static Map<Long, Map<String, Object>> getOrgParamValueMap(AppParam appParam, DynamicObjectCollection paramDynamicObjects) {
        Map<Long, Map<String, Object>> res = new HashMap<>(16);
        if (CollectionUtils.isEmpty(paramDynamicObjects)) {
            return res;
        }
        List<Map<String, Object>> orgParams = ParameterHelper.getOrgsFormatParams(paramDynamicObjects, appParam.getFormId());
        if (CollectionUtils.isEmpty(orgParams)) {
            return res;
        }
        for (Map<String, Object> map : orgParams) {
            Map<String, Object> dataMap = new HashMap<>(16);
            Object data = map.get("data");
            if (data instanceof Map) {
                dataMap = (Map<String, Object>) data;
            }
            // The orgId is read through its string form, so any number or text type parses; a
            // missing orgId becomes "null" and fails to parse.
            Long orgId = Long.valueOf(String.valueOf(map.get("orgId")));
            res.put(orgId, dataMap);
        }
        return res;
    }

    /**
     * Returns the text to display for fieldKey in the current org, or "" when nothing applies.
     * parentOrgIds fixes the order in which ancestors are searched, and every key of parentLockMap
     * must appear in it.
     */
    public static String getShowValue(String fieldKey, Map<String, Object> currOrgValueMap,
                                      Map<Long, Map<String, Object>> orgParamValueMap,
                                      List<Long> parentOrgIds,
                                      Map<Long, Set<String>> parentLockMap) {

        Set<String> parentLockSet = getParentLockSet(parentLockMap);

        boolean isLockField = parentLockSet.contains(fieldKey);
        if (!isLockField) {
            // Any own value map, even one that lacks this field, stops the fallback to ancestors;
            // a missing field then shows as "".
            if (!currOrgValueMap.isEmpty()) {
                Object v = currOrgValueMap.get(fieldKey);
                if (v == null) {
                    return "";
                }
                return String.valueOf(v);
            }
            // Only the first ancestor in list order that has stored values is consulted; if it
            // lacks the field, the result is "" without looking further.
            for (Long parentOrgId : parentOrgIds) {
                if (!orgParamValueMap.containsKey(parentOrgId)) {
                    continue;
                }
                Map<String, Object> parentValueMap = orgParamValueMap.get(parentOrgId);
                Object v = parentValueMap.get(fieldKey);
                if (v == null) {
                    return "";
                }
                return String.valueOf(v);
            }
            return "";
        }
        // For a locked field the org's own value wins only when it is not blank; otherwise the
        // controlling ancestor's value is used.
        if (currOrgValueMap.containsKey(fieldKey)) {
            Object v = currOrgValueMap.get(fieldKey);
            if (StringUtils.isNotBlank(v)) {
                return String.valueOf(v);
            }
            return getControlOrgFieldValue(fieldKey, orgParamValueMap, parentOrgIds, parentLockMap);
        } else {
            return getControlOrgFieldValue(fieldKey, orgParamValueMap, parentOrgIds, parentLockMap);
        }
    }

    /**
     * 取管控该字段的上级组织的参数值
     */
    private static String getControlOrgFieldValue(String fieldKey,
                                                  Map<Long, Map<String, Object>> orgParamValueMap,
                                                  List<Long> parentOrgIds,
                                                  Map<Long, Set<String>> parentLockMap) {

        // Collects every ancestor whose lock set includes fieldKey. getShowValue calls this only
        // after finding the field in the union of all lock sets, so the list is not empty when
        // get(0) runs.
        List<Long> orgIdList = new ArrayList<>(10);
        for (Map.Entry<Long, Set<String>> entry : parentLockMap.entrySet()) {
            Set<String> value = entry.getValue();
            if (value.contains(fieldKey)) {
                orgIdList.add(entry.getKey());
            }
        }
        Map<Long, Integer> orgIndexMap = new HashMap<>(16);
        for (int index = 0; index < parentOrgIds.size(); index++) {
            orgIndexMap.put(parentOrgIds.get(index), index);
        }
        // Sorts by descending position in parentOrgIds, so the first element is the locking
        // ancestor placed last in the list. Example: parentOrgIds [10, 20, 30] with 10 and 20
        // locking gives [20, 10] and start 1, and the loop then checks 20 and then 30.
        orgIdList.sort((o1, o2) -> orgIndexMap.get(o2) - orgIndexMap.get(o1));
        Long lockOrgId = orgIdList.get(0);
        Integer start = orgIndexMap.get(lockOrgId);
        // From the locking ancestor onward, the first org with stored values decides; a missing
        // field there yields "" instead of continuing.
        for (int i = start; i < parentOrgIds.size(); i++) {
            Long parentOrgId = parentOrgIds.get(i);
            if (orgParamValueMap.containsKey(parentOrgId)) {
                Map<String, Object> parentValueMap = orgParamValueMap.get(parentOrgId);
                Object fieldValue = parentValueMap.get(fieldKey);
                return fieldValue == null ? "" : String.valueOf(fieldValue);
            }
        }
        return "";
    }

    /**
     * 查询参数数据
     */
    public static DynamicObjectCollection getParamDynamicObjects(AppParam appParam) {
        // Narrows rows by parameter id, view type, both book ids and the requested orgs; the
        // result is what getOrgParamValueMap and getParamGroupControlConfig consume.
        QFilter[] qFilters = new QFilter[5];
        qFilters[0] = new QFilter("FPARAMID", "=", appParam.getParamId());
        qFilters[1] = new QFilter("FVIEWTYPEID", "=", appParam.getViewType());
        qFilters[2] = new QFilter("FACCTBOOKID", "=", appParam.getActBookId());
        qFilters[3] = new QFilter("FACCTINGBOOKID", "=", appParam.getAcctingBookId());
        qFilters[4] = new QFilter("FORGID", "in", appParam.getOrgIds());
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bos_svc_sysparameter", "forgid,fdata,fparamconfig,flockfields", qFilters);
        return dynamicObjects;
    }

    /**
     * Returns a config for each requested org, keeping defaults when the org has no row or its
     * JSON columns are blank.
     */
    public static Map<Long, GroupControlConfig> getParamGroupControlConfig(AppParam appParam, DynamicObjectCollection paramDynamicObjects) {
        Map<Long, GroupControlConfig> res = new HashMap<>(16);
        // Seeding every requested org first lets res.get find an entry for each row, because
        // getParamDynamicObjects limits rows to these same orgIds.
        for (Long orgId : appParam.getOrgIds()) {
            res.put(orgId, new GroupControlConfig());
        }
        for (DynamicObject dynamicObject : paramDynamicObjects) {
            long orgId = dynamicObject.getLong("forgid");
            String selectParamConfigJson = dynamicObject.getString("fparamconfig");
            String lockFieldsMapJson = dynamicObject.getString("flockfields");
            GroupControlConfig groupControlConfig = res.get(orgId);
            if (StringUtils.isNotBlank(selectParamConfigJson)) {
                SelectParamConfig selectParamConfig = SerializationUtils.fromJsonString(selectParamConfigJson, SelectParamConfig.class);
                groupControlConfig.setSelectParamConfig(selectParamConfig);
            }
            if (StringUtils.isNotBlank(lockFieldsMapJson)) {
                Map<String, Boolean> lockMap = (Map<String, Boolean>) SerializationUtils.fromJsonString(lockFieldsMapJson, Map.class);
                // Lock flags are merged, so several rows for one org add up, while a later
                // non-blank selection config replaces the earlier one.
                groupControlConfig.getLockFieldMap().putAll(lockMap);
            }
        }

        return res;
    }

    /**
     * Union of all ancestors' locked field keys; an empty map gives an empty set.
     */
    public static Set<String> getParentLockSet(Map<Long, Set<String>> parentLockMap) {
        Set<String> parentLockSet = new HashSet<>(16);
        parentLockMap.values().forEach(parentLockSet::addAll);
        return parentLockSet;
    }

    /**
     * Maps each id in parentIds to the field keys its config flags true. An id with no config
     * still gets an empty set, so every parent has an entry.
     */
    public static Map<Long, Set<String>> getParentLockMap(Map<Long, GroupControlConfig> paramGroupControlConfig, List<Long> parentIds) {
        Map<Long, Set<String>> res = new HashMap<>(16);
        for (Long parentId : parentIds) {
            Set<String> parentLockSet = new HashSet<>(16);
            GroupControlConfig parentConfig = paramGroupControlConfig.get(parentId);
            if (parentConfig == null) {
                res.put(parentId, parentLockSet);
                continue;
            }

            Map<String, Boolean> lockFieldMap = parentConfig.getLockFieldMap();
            List<String> lockFields = lockFieldMap.entrySet().stream().filter(Map.Entry::getValue).map(Map.Entry::getKey).collect(Collectors.toList());

            parentLockSet.addAll(lockFields);
            res.put(parentId, parentLockSet);
        }
        return res;
    }
}
