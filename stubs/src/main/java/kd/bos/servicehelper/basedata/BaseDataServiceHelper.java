// Stand-in for the host platform's base-data service (kd.bos): every base-data record is shared with every org; default control strategies from bos_ctrlstrategy records.
package kd.bos.servicehelper.basedata;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
    /** The records of the entity an org may use: all of them. */
    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        return new QFilter("id", "!=", 0L);
    }

    public static QFilter getBaseDataFilter(String entity, List<Long> orgIds, boolean includeDisabled) {
        return new QFilter("id", "!=", 0L);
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
