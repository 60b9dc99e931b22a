package kd.mmc.mrp.formplugin.planexecute;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.integrate.KDCloudCPSEnv;

public class GlobalCPSPlanPlugin extends GlobalPlanPlugin{

    @Override
    protected IMRPEnvProvider createEnv(DynamicObject caculateLog) {
        KDCloudCPSEnv env = new KDCloudCPSEnv(caculateLog);
        return env;
    }

}
