package kd.mmc.mrp.controlnode.framework.runner;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.common.util.DataConversionUtil;
import kd.mmc.mrp.common.util.LocalDateUtil;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.runner.AbstractMRPRunner;

/**
 * Production-line scheduling on a scheme (mrp_pls_scheme), holding the lock mmc.mrp / mrp_pls_scheme on the scheme.
 * The source orders of the scheme's data sources and supply orgs are taken in date order. An order's material is
 * found among the scheme's materials (category A, its manufacturing info) or else its material groups (C); their
 * work centres with a priority other than 0 make it, by priority. A work centre makes per work hour the result
 * (completeresult) of its capacity item taking part in the calculation for that material or group, and works per
 * day the hours of its work shifts marked for calculation. Day by day over the scheme's cycle from the plan date
 * (and not before the order's date) the order takes the hours left on its work centres until it is made; what the
 * cycle cannot hold stays unscheduled. One row per work centre and day (and one per unscheduled rest) goes to the
 * run log's entryentity.
 */
public class MRPRunner4Pls extends AbstractMRPRunner {

    /** A work centre of a material or group: its priority and the quantity it makes per hour. */
    private static final class Candidate {
        long workCentre;
        int priority;
        BigDecimal rate;
    }

    /**
     * Work hours still free per work centre, one slot per day of the cycle, where index 0 is the
     * plan date. All orders share these slots, so an earlier order in the list takes the hours
     * first.
     */
    private final Map<Long, BigDecimal[]> hoursLeft = new HashMap<>();
    private DynamicObjectCollection out;
    /**
     * Loaded records keyed by "entity/id", so each record is read once per runner instance.
     */
    private final Map<String, DynamicObject> records = new HashMap<>();

    @Override
    protected String lockEntity() {
        return "mrp_pls_scheme";
    }

    @Override
    protected String lockId(DynamicObject log) {
        return String.valueOf(log.getLong("plangram"));
    }

