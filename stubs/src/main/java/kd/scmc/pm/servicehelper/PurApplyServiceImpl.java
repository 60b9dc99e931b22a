// Stand-in for the purchasing module's purchase-apply service (kd.scmc.pm): a material's purchase group and buyer in a purchase org.
package kd.scmc.pm.servicehelper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PurApplyServiceImpl {

    /**
     * The purchase group and buyer of each material in the purchase org, from its purchase info
     * (bd_materialpurchaseinfo: masterid, createorg, operatorgroup, operator): material id -> {operatorgroup, operator}
     * (ids); a material without purchase info in the org is left out.
     */
    public Map<Long, Map<String, Object>> getMaterialFitOperatorNew(Long purOrgId, Set<Long> materialIds) {
        Map<Long, Map<String, Object>> fit = new LinkedHashMap<>();
        for (DynamicObject info : QueryServiceHelper.query("bd_materialpurchaseinfo", "masterid,operatorgroup,operator",
                new QFilter[] {new QFilter("createorg", "=", purOrgId), new QFilter("masterid", "in", materialIds)})) {
            Map<String, Object> operator = new HashMap<>(2);
            operator.put("operatorgroup", info.get("operatorgroup"));
            operator.put("operator", info.get("operator"));
            fit.put(info.getLong("masterid"), operator);
        }
        return fit;
    }
}
