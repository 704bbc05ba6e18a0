// Stand-in for the host platform's business data service: loads data objects of an entity (whole or some fields) by filters, in order.
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        return ORM.load(EntityMetadataCache.getDataEntityType(entityName), filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadFromCache(entityName, selectProperties, filters, null);
    }

    /** The objects in the given order ("field [asc|desc], ..."), keyed by primary key. */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters, String orderBys) {
        return ORM.load(EntityMetadataCache.getSubDataEntityType(entityName, Arrays.asList(selectProperties.split("\\s*,\\s*"))),
                filters, orderBys);
    }

    /** The first whole object matching the filters, or null. */
    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return loadFromCache(entityName, filters).values().stream().findFirst().orElse(null);
    }

    /** The whole object with that primary key, or null. */
    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        String pkName = EntityMetadataCache.getDataEntityType(entityName).getPrimaryKey().getName();
        return ORM.create().queryOne(entityName, new QFilter[]{new QFilter(pkName, "=", pk)});
    }

    /** A new data object of the entity, its fields at their defaults. */
    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    /** The first object matching the filters, with only the named fields, or null. */
    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadFromCache(entityName, selectProperties, filters).values().stream().findFirst().orElse(null);
    }
}
