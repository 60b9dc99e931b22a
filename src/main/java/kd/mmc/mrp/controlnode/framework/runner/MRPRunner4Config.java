package kd.mmc.mrp.controlnode.framework.runner;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mrp.common.util.DateUtils;
import kd.mmc.mrp.common.util.ForecastUtils;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.runner.AbstractMRPRunner;
import kd.mmc.mrp.integrate.KDCloudCPSEnv;
import kd.mmc.mrp.integrate.entity.CacheDatas;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.model.date.OrgBasedCalendarModel;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.utils.DataSourceUtil;

/**
 * The global MRP run of a plan program. Phases: the program, master data and calendars are loaded; the demand and
 * supply rows are read through the registered data sources, the on-hand stock through the inventory strategies;
 * materials are netted per org in low-level-code order, each by date within the horizon: stock first, then the
 * existing supplies by date, and what is left short becomes a planned order (mrp_planorder) started the material's
 * lead time (work days on the org calendar) before its need; a manufactured material's planned order passes its
 * components' needs down through its BOM. Existing supplies that come too early or late, or are not needed, get an
 * adjust suggestion (mrp_adjustsuggest); purchased materials' planned quantities go into the purchase forecast
 * (mrp_pur_fctdata) by the buckets of the date set (mrp_dateset); every row of the run goes into mrp_calcdetail.
 */
public class MRPRunner4Config extends AbstractMRPRunner {
    private static final String ALGO = "MRPRunner4Config";
    private static final String PLANORDER = "mrp_planorder";

    /** One row of the calculation: D demand, R dependent demand, S supply, K stock, P planned order. */
    static final class Line {
        final String type;
        long org;
        long material;
        long unit;
        long billId;
        long billEntryId;
        long warehouse;
        int seq;
        String srcBill;
        String billNo;
        BigDecimal qty;
        /**
         * Quantity not yet covered (a demand) or not yet used (a supply or stock); it starts equal
         * to qty.
         */
        BigDecimal left;
        Date date;
        /**
         * For a supply: the need date of the first demand it covered, null while unused.
         */
        Date needDate;
        /**
         * Only planned orders have a start date.
         */
        Date startDate;
        /** The line whose shortage made this one: a planned order's demand, a dependent demand's planned order. */
        Line parent;

        Line(String type) {
            this.type = type;
        }
    }

    private CacheDatas cache;
    private PlanModel model;
    private DynamicObject log;
    /** A kit analysis (KDCloudCPSEnv): it plans no orders, and a need counts as covered only by what is there by then. */
    private boolean kit;
    /**
     * Keyed by "org-material"; planning adds dependent demands to these lists while netting runs.
     */
    final Map<String, List<Line>> demands = new HashMap<>();
    private final Map<String, List<Line>> supplies = new HashMap<>();
    /**
     * Creation order; each planned order's sequence and bill number come from this list's size.
     */
    final List<Line> planned = new ArrayList<>();
    /**
     * Every line in the order it was made; saved as is.
     */
    final List<Line> details = new ArrayList<>();
    /**
     * {supply line, suggestion code "0"/"1"/"2", suggested date or null}.
     */
    private final List<Object[]> suggestions = new ArrayList<>();

