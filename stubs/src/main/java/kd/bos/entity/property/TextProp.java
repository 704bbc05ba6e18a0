// Stand-in for the host platform's text field property.
package kd.bos.entity.property;

public class TextProp extends FieldProp {

    public TextProp(String name, Object defaultValue) {
        super(name, String.class, defaultValue);
    }
}
