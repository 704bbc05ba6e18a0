// Stand-in for the host platform's business data service: loads data objects of an entity (only the named fields) by filters.
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return ORM.load(EntityMetadataCache.getSubDataEntityType(entityName, Arrays.asList(selectProperties.split("\\s*,\\s*"))), filters);
    }
}
