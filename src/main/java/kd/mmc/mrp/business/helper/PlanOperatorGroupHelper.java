package kd.mmc.mrp.business.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Planner groups (bd_operatorgroup of the planning type).
 */
public class PlanOperatorGroupHelper {

    /** operator group type of planner groups */
    private static final String PLAN_GROUP = "MRP";

    private PlanOperatorGroupHelper() {
    }

    /**
     * @return ids of the users who are operators of an enabled planner group
     */
    public static Set<Long> getOperatorUserByGroup() {
        QFilter filter = new QFilter("operatorgrouptype", "=", PLAN_GROUP);
        filter.and(new QFilter("enable", "=", "1"));
        Set<Long> userIds = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("bd_operatorgroup", "entryentity.operator operator",
                filter.toArray())) {
            long userId = row.getLong("operator");
            // Rows without an operator read as 0 and are skipped.
            if (userId != 0L) {
                userIds.add(userId);
            }
        }
        return userIds;
    }
}
