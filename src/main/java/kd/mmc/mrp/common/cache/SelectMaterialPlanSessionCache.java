package kd.mmc.mrp.common.cache;

/** The last org and plan program a user ran the material-selection plan with, kept in the user's session cache. */
public final class SelectMaterialPlanSessionCache {
    private static final String REGION = "mrp_selectmaterialplan_";

    private SelectMaterialPlanSessionCache() {
    }

    /**
     * Values are per user. This region differs from the global plan's, so equal keys do not
     * collide.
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
