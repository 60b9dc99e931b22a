/*
 * Bill plugin whose single override, registerListener, only calls the parent implementation and
 * adds no behaviour.
 */
package kd.mmc.mrp.formplugin.planexecute;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;

/**
 * 计划订单变更单编辑插件
 */
public class XPlanOrderChangeEditPlugin extends AbstractBillPlugIn {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }
}
