// Stand-in helper of the host platform: converts a stored or JSON value to a property's value class.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class ValueConverter {

    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private ValueConverter() {
    }

    public static Object convert(Object value, Class<?> type) {
        if (value == null || type == null || type == Object.class || type.isInstance(value) && !(value instanceof Timestamp)) {
            return value;
        }
        String text = value.toString().trim();
        if (type == String.class) {
            return value instanceof Date ? new SimpleDateFormat(DATE_FORMAT).format((Date) value) : value.toString();
        }
        if (type == Boolean.class || type == boolean.class) {
            return value instanceof Number ? ((Number) value).intValue() != 0 : "1".equals(text) || "true".equalsIgnoreCase(text);
        }
        if (type == Date.class) {
            if (value instanceof Date) {
                return new Date(((Date) value).getTime());
            }
            if (value instanceof Number) {
                return new Date(((Number) value).longValue());
            }
            if (text.isEmpty()) {
                return null;
            }
            try {
                return new SimpleDateFormat(text.length() > 10 ? DATE_FORMAT : "yyyy-MM-dd").parse(text);
            } catch (ParseException e) {
                throw new IllegalArgumentException("not a date: " + text, e);
            }
        }
        if (text.isEmpty()) {
            return null;
        }
        if (value instanceof Boolean) {
            text = (Boolean) value ? "1" : "0";
        }
        if (type == Long.class || type == long.class) {
            return new BigDecimal(text).longValue();
        }
        if (type == Integer.class || type == int.class) {
            return new BigDecimal(text).intValue();
        }
        if (type == BigDecimal.class) {
            return new BigDecimal(text);
        }
        return value;
    }
}
