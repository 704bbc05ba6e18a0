// Stand-in for the host platform's cache factory: one distributed cache per region, one local cache per account and region.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();

    private final Map<String, DistributeSessionlessCache> distributed = new ConcurrentHashMap<>();
    private final Map<String, LocalMemoryCache> local = new ConcurrentHashMap<>();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region, DistributeCacheHAPolicy policy) {
        return distributed.computeIfAbsent(region, r -> new DistributeSessionlessCache());
    }

    public LocalMemoryCache $getOrCreateLocalMemoryCache(String acctId, String region, CacheConfigInfo info) {
        return local.computeIfAbsent(acctId + "/" + region, k -> new LocalMemoryCache());
    }

    /** Empties every cache, as a restart of the cache servers and of the node would. */
    public static void clearAll() {
        COMMON.distributed.values().forEach(DistributeSessionlessCache::clear);
        COMMON.local.values().forEach(LocalMemoryCache::clear);
        ThreadCache.clear();
    }
}
