package kd.mmc.mrp.common.cache;

/** The last org and plan program a user ran the global plan with, kept in the user's session cache. */
public final class GlobalPlanSessionCache {
    private static final String REGION = "mrp_globalplan_";

    private GlobalPlanSessionCache() {
    }

    /**
     * Values are per user: the cache key is this region, then the current user id, then the key.
     */
    public static String getCache(String key) {
        return UserSessionCache.get(REGION, key);
    }

    /**
     * The value is kept for a day after the last put.
     */
    public static void putCache(String key, String value) {
        UserSessionCache.put(REGION, key, value);
    }
}
