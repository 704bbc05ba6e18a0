// Stand-in for the host platform's save service: writes each data object's row and entry rows through the ORM stand-in.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;

public class SaveServiceHelper {

    /** Inserts or updates the objects (an empty primary key gets a new id) and hands them back. */
    public static Object[] save(DynamicObject[] dataEntities) {
        ORM.save(dataEntities);
        return dataEntities;
    }
}
