// Stand-in for the planning module's plan-view org helper (kd.mpscmm): the same rules as the MRP module's own helper.
package kd.mpscmm.msplan.mrp.business.helper;

import java.util.Set;

import kd.bos.filter.CommonFilterColumn;

public class PlanViewOrgHelper {

    public static Set<Long> getOrgIdsByPlanView() {
        return kd.mmc.mrp.business.helper.PlanViewOrgHelper.getOrgIdsByPlanView();
    }

    public static void setPlanViewOrgFilter(CommonFilterColumn column, String entityNumber, String appNumber) {
        kd.mmc.mrp.business.helper.PlanViewOrgHelper.setPlanViewOrgFilter(column, entityNumber, appNumber);
    }
}
