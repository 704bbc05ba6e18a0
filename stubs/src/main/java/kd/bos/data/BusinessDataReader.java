// Stand-in for the host platform's business data reader: loads whole data objects of a type by primary key.
package kd.bos.data;

import java.util.Arrays;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BusinessDataReader {

    public static Map<Object, DynamicObject> loadFromCache(Object[] ids, DynamicObjectType type) {
        return ORM.load(type, new QFilter[]{new QFilter(type.getPrimaryKey().getName(), "in", Arrays.asList(ids))});
    }

    /** Objects of an entity, with only the named fields, by filters. */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return BusinessDataServiceHelper.loadFromCache(entityName, selectProperties, filters);
    }

    public static DynamicObject loadSingle(Object id, DynamicObjectType type) {
        DynamicObject obj = loadFromCache(new Object[]{id}, type).get(id);
        if (obj == null) {
            throw new IllegalStateException("No data of " + type.getName() + " with the id " + id);
        }
        return obj;
    }

    /**
     * loadReferenceData is ignored; the platform loads referenced data when true.
     */
    public static DynamicObject[] load(Object[] ids, DynamicObjectType type, Boolean loadReferenceData) {
        return loadFromCache(ids, type).values().toArray(new DynamicObject[0]);
    }
}
