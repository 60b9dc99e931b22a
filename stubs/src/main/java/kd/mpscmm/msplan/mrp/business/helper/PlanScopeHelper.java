// Stand-in for the neighbouring msplan module's plan-scope helper (kd.mpscmm): plan scopes, their warehouses and receiving info, read from the store.
package kd.mpscmm.msplan.mrp.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Data read: msplan_planscope (createorg, type A = the org's default scope, B = a normal scope, enable);
 * msplan_planscope_whs (planscope, inwarorg, warehouse, location, isdefault: the scope's receiving warehouses);
 * msplan_matplanscop (material, createorg, enable; entrymatplanscop: planscope, start_useing, inwarorg, inwarehouse,
 * inwarelocation: the material's scopes and its receiving info in them); im_warehousesetup (org, warehouse: the
 * warehouses of a storage org). Plan scope is on when the store holds an enabled plan scope.
 */
public class PlanScopeHelper {
    private static final String PLANSCOPE = "msplan_planscope";
    private static final String PLANSCOPE_WHS = "msplan_planscope_whs";

    public static boolean isEnablePlanScope() {
        return QueryServiceHelper.exists(PLANSCOPE, new QFilter[] { new QFilter("enable", "=", true) });
    }

    /** The org's default (type A) plan scope; 0 when it has none. */
    public static Long getPlanScope(Long orgId) {
        DynamicObject row = QueryServiceHelper.queryOne(PLANSCOPE, "id", new QFilter[] {
                new QFilter("createorg", "=", orgId), new QFilter("type", "=", "A"), new QFilter("enable", "=", true) });
        return row == null ? 0L : row.getLong("id");
    }

    /** The enabled plan scopes of the orgs, narrowed by the filter when one is given. */
    public static List<Long> getPlanScopes(List<Long> orgIds, QFilter filter) {
        QFilter f = new QFilter("createorg", "in", orgIds).and(new QFilter("enable", "=", true));
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(PLANSCOPE, "id",
                filter == null ? new QFilter[] { f } : new QFilter[] { f, filter })) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /** The plan scopes in use for the material in the orgs. */
    public static List<Long> getPlanScopes(List<Long> orgIds, long materialId) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : matPlanScopes(orgIds, materialId)) {
            if (!ids.contains(row.getLong("planscope"))) {
                ids.add(row.getLong("planscope"));
            }
        }
        return ids;
    }

    private static List<DynamicObject> matPlanScopes(List<Long> orgIds, long materialId) {
        return QueryServiceHelper.query("msplan_matplanscop",
                "entrymatplanscop.planscope planscope,entrymatplanscop.inwarorg inwarorg,"
                        + "entrymatplanscop.inwarehouse inwarehouse,entrymatplanscop.inwarelocation inwarelocation",
                new QFilter[] { new QFilter("material", "=", materialId), new QFilter("createorg", "in", orgIds),
                        new QFilter("enable", "=", true), new QFilter("entrymatplanscop.start_useing", "=", true) });
    }

    /** The warehouses the storage org holds. */
    public static List<Long> getInwareHouses(Object orgId) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("im_warehousesetup", "warehouse",
                new QFilter[] { new QFilter("org", "=", orgId) })) {
            ids.add(row.getLong("warehouse"));
        }
        return ids;
    }

    /** The storage org of the warehouse (the org itself when it holds it or nobody does). */
    public static Long getInwareOrg(Long orgId, Long warehouseId) {
        Long found = null;
        for (DynamicObject row : QueryServiceHelper.query("im_warehousesetup", "org",
                new QFilter[] { new QFilter("warehouse", "=", warehouseId) })) {
            if (row.getLong("org") == orgId) {
                return orgId;
            }
            found = found == null ? row.getLong("org") : found;
        }
        return found == null ? orgId : found;
    }

    /** The plan scope of the org that receives into the warehouse: keys inwarorg, planscope; null when none. */
    public static Map<String, Long> getInwareInfoByInwarehouse(Object warehouseId, Long orgId, boolean onlyEnable) {
        QFilter f = new QFilter("warehouse", "=", warehouseId).and(new QFilter("planscope.createorg", "=", orgId));
        if (onlyEnable) {
            f.and(new QFilter("planscope.enable", "=", true));
        }
        DynamicObject row = QueryServiceHelper.queryOne(PLANSCOPE_WHS, "planscope,inwarorg", new QFilter[] { f });
        if (row == null) {
            return null;
        }
        Map<String, Long> info = new HashMap<>();
        info.put("inwarorg", row.getLong("inwarorg") == 0 ? orgId : row.getLong("inwarorg"));
        info.put("planscope", row.getLong("planscope"));
        return info;
    }

    /** The material's receiving info in the plan scope: keys inwarorg, inwarehouse, inwarelocation; null when none. */
    public static Map<String, Long> getInwareInfo(long planScopeId, long orgId, long materialId) {
        List<Long> orgIds = new ArrayList<>();
        orgIds.add(orgId);
        for (DynamicObject row : matPlanScopes(orgIds, materialId)) {
            if (row.getLong("planscope") == planScopeId) {
                return inwareInfo(row.getLong("inwarorg"), row.getLong("inwarehouse"), row.getLong("inwarelocation"));
            }
        }
        return null;
    }

    /** The plan scope's own receiving warehouse (its default one first); null when it has none. */
    public static Map<String, Long> getInwareInfoByPlanscope(long planScopeId, long orgId, boolean onlyEnable) {
        DynamicObject found = null;
        for (DynamicObject row : QueryServiceHelper.query(PLANSCOPE_WHS, "inwarorg,warehouse,location,isdefault",
                new QFilter[] { new QFilter("planscope", "=", planScopeId) })) {
            if (found == null || row.getBoolean("isdefault") && !found.getBoolean("isdefault")) {
                found = row;
            }
        }
        if (found == null) {
            return null;
        }
        long inwarOrg = found.getLong("inwarorg") == 0 ? orgId : found.getLong("inwarorg");
        return inwareInfo(inwarOrg, found.getLong("warehouse"), found.getLong("location"));
    }

    private static Map<String, Long> inwareInfo(long inwarOrg, long warehouse, long location) {
        Map<String, Long> info = new HashMap<>();
        info.put("inwarorg", inwarOrg);
        info.put("inwarehouse", warehouse);
        info.put("inwarelocation", location);
        return info;
    }

    /**
     * The supplying side of a warehouse for the supply org: the receiving setup of one of its plan scopes holding
     * the warehouse (the material's scopes first). Keys entrysupplyorgunitid, entrywarehouse, entrylocation; empty
     * when none.
     */
    public static Map<String, Long> getSupplierInfo(long warehouseId, long supplyOrgId, long materialId) {
        List<Long> orgIds = new ArrayList<>();
        orgIds.add(supplyOrgId);
        List<Long> scopes = getPlanScopes(orgIds, materialId);
        DynamicObject found = null;
        for (DynamicObject row : QueryServiceHelper.query(PLANSCOPE_WHS, "planscope,inwarorg,warehouse,location",
                new QFilter[] { new QFilter("warehouse", "=", warehouseId),
                        new QFilter("planscope.createorg", "=", supplyOrgId) })) {
            if (found == null || scopes.contains(row.getLong("planscope")) && !scopes.contains(found.getLong("planscope"))) {
                found = row;
            }
        }
        Map<String, Long> info = new HashMap<>();
        if (found != null) {
            info.put("entrysupplyorgunitid", found.getLong("inwarorg") == 0 ? supplyOrgId : found.getLong("inwarorg"));
            info.put("entrywarehouse", found.getLong("warehouse"));
            info.put("entrylocation", found.getLong("location"));
        }
        return info;
    }
}
