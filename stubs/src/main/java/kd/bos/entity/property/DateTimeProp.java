// Stand-in for the host platform's date-time field property.
package kd.bos.entity.property;

import java.util.Date;

public class DateTimeProp extends FieldProp {

    public DateTimeProp(String name, Object defaultValue) {
        super(name, Date.class, defaultValue);
    }
}
