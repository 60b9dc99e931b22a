package kd.mmc.mrp.integrate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mmc.mrp.framework.AbstractMRPEnv;

/** The environment of a global MRP run on a plan program (mrp_planprogram). */
public class KDCloudMRPEnv extends AbstractMRPEnv {

    public KDCloudMRPEnv(DynamicObject caculateLog) {
        super(caculateLog);
    }
}
