// Stand-in for the host platform's delete service: deletes rows of an entity (and their entry rows) through the ORM stand-in.
package kd.bos.servicehelper.operation;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    /** Deletes the rows matching the filters; returns how many. */
    public static int delete(String entityName, QFilter[] filters) {
        return ORM.delete(EntityMetadataCache.getDataEntityType(entityName), filters);
    }

    /** Deletes the rows with those primary keys; returns how many. */
    public static int delete(MainEntityType type, Object[] pkIds) {
        return ORM.delete(type, pkIds);
    }
}
