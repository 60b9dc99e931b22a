// Stand-in for the host platform's base-data service (kd.bos): an org uses its own base-data records and the shared ones; default control strategies from bos_ctrlstrategy records.
package kd.bos.servicehelper.basedata;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
    /** What an org may use: its own records (createorg or useorg is the org) and the shared ones (no createorg). */
    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        return getBaseDataFilter(entity, Collections.singletonList(orgId), true);
    }

    /**
     * Ignores entity and includeDisabled; the platform applies the entity's control strategy.
     */
    public static QFilter getBaseDataFilter(String entity, List<Long> orgIds, boolean includeDisabled) {
        return new QFilter("createorg", "in", orgIds).or("useorg", "in", orgIds).or("createorg", "is null", null);
    }

    /** The entity's default control strategy: its bos_ctrlstrategy record (entity, defaultctrlstrategy), or null. */
    public static DynamicObject getDefaultCtrlStrtgy(String entity) {
        for (DynamicObject row : Store.rows("bos_ctrlstrategy")) {
            if (entity.equals(row.getString("entity"))) {
                return row;
            }
        }
        return null;
    }

    public static void clearCache(DynamicObject obj) {
        // nothing is cached
    }
}
