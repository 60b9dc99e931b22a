package kd.mmc.mrp.integrate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mmc.mrp.framework.AbstractMRPEnv;

/**
 * The environment of a kit (齐套) analysis on a kit plan program (mrp_cps_planpro): the run reports, per demand line,
 * what stock and supplies cover and what is short (mrp_cps_detail, mrp_cps_shortage) instead of planning orders.
 */
public class KDCloudCPSEnv extends AbstractMRPEnv {

    public KDCloudCPSEnv(DynamicObject caculateLog) {
        // Shares the service registry and parameters of AbstractMRPEnv and adds nothing to them.
        super(caculateLog);
    }
}
