package kd.mmc.mrp.controlnode.framework.runner;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.runner.AbstractMRPRunner;
import kd.mmc.mrp.model.date.OrgBasedCalendarModel;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.utils.DataSourceUtil;

/**
 * A resource plan (scheme type 1: plan model needs, list model supplies) or resource assessment (type 2: requirement
 * model needs, supply model supplies) on a scheme (mrp_res_scheme). A check group set to "1" is not checked; a checked
 * group reads the rows of its entry's data sources (mrp_resource_dataconfig) of the run's org dated up to its days
 * after the plan date, that day included (no limit for 0 days). Per org and resource each need, in date order, takes
 * the supplies dated on or before it (ontimeqty), then later ones (lateqty); what is left is short (shortqty). Its
 * result uses the codes the product reads on tool need plans (msplan_toolneedplan.result): B met (the
 * customer-supplied shortage list leaves B out), C met late, D short. One row per need goes to the run log's
 * entryentity; the run holds the lock mmc.mrp / ResourcePlanExec on the scheme.
 */
public class MRPRunner4Res extends AbstractMRPRunner {
    /**
     * Passed to every data source query of this runner.
     */
    private static final String ALGO = "MRPRunner4Res";
    /** Check group, its days, its entry, the entry's data source field; needs first, then supplies. */
    private static final String[][] PLAN_GROUPS = {{"chkgroupplan", "planday", "planentity", "planresource"},
        {"chkgrouplist", "listday", "listentity", "listresource"}};
    private static final String[][] ASSESS_GROUPS = {{"chkgroupreq", "reqday", "reqentity", "reqresource"},
        {"chkgroupsupply", "supplyday", "supplyentity", "supplyresource"}};

    /** A need or supply row of a data source. */
    private static final class Line {
        long org;
        long material;
        String srcBill;
        String billNo;
        Date date;
        BigDecimal qty;
    }

    @Override
    protected String lockEntity() {
        return "ResourcePlanExec";
    }

    @Override
    protected String lockId(DynamicObject log) {
        return String.valueOf(log.getLong("plangram"));
    }

    @Override
    protected void execute(IMRPEnvProvider env) {
        DynamicObject log = env.getCaculateLog();
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(log.get("plangram"), "mrp_res_scheme");
        // Any type other than "2" runs as a resource plan.
        String[][] groups = "2".equals(scheme.getString("chkgroupplantype")) ? ASSESS_GROUPS : PLAN_GROUPS;
        Date planDate = planDate(log);
        // Rows of other orgs are dropped, and rows without an org count as this org.
        long org = toLong(log.get("createorg"));
        Map<String, List<Line>> needs = read(scheme, groups[0], planDate, org);
        Map<String, List<Line>> supplies = read(scheme, groups[1], planDate, org);
        // This is checked after both reads. A checked need group with no rows gives an empty
        // result, not this error.
        if (needs == null) {
            throw new KDBizException(ResManager.loadKDString("方案未检查任何需求，请先设置需求的检查组和模型。",
                    "MRPRunner4Res_0", "mmc-mrp-common"));
        }
        DynamicObjectCollection rows = log.getDynamicObjectCollection("entryentity");
        // Rows of an earlier run on this log are replaced.
        rows.clear();
        for (Map.Entry<String, List<Line>> e : needs.entrySet()) {
            // One list serves every need of the key, and take lowers its quantities, so earlier
            // needs draw first. Without supplies every need is short.
            List<Line> free = supplies == null ? new ArrayList<>() : supplies.getOrDefault(e.getKey(), new ArrayList<>());
            for (Line need : e.getValue()) {
                // Example: a need of 100 on the 10th, with supplies of 30 on the 5th, 50 on the
                // 12th and 40 on the 20th. This gives on time 30, late 70, short 0 and result C,
                // and 20 stays on the 20th for the next need.
                BigDecimal onTime = take(free, need.date, need.qty);
                // When the first pass fell short it drained every earlier supply, so this pass
                // takes only later ones.
                BigDecimal late = take(free, null, need.qty.subtract(onTime));
                BigDecimal shortQty = need.qty.subtract(onTime).subtract(late);
                DynamicObject row = rows.addNew();
                row.set("org", BusinessDataServiceHelper.loadSingleFromCache(need.org, "bos_org"));
                row.set("material", BusinessDataServiceHelper.loadSingleFromCache(need.material, "bd_material"));
                row.set("srcbill", need.srcBill);
                row.set("billno", need.billNo);
                row.set("reqdate", need.date);
                row.set("reqqty", need.qty);
                row.set("ontimeqty", onTime);
                row.set("lateqty", late);
                row.set("shortqty", shortQty);
                row.set("result", shortQty.signum() > 0 ? "D" : late.signum() > 0 ? "C" : "B");
            }
        }
    }

