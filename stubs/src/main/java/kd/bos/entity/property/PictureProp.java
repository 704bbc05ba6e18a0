// Stand-in for the host platform's picture field property: the path of an image.
package kd.bos.entity.property;

public class PictureProp extends FieldProp {

    public PictureProp(String name, Object defaultValue) {
        super(name, String.class, defaultValue);
    }
}
