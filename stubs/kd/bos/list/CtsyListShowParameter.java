/*
 * Stand-in for the platform's cross-tenant list parameter: reads, from the stand-in cache (region
 * null), what other parts of the platform write there:
 *   "ctsynonce_" + nonce         -> "<tenant>,<account>,<true|false>" (the other tenant, and
 *                                   whether to call it through invokeWebApi)
 *   "ctsyremotepageid_" + pageId -> the other tenant's page id for the local page id
 */
package kd.bos.list;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;

public class CtsyListShowParameter extends ListShowParameter {

    private static final String NONCE_KEY = "ctsynonce_";
    private static final String REMOTE_PAGE_ID_KEY = "ctsyremotepageid_";

    public static String getCtsynonceVal(String nonce) {
        return (String) cache().get(NONCE_KEY + nonce);
    }

    public static String getCtsyRemotePageId(String pageId) {
        return (String) cache().get(REMOTE_PAGE_ID_KEY + pageId);
    }

    private static DistributeSessionlessCache cache() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(null,
                new DistributeCacheHAPolicy(true, false));
    }
}
