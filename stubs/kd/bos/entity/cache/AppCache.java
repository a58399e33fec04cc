/* Stand-in for the host platform: per-application caches, kept as in-memory maps. */
package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;

public final class AppCache implements IAppCache {

    private static final Map<String, AppCache> APPS = new ConcurrentHashMap<>();

    private final Map<String, Object> values = new ConcurrentHashMap<>();

    private AppCache() {
    }

    public static IAppCache get(String appId) {
        return APPS.computeIfAbsent(appId == null ? "" : appId, k -> new AppCache());
    }

    @Override
    public void put(String key, Object value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    /** The stored value as the type (converted through JSON when stored as another type), or null. */
    @Override
    public <T> T get(String key, Class<T> type) {
        Object value = values.get(key);
        if (value == null || type.isInstance(value)) {
            return type.cast(value);
        }
        if (type == String.class) {
            return type.cast(value instanceof CharSequence ? value.toString() : JSON.toJSONString(value));
        }
        return value instanceof String ? JSON.parseObject((String) value, type)
                : JSON.parseObject(JSON.toJSONString(value), type);
    }

    @Override
    public void remove(String key) {
        values.remove(key);
    }
}
