package kd.mmc.mrp.utils;

import java.util.Collections;
import java.util.List;

import kd.mpscmm.msplan.mrp.business.helper.PlanScopeHelper;

/** The plan scope of a requirement line. */
public final class PlanScopeUnit {

    private PlanScopeUnit() {
    }

    /** The scope given, else the material's first scope in the require org, else the org's default scope (0: none). */
    public static Long getPlanScope(Long planScope, Long requireOrg, Long warehouse, Long material) {
        // Both null and 0 count as no scope given, so either one triggers the lookup.
        if (planScope != null && planScope != 0L) {
            return planScope;
        }
        List<Long> scopes = PlanScopeHelper.getPlanScopes(Collections.singletonList(requireOrg), material);
        // When the material has several scopes in the org, only the first is used.
        return scopes.isEmpty() ? PlanScopeHelper.getPlanScope(requireOrg) : scopes.get(0);
    }
}
