// Stand-in for the host platform's check box field property.
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {

    public BooleanProp(String name, Object defaultValue) {
        super(name, Boolean.class, defaultValue);
    }
}
