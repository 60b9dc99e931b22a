package kd.mmc.mrp.common.cache;

import java.util.concurrent.TimeUnit;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;

/**
 * The last choices the current user made on a form, kept in the distributed cache for a day under the form's
 * region; the session caches of the forms are thin names for their regions.
 */
final class UserSessionCache {
    private static final int TIMEOUT_HOURS = 24;

    private UserSessionCache() {
    }

    static String get(String region, String key) {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache().get(cacheKey(region, key));
    }

    static void put(String region, String key, String value) {
        // Each put starts a new 24-hour timeout for that key.
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache().put(cacheKey(region, key), value,
                TIMEOUT_HOURS, TimeUnit.HOURS);
    }

    private static String cacheKey(String region, String key) {
        // Example: region "mrp_globalplan_", user 1001 and key "org" give
        // "mrp_globalplan_1001_org". A request context must be present.
        return region + RequestContext.get().getCurrUserId() + "_" + key;
    }
}
