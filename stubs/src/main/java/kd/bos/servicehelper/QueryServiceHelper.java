// Stand-in for the host platform's query service: rows of an entity's fields by filters, through the ORM stand-in.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return ORM.create().query(entityName, selectFields, filters);
    }

    /** The first row, or null when none matches. */
    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        return ORM.create().queryOne(entityName, selectFields, filters);
    }
}
