/*
 * Global plan plugin variant that runs its calculation in a KDCloudCPSEnv environment built from
 * the given calculation log.
 */
package kd.mmc.mrp.formplugin.planexecute;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.integrate.KDCloudCPSEnv;

public class GlobalCPSPlanPlugin extends GlobalPlanPlugin{

    @Override
    protected IMRPEnvProvider createEnv(DynamicObject caculateLog) {
        return new KDCloudCPSEnv(caculateLog);
    }

}
