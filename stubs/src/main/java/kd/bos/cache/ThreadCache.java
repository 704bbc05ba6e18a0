// Stand-in for the host platform's per-request cache: a map per thread; the host runner calls clear() at the end of a request.
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public class ThreadCache {
    private static final ThreadLocal<Map<String, Object>> VALUES = ThreadLocal.withInitial(HashMap::new);

    public static Object get(String key) {
        return VALUES.get().get(key);
    }

    public static Object get(String key, Supplier<Object> loader) {
        Map<String, Object> values = VALUES.get();
        if (!values.containsKey(key)) {
            values.put(key, loader.get());
        }
        return values.get(key);
    }

    public static void put(String key, Object value) {
        VALUES.get().put(key, value);
    }

    public static void remove(String key) {
        VALUES.get().remove(key);
    }

    public static void clear() {
        VALUES.get().clear();
    }
}
