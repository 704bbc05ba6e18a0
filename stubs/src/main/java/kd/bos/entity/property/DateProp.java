// Stand-in for the host platform's date field property.
package kd.bos.entity.property;

import java.util.Date;

public class DateProp extends FieldProp {

    public DateProp(String name, Object defaultValue) {
        super(name, Date.class, defaultValue);
    }
}
