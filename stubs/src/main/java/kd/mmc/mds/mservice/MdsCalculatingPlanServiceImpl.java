// Stand-in for the demand-management module's requirement-plan calculation service (kd.mmc.mds): runs mds_rplancalf7.
package kd.mmc.mds.mservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class MdsCalculatingPlanServiceImpl {

    /** Calculates the requirement plan (id): log status C, or E when the plan is missing or not audited. */
    public String runCalculating(String planId) {
        DynamicObject plan = Store.copyOut("mds_rplancalf7", planId);
        boolean ok = plan != null && MdsRunLogs.usable(plan);
        return MdsRunLogs.record("mds_reqplanlog", "RPL", "requirement plan " + (plan == null ? planId
                : plan.getString("billno")), ok ? "C" : "E", ok ? "" : "需求计划不存在或未审核").getString("number");
    }

    /** C done, D/E failed; "" for an unknown log. */
    public String getCalculatingStatus(String logNumber) {
        return MdsRunLogs.status("mds_reqplanlog", logNumber);
    }
}
