// Stand-in for the host platform's distributed cache: string values by (type, key), kept in memory for the whole JVM.
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeSessionlessCache {
    private final Map<String, Map<String, String>> types = new ConcurrentHashMap<>();

    public Object get(String type, String key) {
        Map<String, String> values = types.get(type);
        return values == null ? null : values.get(key);
    }

    /** A null value removes the key; "" is stored and read back as "". */
    public void put(String type, String key, String value) {
        if (value == null) {
            remove(type, key);
        } else {
            types.computeIfAbsent(type, t -> new ConcurrentHashMap<>()).put(key, value);
        }
    }

    public void remove(String type, String key) {
        Map<String, String> values = types.get(type);
        if (values != null) {
            values.remove(key);
        }
    }

    public void removeType(String type) {
        types.remove(type);
    }

    public Map<String, String> getAll(String type) {
        Map<String, String> values = types.get(type);
        return values == null ? new HashMap<>() : new HashMap<>(values);
    }

    void clear() {
        types.clear();
    }
}
