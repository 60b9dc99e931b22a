package kd.mmc.mrp.common.cache;

/**
 * The last data source, source bill and filter a user chose in the demand-bill selection of a plan, kept in the
 * user's session cache (a region per plan entity).
 */
public final class SelectPlanSessionCache {
    private static final String REGION = "mrp_selectdemandbill_";

    private SelectPlanSessionCache() {
    }

    public static String getCache(String planType, String dataKey) {
        // The plan type is part of the region. For example, plan type "p" reads region
        // "mrp_selectdemandbill_p_".
        return UserSessionCache.get(REGION + planType + "_", dataKey);
    }

    public static void putCache(String planType, String dataKey, String value) {
        UserSessionCache.put(REGION + planType + "_", dataKey, value);
    }

    /** The key of one field of the selection made for a plan. */
    public static String getDataKey(String planType, String planId, String field) {
        // Example: plan type "p", plan "12" and field "srcbill" give "p_12_srcbill".
        return planType + "_" + planId + "_" + field;
    }
}
