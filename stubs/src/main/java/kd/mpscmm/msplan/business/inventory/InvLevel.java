// Stand-in for the planning module's inventory level (kd.mpscmm.msplan): reads an msplan_invlevel record from the store.
package kd.mpscmm.msplan.business.inventory;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.host.Values;

/**
 * An inventory level (msplan_invlevel) at a date; its entry rows (entryentity) give per org and material the
 * planner (operator) and plan tag (plantag), valid from startdate to enddate when these are set.
 */
public class InvLevel {
    private final DynamicObject invLevel;
    private final Date date;

    public InvLevel(Object invLevelId, Date date) {
        this.invLevel = Store.copyOut("msplan_invlevel", invLevelId);
        this.date = date;
    }

    /** The entry of the material in the org valid at the date, or null. */
    public InvLevelEntry getEntry(Long orgId, Long materialId) {
        if (invLevel == null) {
            return null;
        }
        for (DynamicObject row : invLevel.getDynamicObjectCollection("entryentity")) {
            Date start = row.getDate("startdate");
            Date end = row.getDate("enddate");
            if (Values.toLong(row.get("org")) == Values.toLong(orgId)
                    && Values.toLong(row.get("material")) == Values.toLong(materialId)
                    && (start == null || !date.before(start)) && (end == null || !date.after(end))) {
                DynamicObject entry = new DynamicObject(null);
                entry.set("operator_id", Values.toLong(row.get("operator")));
                entry.set("plantag_id", Values.toLong(row.get("plantag")));
                return new InvLevelEntry(entry);
            }
        }
        return null;
    }
}
