package kd.mmc.mrp.mservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.mmc.mrp.controlnode.framework.runner.MRPRunner4Config;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.integrate.MRPIntegrateFactory;
import kd.mmc.mrp.mservice.api.IMRPRunnerApi;

/** The MRP run service; the run is done before the call returns, so the log is final when a caller polls it. */
public class MRPRunnerApiImpl implements IMRPRunnerApi {

    @Override
    public Object mrpStarter(DynamicObject caculateLog) {
        return start(caculateLog, null);
    }

    @Override
    public Object mrpStarterByBizPlan(DynamicObject caculateLog, Long bizPlanId) {
        return start(caculateLog, bizPlanId);
    }

    private Object start(DynamicObject caculateLog, Long bizPlanId) {
        ORM.create().save(caculateLog);
        IMRPEnvProvider env = MRPIntegrateFactory.createMRPEnv(caculateLog);
        if (bizPlanId != null) {
            env.putCustomParams("bizplanid", String.valueOf(bizPlanId));
        }
        new MRPRunner4Config().run(env);
        return caculateLog.getPkValue();
    }
}
