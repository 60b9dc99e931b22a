// Stand-in for the demand-management module's requirement-plan calculation service (kd.mmc.mds): runs mds_rplancalf7.
package kd.mmc.mds.mservice;

public class MdsCalculatingPlanServiceImpl {

    /** Calculates the requirement plan (id): log status C, or E when the plan is missing or not audited. */
    public String runCalculating(String planId) {
        return MdsRunLogs.calculatePlan("mds_rplancalf7", planId,
                "mds_reqplanlog", "RPL", "requirement plan", "需求计划不存在或未审核");
    }

    /** C done, D/E failed; "" for an unknown log. */
    public String getCalculatingStatus(String logNumber) {
        return MdsRunLogs.status("mds_reqplanlog", logNumber);
    }
}
