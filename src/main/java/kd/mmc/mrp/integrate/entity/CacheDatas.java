package kd.mmc.mrp.integrate.entity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.date.OrgBasedCalendarModel;

/**
 * The master data a run reads, loaded once for the plan orgs of its {@link PlanModel}: material plan info
 * (mpdm_materialplan: masterid, createorg, materialattr, fixedleadtime, operator), bills of material (mpdm_bom:
 * material, createorg; entryentity: entrymaterial, entryqty per one parent), base units (bd_material.baseunit), the org calendars and the on-hand stock
 * (im_inv_realbalance: org, warehouse, material, baseqty) in the storage warehouses of the org's inventory strategy
 * (mrp_stocksupply_policy, stocksetupentry: stockorg, stocknumber, wastewarehouse).
 */
public class CacheDatas {
    /** Material attribute of a manufactured material (its demand passes down its BOM). */
    public static final String ATTR_MADE = "10030";
    /** Material attribute of a purchased material. */
    public static final String ATTR_PURCHASED = "10040";

    private final IMRPEnvProvider env;
    private boolean inited;
    private final Map<String, DynamicObject> materialPlans = new HashMap<>();
    private final Map<String, List<Object[]>> boms = new HashMap<>();
    private final Map<Long, Long> baseUnits = new HashMap<>();
    private final Map<Long, OrgBasedCalendarModel> calendars = new HashMap<>();
    private final Map<String, BigDecimal> stocks = new HashMap<>();

    public CacheDatas(IMRPEnvProvider env) {
        this.env = env;
    }

    /** Loads the data once per run; later calls keep what was loaded (and changed) before. */
    public void init() {
        if (inited) {
            return;
        }
        // Set before loading, so init runs its queries at most once.
        inited = true;
        // PlanModel is initialised first, since its plan orgs filter every query below. getService
        // returns the run's single instance.
        PlanModel model = (PlanModel) env.getService(PlanModel.class);
        model.init();
        QFilter inOrgs = new QFilter("createorg", "in", model.getOrgInvStrategies().keySet());
        for (DynamicObject row : QueryServiceHelper.query("mpdm_materialplan",
                "id,masterid,createorg,materialattr,fixedleadtime,operator", new QFilter[]{inOrgs})) {
            // A second plan row for the same org and material replaces the first.
            materialPlans.put(key(row.getLong("createorg"), row.getLong("masterid")), row);
        }
        for (DynamicObject row : QueryServiceHelper.query("mpdm_bom",
                "material,createorg,entryentity.entrymaterial component,entryentity.entryqty qty", new QFilter[]{inOrgs})) {
            // The query gives one row per BOM entry. A BOM without entries yields component 0 and
            // is skipped. Several BOMs of one material in one org add to the same list.
            if (row.getLong("component") != 0L) {
                boms.computeIfAbsent(key(row.getLong("createorg"), row.getLong("material")), k -> new ArrayList<>())
                        .add(new Object[]{row.getLong("component"), row.getBigDecimal("qty")});
            }
        }
        // Base units are loaded for all materials, not only those of the plan orgs.
        for (DynamicObject row : QueryServiceHelper.query("bd_material", "id,baseunit", new QFilter[0])) {
            baseUnits.put(row.getLong("id"), row.getLong("baseunit"));
        }
        loadStocks(model.getOrgInvStrategies());
    }

    private void loadStocks(Map<Long, Long> strategies) {
        for (Map.Entry<Long, Long> e : strategies.entrySet()) {
            // An org without an inventory strategy (0) gets no stock.
            if (e.getValue() == 0L) {
                continue;
            }
            for (DynamicObject place : QueryServiceHelper.query("mrp_stocksupply_policy",
                    "stocksetupentry.stockorg stockorg,stocksetupentry.stocknumber warehouse,stocksetupentry.wastewarehouse waste",
                    new QFilter[]{new QFilter("id", "=", e.getValue())})) {
                // Waste warehouses and rows without a warehouse add no stock.
                if (place.getBoolean("waste") || place.getLong("warehouse") == 0L) {
                    continue;
                }
                for (DynamicObject bal : QueryServiceHelper.query("im_inv_realbalance", "material,baseqty",
                        new QFilter[]{new QFilter("org", "=", place.getLong("stockorg")),
                                new QFilter("warehouse", "=", place.getLong("warehouse"))})) {
                    BigDecimal qty = bal.getBigDecimal("baseqty");
                    if (qty != null) {
                        // Stock is keyed by the plan org, not the stock org, and summed over its
                        // warehouses. For example, 5 in one warehouse and 3 in another give 8
                        // under "100-200". Orgs sharing a strategy each get the full amount.
                        stocks.merge(key(e.getKey(), bal.getLong("material")), qty, BigDecimal::add);
                    }
                }
            }
        }
    }

    public static String key(long orgId, long materialId) {
        // Org 100 and material 200 give "100-200".
        return orgId + "-" + materialId;
    }

    /** The material's plan info in the org, or null. */
    public DynamicObject getMaterialPlan(long orgId, long materialId) {
        return materialPlans.get(key(orgId, materialId));
    }

    /** {component id, qty per one parent} rows of the material's BOM in the org; empty when it has none. */
    public List<Object[]> getBom(long orgId, long materialId) {
        // A miss returns a new empty list each time, so adding to it does not change the cache.
        return boms.getOrDefault(key(orgId, materialId), new ArrayList<>());
    }

    /** All BOMs by "org-material". */
    public Map<String, List<Object[]>> getBoms() {
        // The live map: changes made through it last for the rest of the run.
        return boms;
    }

    public long getBaseUnit(long materialId) {
        return baseUnits.getOrDefault(materialId, 0L);
    }

    public OrgBasedCalendarModel getCalendar(long orgId) {
        // Each org's calendar is queried on its first request and kept for the run.
        return calendars.computeIfAbsent(orgId, o -> new OrgBasedCalendarModel(String.valueOf(o)));
    }

    /** On-hand stock by "org-material". */
    public Map<String, BigDecimal> getStocks() {
        // The live map: stock taken from it stays taken for the rest of the run.
        return stocks;
    }
}
