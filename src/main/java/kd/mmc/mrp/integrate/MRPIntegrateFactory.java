package kd.mmc.mrp.integrate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mmc.mrp.framework.AbstractMRPEnv;
import kd.mmc.mrp.framework.IMRPEnvProvider;

/** Creates the environment of a run for its calculation log. */
public final class MRPIntegrateFactory {

    private MRPIntegrateFactory() {
    }

    /** The environment of a global MRP run on a plan program (mrp_planprogram). */
    public static IMRPEnvProvider createMRPEnv(DynamicObject caculateLog) {
        // An anonymous subclass because AbstractMRPEnv is abstract. Each call gives a new env with
        // its own services and parameters.
        return new AbstractMRPEnv(caculateLog) {
        };
    }
}
