// Stand-in for the host platform's icon field property: the path of an image.
package kd.bos.entity.property;

public class IconProp extends FieldProp {

    public IconProp(String name, Object defaultValue) {
        super(name, String.class, defaultValue);
    }
}
