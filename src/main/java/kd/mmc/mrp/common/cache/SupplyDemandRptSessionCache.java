package kd.mmc.mrp.common.cache;

/** The org and plan scope of a user's last supply-demand report query, kept in the user's session cache. */
public final class SupplyDemandRptSessionCache {
    private static final String REGION = "mrp_supdem_rpt_";

    private SupplyDemandRptSessionCache() {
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
