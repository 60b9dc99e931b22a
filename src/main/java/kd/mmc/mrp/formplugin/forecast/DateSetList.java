/*
 * Adds nothing; the list behaves as PlanViewControlBaseDataListPlugin defines.
 */
package kd.mmc.mrp.formplugin.forecast;

import kd.mmc.mrp.formplugin.PlanViewControlBaseDataListPlugin;

public class DateSetList extends PlanViewControlBaseDataListPlugin {
}
