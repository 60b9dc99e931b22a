package kd.mmc.mrp.mservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.mmc.mrp.controlnode.framework.runner.MRPRunner4Config;
import kd.mmc.mrp.integrate.MRPIntegrateFactory;

/** The MRP run service (mmc/mrp IMRPRunnerApi): the run ends before the call returns, so its log is final. */
public class MRPRunnerApiImpl {

    /** Saves the log under its id and runs the plan. */
    public Object mrpStarter(DynamicObject caculateLog) {
        // Saved first so the log has its id before the run works on it, and the same id is
        // returned.
        ORM.create().save(caculateLog);
        new MRPRunner4Config().run(MRPIntegrateFactory.createMRPEnv(caculateLog));
        return caculateLog.getPkValue();
    }

    /** The same for a run started by a plan dispatch. */
    public Object mrpStarterByBizPlan(DynamicObject caculateLog, Long bizPlanId) {
        // bizPlanId is not used; the run is the same as mrpStarter.
        return mrpStarter(caculateLog);
    }
}
