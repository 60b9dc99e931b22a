package kd.mmc.mrp.common.cache;

import java.util.concurrent.TimeUnit;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;

/** The last org and plan program a user ran the global plan with, kept in the user's session cache. */
public final class GlobalPlanSessionCache {
    private static final String REGION = "mrp_globalplan_";
    private static final int TIMEOUT_HOURS = 24;

    private GlobalPlanSessionCache() {
    }

    public static String getCache(String key) {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache().get(cacheKey(key));
    }

    public static void putCache(String key, String value) {
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache().put(cacheKey(key), value, TIMEOUT_HOURS,
                TimeUnit.HOURS);
    }

    private static String cacheKey(String key) {
        return REGION + RequestContext.get().getCurrUserId() + "_" + key;
    }
}