    @Override
    protected void execute(IMRPEnvProvider env) {
        log = env.getCaculateLog();
        kit = env instanceof KDCloudCPSEnv;
        cache = (CacheDatas) env.getService(CacheDatas.class);
        cache.init();
        model = (PlanModel) env.getService(PlanModel.class);
        model.init();
        // Also a precondition of collect, which takes the first org for rows that have none.
        if (model.getOrgInvStrategies().isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("计划方案未设置计划组织。", "MRPRunner4Config_0",
                    "mmc-mrp-common"));
        }
        long programId = model.getProgram().getLong("id");
        // Old unreleased planned orders are deleted before new ones are made; a null filter skips
        // the delete, and a kit analysis keeps them because it plans none.
        QFilter[] replaced = replacedPlanOrders(programId);
        if (replaced != null && !kit) {
            DeleteServiceHelper.delete(PLANORDER, replaced);
        }
        // Register ids must be numeric text, or Long.valueOf throws.
        for (String reg : requireRegisters(env)) {
            collect(Long.valueOf(reg), "D", demands);
        }
        for (String reg : model.getEnabledSupplys()) {
            collect(Long.valueOf(reg), "S", supplies);
        }
        // Netting starts only after all demands and supplies are read, because every material
        // draws on all of its supplies.
        calculate();
        saveResults(env, programId);
    }

    /** The demand registers the run reads: by default the program's enabled ones. */
    protected Collection<String> requireRegisters(IMRPEnvProvider env) {
        return model.getEnabledRequires();
    }

    /**
     * Writes the results: a kit analysis (KDCloudCPSEnv) the kit state of its demand lines; else the planned orders,
     * adjust suggestions, purchase forecast and details.
     */
    protected void saveResults(IMRPEnvProvider env, long programId) {
        if (env instanceof KDCloudCPSEnv) {
            // Only independent demand lines (D) get a kit state, not dependent ones (R).
            saveKitResults(details.stream().filter(l -> "D".equals(l.type)).toList());
            return;
        }
        savePlanOrders(programId);
        saveSuggestions();
        savePurForecast(programId);
        saveDetails("mrp_calcdetail", programId);
    }

    /**
     * Kit state of demand lines: what stock and the supplies due by the line's date cover (kitqty) and what is short
     * (shortqty), and whether all lines of the line's bill are covered (iskit); every line goes to mrp_cps_detail, a
     * short one also to mrp_cps_shortage.
     */
    void saveKitResults(List<Line> lines) {
        Set<Long> shortBills = new HashSet<>();
        // A bill counts as short if any of its lines is short, so all lines sharing a billId share
        // one iskit value.
        lines.stream().filter(d -> d.left.signum() > 0).forEach(d -> shortBills.add(d.billId));
        List<DynamicObject> rows = new ArrayList<>();
        for (Line d : lines) {
            // A short line is written twice with the same values: once as detail, once as
            // shortage.
            for (String entity : d.left.signum() > 0 ? new String[]{"mrp_cps_detail", "mrp_cps_shortage"}
                    : new String[]{"mrp_cps_detail"}) {
                DynamicObject row = ORM.create().newDynamicObject(entity);
                row.set("caculatelog", log.getString("number"));
                row.set("org", d.org);
                row.set("material", d.material);
                row.set("baseunit", d.unit);
                row.set("billtype", d.srcBill);
                row.set("billno", d.billNo);
                row.set("billid", d.billId);
                row.set("billentryid", d.billEntryId);
                row.set("billentryseq", d.seq);
                row.set("date", d.date);
                row.set("qty", d.qty);
                // E.g. qty 10 with 3 left uncovered: kitqty 7, shortqty 3.
                row.set("kitqty", d.qty.subtract(d.left));
                row.set("shortqty", d.left);
                row.set("iskit", !shortBills.contains(d.billId));
                rows.add(row);
            }
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }

    /** Reads the rows of a data source that belong to the program's orgs and lie within their horizons. */
    private void collect(Long register, String type, Map<String, List<Line>> into) {
        Set<Long> orgs = model.getOrgInvStrategies().keySet();
        for (Map<String, Object> row : DataSourceUtil.queryRows(register, null, ALGO)) {
            Line line = new Line(type);
            line.material = toLong(row.get(RequireField.MATERIAL.getName()));
            line.qty = (BigDecimal) row.get(RequireField.QTY.getName());
            line.date = (Date) row.get(RequireField.DATE.getName());
            line.org = toLong(row.get(RequireField.PRODUCTIONORGUNIT.getName()));
            // A row without an org goes to the first org of the strategies; which one that is
            // follows the map's iteration order. This comes before the org check so such rows are
            // kept.
            if (line.org == 0L) {
                line.org = orgs.iterator().next();
            }
            // Dropped: no material, missing, zero or negative quantity, no date, an org outside
            // the program, or a row the subclass excludes.
            if (line.material == 0L || line.qty == null || line.qty.signum() <= 0 || line.date == null
                    || !orgs.contains(line.org) || !takesPart(type, line.org, line.material, row)) {
                continue;
            }
            line.date = OrgBasedCalendarModel.dayOf(line.date);
            // Rows after the org's horizon end are dropped; a row on the end date stays.
            if (line.date.after(model.getEndDate(cache.getCalendar(line.org)))) {
                continue;
            }
            line.unit = toLong(row.get(RequireField.BASEUNIT.getName()));
            // Without a unit in the row, the material's base unit is used.
            line.unit = line.unit == 0L ? cache.getBaseUnit(line.material) : line.unit;
            line.billId = toLong(row.get(RequireField.BILLID.getName()));
            line.billEntryId = toLong(row.get(RequireField.BILLENTRYID.getName()));
            line.seq = (int) toLong(row.get(RequireField.BILLENTRYSEQ.getName()));
            line.warehouse = toLong(row.get(RequireField.WAREHOUSE.getName()));
            Object number = row.get(RequireField.BILLNUMBER.getName());
            line.billNo = number == null ? "" : number.toString();
            line.srcBill = (String) row.get("srcbill");
            line.left = line.qty;
            into.computeIfAbsent(CacheDatas.key(line.org, line.material), k -> new ArrayList<>()).add(line);
            details.add(line);
        }
    }

    /** The unreleased planned orders the run replaces (null: none): by default all of the program's. */
    protected QFilter[] replacedPlanOrders(long programId) {
        return new QFilter[]{new QFilter("plangram", "=", programId), new QFilter("billstatus", "=", "A")};
    }

    /** Whether a data-source row (type D demand, S supply) of the org and material takes part: by default all do. */
    protected boolean takesPart(String type, long org, long material, Map<String, Object> row) {
        return true;
    }

    /** Nets every org and material, parents before their components. */
    void calculate() {
        Map<Long, Integer> levels = lowLevelCodes();
        // Sorted, so within one level keys are netted in text order (e.g. "10-5" before "2-3"),
        // which makes the numbering of planned orders repeatable.
        TreeSet<String> keys = new TreeSet<>(demands.keySet());
        keys.addAll(supplies.keySet());
        // Keys with stock only are netted as well, so their stock line still reaches the details.
        keys.addAll(cache.getStocks().keySet());
        int maxLevel = levels.values().stream().mapToInt(Integer::intValue).max().orElse(0);
        for (int level = 0; level <= maxLevel; level++) {
            // Copied each level because planning adds component keys while netting. A component
            // always has a higher low-level code than its parent, so it is netted in a later pass,
            // after every parent has added its demand.
            for (String key : new ArrayList<>(keys)) {
                if (levels.getOrDefault(materialOf(key), 0) == level) {
                    net(key, keys);
                }
            }
        }
    }

    /** Low-level code of each material: 0 at the top, one more than its deepest parent below. */
    private Map<Long, Integer> lowLevelCodes() {
        Map<Long, Integer> levels = new HashMap<>();
        Map<String, List<Object[]>> boms = cache.getBoms();
        int rounds = 0;
        boolean changed = true;
        while (changed) {
            changed = false;
            // Without a cycle the codes settle in at most boms.size() + 1 rounds; a cycle (A in B,
            // B in A) raises them forever, so more rounds mean a cycle.
            if (rounds++ > boms.size() + 1) {
                throw new KDBizException(ResManager.loadKDString("BOM存在循环嵌套。", "MRPRunner4Config_1",
                        "mmc-mrp-common"));
            }
            for (Map.Entry<String, List<Object[]>> bom : boms.entrySet()) {
                // Codes are per material across all orgs, so one material shares a single code in
                // every org.
                int childLevel = levels.getOrDefault(materialOf(bom.getKey()), 0) + 1;
                for (Object[] comp : bom.getValue()) {
                    // Codes are only raised, never lowered, so each ends at the deepest path: 1 +
                    // the deepest parent.
                    if (levels.getOrDefault((Long) comp[0], 0) < childLevel) {
                        levels.put((Long) comp[0], childLevel);
                        changed = true;
                    }
                }
            }
        }
        return levels;
    }

    private void net(String key, Set<String> keys) {
        // A copy, so sorting it does not reorder the stored demand list.
        List<Line> gross = new ArrayList<>(demands.getOrDefault(key, new ArrayList<>()));
        // Same-day demands are ordered by type, "D" before "R", so independent demand takes stock
        // first.
        gross.sort(Comparator.comparing((Line l) -> l.date).thenComparing(l -> l.type));
        List<Line> sups = supplies.getOrDefault(key, new ArrayList<>());
        // Sorted in place; the earliest supply is used first.
        sups.sort(Comparator.comparing(l -> l.date));
        BigDecimal onHand = cache.getStocks().getOrDefault(key, BigDecimal.ZERO);
        Line stock = null;
        // Only positive stock gets a stock line.
        if (onHand.signum() > 0) {
            stock = new Line("K");
            // Key is "org-material"; both parts are parsed back to ids.
            String[] parts = key.split("-");
            stock.org = Long.parseLong(parts[0]);
            stock.material = Long.parseLong(parts[1]);
            stock.unit = cache.getBaseUnit(stock.material);
            stock.qty = onHand;
            stock.date = model.getPlanDate();
            details.add(stock);
        }
        for (Line d : gross) {
            // Past-due demand is treated as needed on the plan date.
            Date needDate = d.date.before(model.getPlanDate()) ? model.getPlanDate() : d.date;
            BigDecimal need = d.qty;
            // Stock is used before any supply.
            BigDecimal take = onHand.min(need);
            onHand = onHand.subtract(take);
            need = need.subtract(take);
            for (Line s : sups) {
                if (need.signum() <= 0) {
                    break;
                }
                // In a kit analysis a supply due after the need cannot cover it; otherwise a late
                // supply still covers, and later gets a suggestion to come forward.
                if (s.left.signum() > 0 && !(kit && s.date.after(needDate))) {
                    take = s.left.min(need);
                    s.left = s.left.subtract(take);
                    need = need.subtract(take);
                    // Demands are taken in date order, so this keeps the earliest need the supply
                    // served.
                    if (s.needDate == null) {
                        s.needDate = needDate;
                    }
                }
            }
            d.left = need;
            // A kit analysis plans nothing; the remainder stays as the shortage.
            if (need.signum() > 0 && !kit) {
                plan(d, need, needDate, keys);
            }
        }
        if (stock != null) {
            stock.left = onHand;
        }
        for (Line s : sups) {
            // Untouched supply gets code "0" with no date. A used one has a need date: later than
            // the supply date → "1", earlier → "2", equal → no suggestion.
            if (s.left.compareTo(s.qty) == 0) {
                suggestions.add(new Object[]{s, "0", null});
            } else if (s.needDate.after(s.date)) {
                suggestions.add(new Object[]{s, "1", s.needDate});
            } else if (s.needDate.before(s.date)) {
                suggestions.add(new Object[]{s, "2", s.needDate});
            }
        }
    }

    /** A planned order for the shortage, and the needs of its components when the material is made. */
    private void plan(Line demand, BigDecimal qty, Date needDate, Set<String> keys) {
        DynamicObject matPlan = cache.getMaterialPlan(demand.org, demand.material);
        // Without a material plan the lead time is 0 and the order starts on its need date.
        int leadTime = matPlan == null ? 0 : matPlan.getInt("fixedleadtime");
        Line p = new Line("P");
        p.org = demand.org;
        p.material = demand.material;
        p.unit = demand.unit == 0L ? cache.getBaseUnit(demand.material) : demand.unit;
        p.qty = qty;
        p.left = qty;
        p.date = needDate;
        p.startDate = cache.getCalendar(p.org).minusWorkDays(needDate, leadTime);
        p.parent = demand;
        // The start is moved up to the plan date unless past dates are allowed; components are
        // then needed on that moved date.
        if (!model.isAllowDateInPast() && p.startDate.before(model.getPlanDate())) {
            p.startDate = model.getPlanDate();
        }
        p.srcBill = PLANORDER;
        // E.g. the 12th planned order of the run gets "<log number>-0012"; the number is unique
        // only within this run.
        p.billNo = String.format("%s-%04d", log.getString("number"), planned.size() + 1);
        p.seq = planned.size() + 1;
        planned.add(p);
        details.add(p);
        // Only made materials pass their need to components; purchased ones and materials without
        // a plan stop here.
        if (matPlan == null || !CacheDatas.ATTR_MADE.equals(matPlan.getString("materialattr"))) {
            return;
        }
        for (Object[] comp : cache.getBom(p.org, p.material)) {
            Line r = new Line("R");
            r.org = p.org;
            r.material = (Long) comp[0];
            r.unit = cache.getBaseUnit(r.material);
            // Component need = planned qty × per-unit qty, a missing one counted as 1; e.g. 5 × 2
            // = 10.
            r.qty = qty.multiply(comp[1] == null ? BigDecimal.ONE : (BigDecimal) comp[1]);
            r.left = r.qty;
            // Components are needed when the parent order starts.
            r.date = p.startDate;
            r.srcBill = PLANORDER;
            r.parent = p;
            r.billNo = p.billNo;
            String key = CacheDatas.key(r.org, r.material);
            // Registered in demands and keys so the component is netted in its later pass.
            demands.computeIfAbsent(key, k -> new ArrayList<>()).add(r);
            keys.add(key);
            details.add(r);
        }
    }

    private void savePlanOrders(long programId) {
        List<DynamicObject> orders = new ArrayList<>();
        for (Line p : planned) {
            orders.add(planOrder(PLANORDER, p, programId));
        }
        SaveServiceHelper.save(orders.toArray(new DynamicObject[0]));
    }

    /** The planned order (of the entity: mrp_planorder or a simulated one) of a planned line. */
    DynamicObject planOrder(String entity, Line p, long programId) {
        DynamicObject matPlan = cache.getMaterialPlan(p.org, p.material);
        DynamicObject order = ORM.create().newDynamicObject(entity);
        order.set("billno", p.billNo);
        // The same status replacedPlanOrders deletes, so the program's next run replaces these
        // orders.
        order.set("billstatus", "A");
        order.set("org", p.org);
        order.set("supplyorg", p.org);
        order.set("inwarorg", p.org);
        order.set("materiel", p.material);
        order.set("materialplanid", matPlan == null ? 0L : matPlan.getLong("id"));
        order.set("materialattr", matPlan == null ? null : matPlan.getString("materialattr"));
        order.set("baseunit", p.unit);
        order.set("orderqty", p.qty);
        order.set("startdate", p.startDate);
        order.set("demanddate", p.date);
        order.set("plangram", programId);
        order.set("caculatelog", log.getString("number"));
        return order;
    }

    private void saveSuggestions() {
        List<DynamicObject> rows = new ArrayList<>();
        Date now = new Date();
        for (Object[] sug : suggestions) {
            Line s = (Line) sug[0];
            DynamicObject matPlan = cache.getMaterialPlan(s.org, s.material);
            DynamicObject row = ORM.create().newDynamicObject("mrp_adjustsuggest");
            // Suggestions refer to the run by its log id; the other results refer to it by its log
            // number.
            row.set("plannum", log.getLong("id"));
            row.set("entryseq", rows.size() + 1);
            row.set("supplyorg", s.org);
            row.set("materiel", s.material);
            row.set("materialattr", matPlan == null ? null : matPlan.getString("materialattr"));
            row.set("billtype", s.srcBill);
            row.set("billno", s.billNo);
            row.set("lineno", String.valueOf(s.seq));
            row.set("billid", s.billId);
            row.set("billentryid", s.billEntryId);
            row.set("qty", s.qty);
            row.set("baseunit", s.unit);
            row.set("adjustsuggest", sug[1]);
            row.set("origindate", s.date);
            // The suggested date starts as the need date, null for code "0".
            row.set("suggestdate", sug[2]);
            row.set("adjustdate", sug[2]);
            row.set("adjuststrategy", "A"); // adjust the whole supply line
            row.set("schduler", matPlan == null ? 0L : matPlan.getLong("operator"));
            row.set("releasestatus", false);
            row.set("creator", log.get("creator"));
            row.set("createtime", now);
            rows.add(row);
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }

    /** Purchased materials' planned quantities by org and material, bucketed by the date set. */
    private void savePurForecast(long programId) {
        List<Date[]> buckets = buckets();
        List<String> cols = new ArrayList<>();
        for (Date[] b : buckets) {
            // A one-day bucket is labelled by its date, a longer one by "first-last".
            cols.add(b[0].equals(b[1]) ? DateUtils.formatDate(b[0])
                    : DateUtils.formatDate(b[0]) + "-" + DateUtils.formatDate(b[1]));
        }
        Map<String, Map<String, BigDecimal>> qtys = new LinkedHashMap<>();
        Map<String, Line> firsts = new LinkedHashMap<>();
        for (Line p : planned) {
            DynamicObject matPlan = cache.getMaterialPlan(p.org, p.material);
            if (matPlan == null || !CacheDatas.ATTR_PURCHASED.equals(matPlan.getString("materialattr"))) {
                continue;
            }
            String key = CacheDatas.key(p.org, p.material);
            // The first purchased planned order of each org and material gives the forecast row
            // its unit, org and operator.
            firsts.putIfAbsent(key, p);
            Map<String, BigDecimal> byCol = qtys.computeIfAbsent(key, k -> new LinkedHashMap<>());
            for (int i = 0; i < buckets.size(); i++) {
                // A date before the first bucket goes into the first; otherwise into the first
                // bucket whose last day is on or after it. E.g. buckets days 1–7 and 8–14: day 9
                // goes into the second. A date after the last bucket lands in no column.
                if (i == 0 && p.date.before(buckets.get(0)[0]) || !p.date.after(buckets.get(i)[1])) {
                    byCol.merge(cols.get(i), p.qty, BigDecimal::add);
                    break;
                }
            }
        }
        // Without purchased planned orders nothing is written, and older forecasts keep their
        // latest flag.
        if (qtys.isEmpty()) {
            return;
        }
        // Earlier forecasts of the program lose the latest flag before the new one is saved, so
        // only the new one carries it.
        DynamicObject[] olds = BusinessDataServiceHelper.load("mrp_pur_fctdata", "id,is_latest_data",
                new QFilter[]{new QFilter("plangram", "=", programId)});
        for (DynamicObject old : olds) {
            old.set("is_latest_data", false);
        }
        SaveServiceHelper.update(olds);
        DynamicObject head = ORM.create().newDynamicObject("mrp_pur_fctdata");
        head.set("caculatelog", log.getString("number"));
        head.set("plangram", programId);
        head.set("createorg", log.get("createorg"));
        // All column labels in bucket order; date_qty_tag holds only the columns that got a
        // quantity.
        head.set("dateinfo_tag", SerializationUtils.toJsonString(cols));
        head.set("is_latest_data", true);
        DynamicObjectCollection entries = head.getDynamicObjectCollection("entryentity");
        for (Map.Entry<String, Map<String, BigDecimal>> e : qtys.entrySet()) {
            Line p = firsts.get(e.getKey());
            DynamicObject matPlan = cache.getMaterialPlan(p.org, p.material);
            BigDecimal total = e.getValue().values().stream().reduce(BigDecimal.ZERO, BigDecimal::add);
            // Two entry rows per material, datatype A and B, with the same values.
            for (String dataType : new String[]{"A", "B"}) {
                DynamicObject row = entries.addNew();
                row.set("material", p.material);
                row.set("unit", p.unit);
                // Never null here: only keys with a purchased material plan reached qtys.
                row.set("operator", matPlan.getLong("operator"));
                row.set("org", p.org);
                row.set("purorg", p.org);
                row.set("datatype", dataType);
                row.set("date_qty_tag", SerializationUtils.toJsonString(e.getValue()));
                row.set("totalqty", total);
                row.set("wasteqty", BigDecimal.ZERO);
                row.set("ispublished", "0");
                row.set("issplited", "N");
                row.set("remarks", "");
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{head});
    }

    /**
     * The buckets {first day, last day} from the plan date: the rows of the org's date set (mrp_dateset, entryentity:
     * datetype D day / W week / M month, periods), then weeks up to the end of the horizon.
     */
    List<Date[]> buckets() {
        // The latest horizon end over all orgs, and not before the plan date.
        Date end = model.getPlanDate();
        for (Long org : model.getOrgInvStrategies().keySet()) {
            Date orgEnd = model.getEndDate(cache.getCalendar(org));
            end = orgEnd.after(end) ? orgEnd : end;
        }
        Object dateSetId = ForecastUtils.getDateSetId(log.getLong("createorg"));
        List<Date[]> buckets = new ArrayList<>();
        Calendar c = Calendar.getInstance();
        c.setTime(model.getPlanDate());
        if (dateSetId != null) {
            for (DynamicObject row : QueryServiceHelper.query("mrp_dateset",
                    "entryentity.datetype datetype,entryentity.periods periods",
                    new QFilter[]{new QFilter("id", "=", dateSetId)})) {
                String type = row.getString("datetype");
                // Rows without a type are skipped; a type other than D or M counts as weeks.
                for (int i = 0; type != null && i < row.getInt("periods"); i++) {
                    buckets.add(nextBucket(c, "D".equals(type) ? Calendar.DATE
                            : "M".equals(type) ? Calendar.MONTH : Calendar.WEEK_OF_YEAR));
                }
            }
        }
        // Weekly buckets continue while the next one starts on or before the end, so the last week
        // may run past it.
        while (!c.getTime().after(end)) {
            buckets.add(nextBucket(c, Calendar.WEEK_OF_YEAR));
        }
        return buckets;
    }

    /**
     * Advances c by one unit; the bucket runs from the old c to the day before the new one. E.g. a
     * month bucket from the 15th of January ends on the 14th of February, and the next bucket
     * starts on the 15th.
     */
    private static Date[] nextBucket(Calendar c, int unit) {
        Date first = c.getTime();
        c.add(unit, 1);
        Calendar last = (Calendar) c.clone();
        last.add(Calendar.DATE, -1);
        return new Date[]{first, last.getTime()};
    }

    /** Every line of the run as a row of the entity (mrp_calcdetail, or the simulation's detail). */
    void saveDetails(String entity, long programId) {
        List<DynamicObject> rows = new ArrayList<>();
        // Order: the rows read, then for each netted key its stock line and the planned and
        // dependent lines made there.
        for (Line l : details) {
            DynamicObject row = ORM.create().newDynamicObject(entity);
            row.set("caculatelog", log.getString("number"));
            row.set("mrpplan", programId);
            row.set("detailtype", l.type);
            row.set("org", l.org);
            row.set("material", l.material);
            row.set("baseunit", l.unit);
            row.set("billtype", l.srcBill);
            row.set("billno", l.billNo);
            row.set("billid", l.billId);
            row.set("billentryid", l.billEntryId);
            row.set("billentryseq", l.seq);
            row.set("warehouse", l.warehouse);
            row.set("date", l.date);
            row.set("startdate", l.startDate);
            row.set("qty", l.qty);
            row.set("leftqty", l.left);
            rows.add(row);
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }

    /** The material of an "org-material" key. */
    static long materialOf(String orgMaterialKey) {
        // Text after the first dash, e.g. "12-345" → 345.
        return Long.parseLong(orgMaterialKey.substring(orgMaterialKey.indexOf('-') + 1));
    }
}
