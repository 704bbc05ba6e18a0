// Stand-in for the host platform's data object: one value per property of its dynamic type.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONAware;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.ValueConverter;

public class DynamicObject implements JSONAware {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private Object parent;
    private final DataEntityState dataEntityState = new DataEntityState();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public DataEntityState getDataEntityState() {
        return dataEntityState;
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null;
    }

    private IDataEntityProperty property(String name) {
        IDataEntityProperty property = type.getProperty(name);
        if (property == null) {
            throw new IllegalArgumentException("The property " + name + " does not exist in " + type.getName());
        }
        return property;
    }

    public Object get(String name) {
        return get(property(name));
    }

    public Object get(int index) {
        return get(type.getProperties().get(index));
    }

    public Object get(IDataEntityProperty property) {
        String key = property.getName();
        if (values.containsKey(key)) {
            return values.get(key);
        }
        return property instanceof DynamicProperty ? ((DynamicProperty) property).createDefault(this) : null;
    }

    public void set(String name, Object value) {
        set(property(name), value);
    }

    public void set(int index, Object value) {
        set(type.getProperties().get(index), value);
    }

    public void set(IDataEntityProperty property, Object value) {
        property.setValue(this, value);
    }

    /** Stores a value as it is; the properties call this after their own handling. */
    public void putValue(IDataEntityProperty property, Object value) {
        values.put(property.getName(), value);
    }

    public Object getPkValue() {
        IDataEntityProperty pk = type.getPrimaryKey();
        return pk == null ? null : get(pk);
    }

    public String getString(String name) {
        return toText(get(name));
    }

    public String getString(int index) {
        return toText(get(index));
    }

    private static String toText(Object value) {
        return value == null ? null : value.toString();
    }

    public boolean getBoolean(String name) {
        return Boolean.TRUE.equals(ValueConverter.convert(get(name), Boolean.class));
    }

    public boolean getBoolean(int index) {
        return Boolean.TRUE.equals(ValueConverter.convert(get(index), Boolean.class));
    }

    public int getInt(String name) {
        Object value = ValueConverter.convert(get(name), Integer.class);
        return value == null ? 0 : (Integer) value;
    }

    public long getLong(String name) {
        Object value = ValueConverter.convert(get(name), Long.class);
        return value == null ? 0L : (Long) value;
    }

    public long getLong(int index) {
        Object value = ValueConverter.convert(get(index), Long.class);
        return value == null ? 0L : (Long) value;
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = ValueConverter.convert(get(name), BigDecimal.class);
        return value == null ? BigDecimal.ZERO : (BigDecimal) value;
    }

    public Date getDate(String name) {
        return (Date) ValueConverter.convert(get(name), Date.class);
    }

    public LocaleString getLocaleString(String name) {
        Object value = get(name);
        return value instanceof LocaleString ? (LocaleString) value : new LocaleString(value == null ? null : value.toString());
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    /** As JSON the object is the map of its values that are set (referenced objects and rows nested). */
    @Override
    public String toJSONString() {
        return JSON.toJSONString(toMap());
    }

    private Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        for (IDataEntityProperty property : type.getProperties()) {
            Object value = values.get(property.getName());
            if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).toMap();
            } else if (value instanceof DynamicObjectCollection) {
                List<Object> rows = new ArrayList<>();
                ((DynamicObjectCollection) value).forEach(row -> rows.add(row.toMap()));
                value = rows;
            }
            if (value != null) {
                map.put(property.getName(), value);
            }
        }
        return map;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
