package kd.mmc.mrp.mservice.api;

import kd.bos.dataentity.entity.DynamicObject;

/** The MRP run service (mmc/mrp IMRPRunnerApi): runs a global plan for a calculation log. */
public interface IMRPRunnerApi {

    /** Saves the log under its id and runs the plan; the log ends at calculatestatus A, B or C. */
    Object mrpStarter(DynamicObject caculateLog);

    /** The same for a run started by a plan dispatch (mrp_plandispatch) of the given id. */
    Object mrpStarterByBizPlan(DynamicObject caculateLog, Long bizPlanId);
}
