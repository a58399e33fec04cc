/* Stand-in for the host platform: the cache factory (in-memory caches, temp files in a local folder). */
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import host.web.FileStore;

public class CacheFactory {

    private static final CacheFactory COMMON = new CacheFactory();

    private final Map<String, DistributeSessionlessCache> regions = new ConcurrentHashMap<>();

    protected CacheFactory() {
    }

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    /** The temp-file cache; the same object is a TempFileCacheDownloadable. */
    public TempFileCache getTempFileCache() {
        return FileStore.tempFiles();
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        return regions.computeIfAbsent(region, DistributeSessionlessCache::new);
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region, DistributeCacheHAPolicy policy) {
        return getDistributeSessionlessCache(region);
    }
}
