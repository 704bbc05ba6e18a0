// Stand-in for the host platform's string helpers: blank/empty checks and null-safe equality.
package kd.bos.dataentity.utils;

import java.util.Locale;
import java.util.Objects;

public class StringUtils {
    public static boolean isBlank(Object value) {
        return value == null || value.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(Object value) {
        return !isBlank(value);
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    public static boolean equals(String a, String b) {
        return Objects.equals(a, b);
    }

    public static String upperCase(String value) {
        return value == null ? null : value.toUpperCase(Locale.ROOT);
    }
}
