package kd.mmc.mrp.integrate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mmc.mrp.framework.AbstractMRPEnv;

/** The environment of a resource plan or resource assessment run on a scheme (mrp_res_scheme). */
public class RESEnv extends AbstractMRPEnv {

    public RESEnv(DynamicObject caculateLog) {
        // Adds nothing to AbstractMRPEnv beyond its own type.
        super(caculateLog);
    }
}