    @Override
    protected void execute(IMRPEnvProvider env) {
        DynamicObject log = env.getCaculateLog();
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(log.get("plangram"), "mrp_pls_scheme");
        int cycle = scheme.getInt("cycle");
        // A cycle below 1 would leave every order unscheduled, so the run stops instead.
        if (cycle < 1) {
            throw new KDBizException(ResManager.loadKDString("排程方案未设置排程周期。", "MRPRunner4Pls_0",
                    "mmc-mrp-common"));
        }
        Set<Long> sources = ids(scheme.getDynamicObjectCollection("datasourceentry"), "datasoure");
        if (sources.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("排程方案未设置订单数据源。", "MRPRunner4Pls_1",
                    "mmc-mrp-common"));
        }
        Date planDate = planDate(log);
        LocalDate start = LocalDateUtil.date2LocalDate(planDate);
        // This call also fills hoursLeft, so it must run before any order is scheduled.
        Map<String, List<Candidate>> candidates = candidates(scheme, cycle);
        out = log.getDynamicObjectCollection("entryentity");
        // Rows of an earlier run on this log are dropped, not merged.
        out.clear();
        List<Object[]> orders = new ArrayList<>();
        try (DataSet ds = DataConversionUtil.getPlsOrderDataSet(sources, Collections.emptySet(), false,
                ids(scheme.getDynamicObjectCollection("orgentryentity"), "supplyorg"), null)) {
            for (Row r : ds) {
                orders.add(new Object[]{r.getString("plan_order_billno"), r.getLong("production_org"),
                    r.getLong("materiel_code"), r.getBigDecimal("order_qty"), r.getDate("order_date")});
            }
        }
        Map<Long, List<Object[]>> keysOfMaterial = keysOfMaterials(orders);
        for (Object[] o : orders) {
            // An order without a quantity schedules nothing and writes no row.
            BigDecimal left = o[3] == null ? BigDecimal.ZERO : (BigDecimal) o[3];
            List<Candidate> centres = null;
            // The list is copied because all orders of the material share it and it is sorted per
            // order.
            List<Object[]> keys = new ArrayList<>(keysOfMaterial.getOrDefault((Long) o[2], Collections.emptyList()));
            // False sorts before true, so keys of the order's own org come first. The stable sort
            // keeps A keys ahead of C keys within each org.
            keys.sort(Comparator.comparing(k -> !o[1].equals(k[0])));
            for (Object[] key : keys) {
                // The first key that has work centres wins; later keys never replace it.
                centres = centres == null ? candidates.get((String) key[1]) : centres;
            }
            // Day index of the order's date: plan date the 1st and order date the 4th give 3.
            // Earlier or missing dates start at 0. A date at or past the cycle's end schedules
            // nothing.
            int from = o[4] == null ? 0
                    : (int) Math.max(0, ChronoUnit.DAYS.between(start, LocalDateUtil.date2LocalDate((Date) o[4])));
            // Days run in ascending order, and within a day the centres run by priority. A later
            // centre is used only when the ones before it are full that day.
            for (int d = from; d < cycle && centres != null && left.signum() > 0; d++) {
                for (Candidate c : centres) {
                    BigDecimal[] hours = hoursLeft.get(c.workCentre);
                    // left is checked again because it can reach zero partway through a day.
                    if (left.signum() <= 0 || hours[d].signum() <= 0) {
                        continue;
                    }
                    // The quantity is what the free hours can make, capped at what is left. For
                    // example, 7.5 h at 12 per hour gives 90.0000, and with 50 left the order
                    // takes 50.
                    BigDecimal qty = left.min(hours[d].multiply(c.rate).setScale(4, RoundingMode.HALF_UP));
                    // Hours this takes, e.g. 50 / 12 = 4.1666666667. They are capped at the free
                    // hours so rounding never drives those below zero.
                    BigDecimal used = qty.divide(c.rate, 10, RoundingMode.HALF_UP).min(hours[d]);
                    hours[d] = hours[d].subtract(used);
                    left = left.subtract(qty);
                    // Logged hours are rounded to 2 places (4.17), while hoursLeft keeps 10.
                    add(o, c.workCentre, start.plusDays(d), qty, used.setScale(2, RoundingMode.HALF_UP), null);
                }
            }
            // The rest goes as one row without centre or date. The note tells "no matching centre"
            // apart from "too little capacity".
            if (left.signum() > 0) {
                add(o, 0L, null, left, null, centres == null
                        ? ResManager.loadKDString("无可用工作中心", "MRPRunner4Pls_2", "mmc-mrp-common")
                        : ResManager.loadKDString("周期内产能不足", "MRPRunner4Pls_3", "mmc-mrp-common"));
            }
        }
    }

    /** The work centres of each material (A + manufacturing info id) or group (C + group id), by priority. */
    private Map<String, List<Candidate>> candidates(DynamicObject scheme, int cycle) {
        // Rate keyed by "centre/category id", e.g. "1001/A2002".
        Map<String, BigDecimal> rates = new HashMap<>();
        for (DynamicObject wc : scheme.getDynamicObjectCollection("workcenterentry")) {
            long centre = toLong(wc.get("workcenter_number"));
            // Daily hours of the centre, the same for every day of the cycle. They are zero when
            // no shift is marked.
            BigDecimal hours = BigDecimal.ZERO;
            for (DynamicObject shift : wc.getDynamicObjectCollection("workshiftentry")) {
                if (shift.getBoolean("iscal") && shift.getBigDecimal("worktime") != null) {
                    hours = hours.add(shift.getBigDecimal("worktime"));
                }
            }
            BigDecimal[] days = new BigDecimal[cycle];
            java.util.Arrays.fill(days, hours);
            // A centre listed twice keeps the hours of its last row.
            hoursLeft.put(centre, days);
            for (DynamicObject calc : wc.getDynamicObjectCollection("calcresultsubentry")) {
                BigDecimal rate = calc.getBigDecimal("completeresult");
                // Only positive rates are kept, so scheduling never divides by a zero rate.
                if (calc.getBoolean("ispartincalc_1") && rate != null && rate.signum() > 0) {
                    String category = calc.getString("category_2");
                    rates.put(centre + "/" + category
                            + toLong(calc.get("A".equals(category) ? "material_2" : "materialgroup_2")), rate);
                }
            }
        }
        Map<String, List<Candidate>> result = new HashMap<>();
        for (DynamicObject m : scheme.getDynamicObjectCollection("matcategoryentry")) {
            String category = m.getString("category");
            // Same key form as keysOfMaterials builds, e.g. "C3003".
            String key = category + toLong(m.get("A".equals(category) ? "material" : "materialgroup"));
            List<Candidate> list = new ArrayList<>();
            for (DynamicObject sub : m.getDynamicObjectCollection("workcentersubentry")) {
                Candidate c = new Candidate();
                c.workCentre = toLong(sub.get("workcenter"));
                c.priority = sub.getInt("priority");
                c.rate = rates.get(c.workCentre + "/" + key);
                // A centre is kept only with a nonzero priority, a rate for this key and a row in
                // workcenterentry (so hoursLeft has it).
                if (c.priority != 0 && c.rate != null && hoursLeft.containsKey(c.workCentre)) {
                    list.add(c);
                }
            }
            // Lowest priority number first; equal priorities keep entry order.
            list.sort(Comparator.comparingInt(c -> c.priority));
            // A key without centres stays out, so the order falls through to its next key.
            if (!list.isEmpty()) {
                result.put(key, list);
            }
        }
        return result;
    }

    /**
     * The keys a material is scheduled by, each with the org of its manufacturing info ({org, key}): the infos (A)
     * first, then their groups (C). An order tries the keys of its own org first.
     */
    private static Map<Long, List<Object[]>> keysOfMaterials(List<Object[]> orders) {
        Set<Long> materials = new HashSet<>();
        orders.forEach(o -> materials.add((Long) o[2]));
        Map<Long, List<Object[]>> result = new HashMap<>();
        List<Object[]> groups = new ArrayList<>();
        for (DynamicObject info : QueryServiceHelper.query("bd_materialmftinfo",
                "id, masterid, createorg, mftcontrolentry.materialcontrol group",
                new QFilter[]{new QFilter("masterid", "in", materials)})) {
            List<Object[]> keys = result.computeIfAbsent(info.getLong("masterid"), k -> new ArrayList<>());
            String key = "A" + info.getLong("id");
            // A manufacturing info comes back once per control entry, so its A key is added only
            // once.
            if (keys.stream().noneMatch(k -> key.equals(k[1]))) {
                keys.add(new Object[]{info.getLong("createorg"), key});
            }
            // Group 0 means none, so no C key is added.
            if (info.getLong("group") != 0L) {
                groups.add(new Object[]{info.getLong("masterid"), info.getLong("createorg"), "C" + info.getLong("group")});
            }
        }
        // Groups go in only after all infos, so every A key precedes every C key. The list exists
        // because its info created it.
        groups.forEach(g -> result.get((Long) g[0]).add(new Object[]{g[1], g[2]}));
        return result;
    }

    private void add(Object[] order, long workCentre, LocalDate date, BigDecimal qty, BigDecimal hours, String note) {
        DynamicObject row = out.addNew();
        row.set("orderno", order[0]);
        row.set("org", record(order[1], "bos_org"));
        row.set("material", record(order[2], "bd_material"));
        // Work centre 0 marks an unscheduled rest.
        row.set("workcentre", workCentre == 0L ? null : record(workCentre, "mpdm_workcentre"));
        row.set("scheduledate", LocalDateUtil.localDate2Date(date));
        row.set("qty", qty);
        row.set("worktime", hours);
        row.set("note", note);
    }

    /** The record, read once per run. */
    private DynamicObject record(Object pk, String entity) {
        return records.computeIfAbsent(entity + "/" + pk,
                k -> BusinessDataServiceHelper.loadSingleFromCache(pk, entity));
    }

    private static Set<Long> ids(DynamicObjectCollection rows, String field) {
        Set<Long> ids = new HashSet<>();
        for (DynamicObject row : rows) {
            // Zero ids are left out; the set drops duplicates.
            if (toLong(row.get(field)) != 0L) {
                ids.add(toLong(row.get(field)));
            }
        }
        return ids;
    }
}
