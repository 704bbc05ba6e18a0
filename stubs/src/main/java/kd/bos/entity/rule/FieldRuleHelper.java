// Stand-in for the host platform's field rules: whether a field must be filled in.
package kd.bos.entity.rule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;

public class FieldRuleHelper {

    public static boolean isMustInput(MainEntityType type, DynamicObject dataEntity, String fieldKey) {
        IDataEntityProperty property = type.findProperty(fieldKey);
        return property instanceof FieldProp && ((FieldProp) property).isMustInput()
                || property instanceof BasedataProp && ((BasedataProp) property).isMustInput()
                || property instanceof MulBasedataProp && ((MulBasedataProp) property).isMustInput();
    }
}
