// Stand-in for the host platform's save service: writes each data object's row and entry rows through the ORM stand-in.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.ORM;

public class SaveServiceHelper {

    /** The save operation of an entity: the objects are saved, their primary keys reported. */
    public static OperationResult saveOperate(String entityName, DynamicObject[] dataEntities, OperateOption option) {
        ORM.save(dataEntities);
        OperationResult result = new OperationResult();
        for (DynamicObject dataEntity : dataEntities) {
            result.getSuccessPkIds().add(dataEntity.getPkValue());
        }
        return result;
    }

    /** Inserts or updates the objects (an empty primary key gets a new id) and hands them back. */
    public static Object[] save(DynamicObject[] dataEntities) {
        ORM.save(dataEntities);
        return dataEntities;
    }
}
