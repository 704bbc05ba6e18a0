/*
 * Resolves element names during dc deserialization to the one dynamic object type given at
 * construction, and silently ignores the error raised for fields or entities missing from that
 * type, while every other serialization error still goes through the base class.
 */
package kd.bos.param;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.exception.SerializationException;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.DcBinder;
import kd.bos.dataentity.serialization.DcSerializationErrorCode;

/**
 * 从dc实体找到现有的实体
 */
public class ParamDcBinder extends DcBinder {

    private Map<String, IDataEntityType> _dts = new HashMap<>();

    public ParamDcBinder(DynamicObjectType dt) {
        _dts.put(dt.getName(), dt);
    }

    public IDataEntityType tryBindToType(String elementName, Map<String, String> attributes) {
        // Any element name other than that type's own name yields null.
        return _dts.get(elementName);
    }

    @Override
    public void ThrowException(SerializationException se) {
        // 出现了定义中不存在的 字段或实体时处理
        if (DcSerializationErrorCode.ITEMNOEXIST.getCode().equals(se.getCode())) {
            // do nothing
        } else {
            super.ThrowException(se);
        }
    }
}
