package kd.mmc.mrp.res;

import kd.bos.dataentity.resource.ResManager;

/** Texts of resource plan and resource assessment runs. */
public final class RESErrorMessageUtil {
    private static final String ASSESS_FORM = "mrp_resourceassess_exec";

    private RESErrorMessageUtil() {
    }

    /** The plan type a run log shows: resource assessment when run from its form, else resource plan. */
    public static String getExecMode(String formId) {
        // Case is ignored. A null or other form id gives resource plan.
        if (ASSESS_FORM.equalsIgnoreCase(formId)) {
            return ResManager.loadKDString("资源评估", "RESErrorMessageUtil_0", "mmc-mrp-common");
        }
        return ResManager.loadKDString("资源计划", "RESErrorMessageUtil_1", "mmc-mrp-common");
    }
}
