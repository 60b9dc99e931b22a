// Stand-in for the planning module's plan-program helper (kd.mpscmm): whether an entity is still registered.
package kd.mpscmm.msplan.business.helper;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PlanProgramHelper {
    /** True when the entity has metadata or a bos_entityobject record of that number. */
    public static boolean entityObjectIsExist(Object entityNumber) {
        String number = String.valueOf(entityNumber);
        return EntityMetadataCache.hasMetadata(number)
                || QueryServiceHelper.exists("bos_entityobject", new QFilter[]{new QFilter("number", "=", number)});
    }
}
