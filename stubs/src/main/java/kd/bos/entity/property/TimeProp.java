// Stand-in for the host platform's time field property (seconds of the day).
package kd.bos.entity.property;

public class TimeProp extends FieldProp {

    public TimeProp(String name, Object defaultValue) {
        super(name, Integer.class, defaultValue);
    }
}
