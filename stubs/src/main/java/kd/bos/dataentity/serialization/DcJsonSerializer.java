// Stand-in for the host platform's data object JSON serializer: {"_Type_": entity, property: value, ...}.
package kd.bos.dataentity.serialization;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.exception.SerializationException;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.ValueConverter;

public class DcJsonSerializer {

    public static final String TYPE_KEY = "_Type_";

    private final DcBinder binder;
    private boolean serializeComplexProperty = true;

    public DcJsonSerializer(DcBinder binder) {
        this.binder = binder;
    }

    public void setSerializeComplexProperty(boolean serializeComplexProperty) {
        this.serializeComplexProperty = serializeComplexProperty;
    }

    public String serializeToString(Object dataEntity, Object option) {
        return JSON.toJSONString(toMap((DynamicObject) dataEntity));
    }

    private Map<String, Object> toMap(DynamicObject dataEntity) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put(TYPE_KEY, dataEntity.getDataEntityType().getName());
        for (IDataEntityProperty property : dataEntity.getDataEntityType().getProperties()) {
            if (property instanceof DynamicProperty && ((DynamicProperty) property).isDbIgnore() && binder.isOnlyDbProperty()) {
                continue;
            }
            Object value = dataEntity.get(property);
            if (property instanceof DynamicComplexProperty) {
                if (serializeComplexProperty && value != null) {
                    map.put(property.getName(), toMap((DynamicObject) value));
                }
            } else if (property instanceof DynamicCollectionProperty) {
                DynamicObjectCollection rows = (DynamicObjectCollection) value;
                if (!rows.isEmpty() || binder.isSerializeDefaultValue()) {
                    map.put(property.getName(), rows.stream().map(this::toMap).toArray());
                }
            } else if (binder.isSerializeDefaultValue() || !isDefault(property, value)) {
                map.put(property.getName(), value instanceof Date
                        ? new SimpleDateFormat(ValueConverter.DATE_FORMAT).format((Date) value) : value);
            }
        }
        return map;
    }

    private static boolean isDefault(IDataEntityProperty property, Object value) {
        Object defaultValue = property instanceof DynamicProperty ? ((DynamicProperty) property).getDefaultValue() : null;
        if (value instanceof BigDecimal && defaultValue != null) {
            return ((BigDecimal) value).compareTo(new BigDecimal(defaultValue.toString())) == 0;
        }
        return Objects.equals(value, defaultValue);
    }

    public Object deserializeFromString(String json, Object dataEntity) {
        JSONObject map = JSON.parseObject(json);
        DynamicObject target = (DynamicObject) dataEntity;
        if (target == null) {
            IDataEntityType type = binder.tryBindToType(map.getString(TYPE_KEY), new HashMap<>());
            if (type == null) {
                binder.ThrowException(new SerializationException(DcSerializationErrorCode.TYPENOTFOUND.getCode(),
                        "type not found: " + map.getString(TYPE_KEY)));
                return null;
            }
            target = new DynamicObject((DynamicObjectType) type);
        }
        fill(target, map);
        return target;
    }

    private void fill(DynamicObject target, Map<String, Object> map) {
        DynamicObjectType type = target.getDataEntityType();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            if (TYPE_KEY.equals(entry.getKey())) {
                continue;
            }
            IDataEntityProperty property = type.getProperty(entry.getKey());
            if (property == null) {
                binder.ThrowException(new SerializationException(DcSerializationErrorCode.ITEMNOEXIST.getCode(),
                        "The item " + entry.getKey() + " does not exist in " + type.getName()));
                continue;
            }
            Object value = entry.getValue();
            if (property instanceof DynamicComplexProperty) {
                if (value instanceof Map) {
                    DynamicObjectType refType = ((DynamicComplexProperty) property).getDynamicComplexPropertyType();
                    DynamicObject ref = new DynamicObject(refType);
                    fill(ref, (Map<String, Object>) value);
                    target.set(property, ref);
                }
            } else if (property instanceof DynamicCollectionProperty) {
                DynamicObjectCollection rows = (DynamicObjectCollection) target.get(property);
                rows.clear();
                if (value instanceof List) {
                    for (Object item : (List<?>) value) {
                        DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
                        fill(row, (Map<String, Object>) item);
                        rows.add(row);
                    }
                }
            } else {
                target.set(property, value);
            }
        }
    }
}
