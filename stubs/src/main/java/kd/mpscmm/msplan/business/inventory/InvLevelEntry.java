// Stand-in for the planning module's inventory level entry (kd.mpscmm.msplan): one row of an msplan_invlevel record.
package kd.mpscmm.msplan.business.inventory;

import kd.bos.dataentity.entity.DynamicObject;

public class InvLevelEntry {
    private final DynamicObject entry;

    public InvLevelEntry(DynamicObject entry) {
        this.entry = entry;
    }

    /** The row, with operator_id and plantag_id. */
    public DynamicObject getEntry() {
        return entry;
    }
}
