/* Stand-in for the host platform: a shared key/value cache region, kept as in-memory maps. */
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeSessionlessCache {

    private final String region;
    private final Map<String, Object> values = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Object>> hashes = new ConcurrentHashMap<>();

    public DistributeSessionlessCache(String region) {
        this.region = region;
    }

    public boolean contains(String key) {
        return values.containsKey(key) || hashes.containsKey(key);
    }

    /** A field of the hash stored under key, or null. */
    public Object get(String key, String field) {
        Map<String, Object> hash = hashes.get(key);
        return hash == null ? null : hash.get(field);
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }

    public void put(String key, Map<String, Object> fields) {
        Map<String, Object> hash = hashes.computeIfAbsent(key, k -> new ConcurrentHashMap<>());
        for (Map.Entry<String, Object> e : fields.entrySet()) {
            if (e.getValue() != null) {
                hash.put(e.getKey(), e.getValue());
            }
        }
    }

    public void remove(String key) {
        values.remove(key);
        hashes.remove(key);
    }
}
