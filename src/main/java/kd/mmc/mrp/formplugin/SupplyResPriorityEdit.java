/*
 * A bill edit plugin with no code of its own; everything comes from AbstractBillPlugIn.
 */
package kd.mmc.mrp.formplugin;

import kd.bos.bill.AbstractBillPlugIn;

public class SupplyResPriorityEdit extends AbstractBillPlugIn {
}
