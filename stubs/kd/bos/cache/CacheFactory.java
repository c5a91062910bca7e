/*
 * Stand-in for the platform's cache factory: hands out one in-memory DistributeSessionlessCache a
 * region (a null region is a region of its own) in place of the distributed cache.
 */
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheFactory {

    private static final CacheFactory COMMON = new CacheFactory();

    private final Map<String, DistributeSessionlessCache> regions = new ConcurrentHashMap<>();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region, DistributeCacheHAPolicy policy) {
        return regions.computeIfAbsent(String.valueOf(region), r -> new DistributeSessionlessCache());
    }
}