    /** Takes from the supplies (dated up to the date; any date when null) what is lacking; returns what it took. */
    private static BigDecimal take(List<Line> free, Date until, BigDecimal lack) {
        BigDecimal taken = BigDecimal.ZERO;
        for (Line s : free) {
            // A lack of zero or less takes nothing.
            if (taken.compareTo(lack) >= 0) {
                break;
            }
            // A supply dated the same day as the need counts as on time. Used-up supplies stay in
            // the list at zero.
            if (s.qty.signum() > 0 && (until == null || !s.date.after(until))) {
                BigDecimal q = s.qty.min(lack.subtract(taken));
                s.qty = s.qty.subtract(q);
                taken = taken.add(q);
            }
        }
        return taken;
    }

    /** The rows of a checked group by org and material in date order; null when the group is not checked. */
    private static Map<String, List<Line>> read(DynamicObject scheme, String[] group, Date planDate, long org) {
        if ("1".equals(scheme.getString(group[0]))) {
            return null;
        }
        int days = scheme.getInt(group[1]);
        Date end = null;
        // end is the day plan date + days + 1, and rows must fall before it. Plan date the 1st
        // with 3 days keeps rows up to the 4th; 0 or fewer days set no limit.
        if (days > 0) {
            Calendar c = Calendar.getInstance();
            c.setTime(planDate);
            c.add(Calendar.DAY_OF_MONTH, days + 1);
            end = OrgBasedCalendarModel.dayOf(c.getTime());
        }
        List<Line> lines = new ArrayList<>();
        for (DynamicObject entry : scheme.getDynamicObjectCollection(group[2])) {
            long config = toLong(entry.get(group[3]));
            // An entry without a data source is skipped.
            if (config == 0L) {
                continue;
            }
            for (Map<String, Object> r : DataSourceUtil.queryRows(config, null, ALGO)) {
                Line line = new Line();
                line.org = toLong(r.get(RequireField.PRODUCTIONORGUNIT.getName()));
                line.org = line.org == 0L ? org : line.org;
                line.material = toLong(r.get(RequireField.MATERIAL.getName()));
                line.qty = (BigDecimal) r.get(RequireField.QTY.getName());
                line.date = (Date) r.get(RequireField.DATE.getName());
                Object no = r.get(RequireField.BILLNUMBER.getName());
                line.billNo = no == null ? "" : no.toString();
                line.srcBill = (String) r.get("srcbill");
                // Rows without a material, a positive quantity or a date are dropped.
                if (line.org == org && line.material != 0L && line.qty != null && line.qty.signum() > 0
                        && line.date != null && (end == null || line.date.before(end))) {
                    lines.add(line);
                }
            }
        }
        // Stable sort: rows of the same date keep entry and query order.
        lines.sort(Comparator.comparing((Line l) -> l.date));
        // Keys keep the order of their earliest row, and needs are worked in that order.
        Map<String, List<Line>> byKey = new LinkedHashMap<>();
        for (Line l : lines) {
            byKey.computeIfAbsent(l.org + "_" + l.material, k -> new ArrayList<>()).add(l);
        }
        return byKey;
    }
}
