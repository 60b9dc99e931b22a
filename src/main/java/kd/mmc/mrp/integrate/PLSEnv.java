package kd.mmc.mrp.integrate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mmc.mrp.framework.AbstractMRPEnv;

/** The environment of a production-line scheduling run on a scheme (mrp_pls_scheme). */
public class PLSEnv extends AbstractMRPEnv {

    public PLSEnv(DynamicObject caculateLog) {
        // Adds nothing to AbstractMRPEnv beyond its own type.
        super(caculateLog);
    }
}
