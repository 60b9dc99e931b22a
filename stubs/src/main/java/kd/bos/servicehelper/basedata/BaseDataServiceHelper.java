// Stand-in for the host platform's base-data service (kd.bos): every base-data record is shared with every org.
package kd.bos.servicehelper.basedata;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
    /** The records of the entity an org may use: all of them. */
    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        return new QFilter("id", "!=", 0L);
    }

    public static QFilter getBaseDataFilter(String entity, List<Long> orgIds, boolean includeDisabled) {
        return new QFilter("id", "!=", 0L);
    }

    /** The entity's default control strategy record: none is kept. */
    public static DynamicObject getDefaultCtrlStrtgy(String entity) {
        return null;
    }

    public static void clearCache(DynamicObject obj) {
        // nothing is cached
    }
}
