package kd.mmc.mrp.integrate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mmc.mrp.framework.IMRPEnvProvider;

/** Creates the environment of a run for its calculation log. */
public final class MRPIntegrateFactory {

    private MRPIntegrateFactory() {
    }

    public static IMRPEnvProvider createMRPEnv(DynamicObject caculateLog) {
        return new KDCloudMRPEnv(caculateLog);
    }
}
