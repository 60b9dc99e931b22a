package kd.mmc.mrp.controlnode.framework.runner;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mrp.common.util.DateUtils;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.integrate.KDCloudCPSEnv;
import kd.mmc.mrp.integrate.entity.CacheDatas;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.model.date.OrgBasedCalendarModel;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mpscmm.common.enums.MaterialAttrEnum;

/**
 * The run of selected bill lines: the global run's netting, with the demand read only from the given lines of the
 * given demand registers (and of the given materials); it replaces no planned order. By its environment and log:
 * <ul>
 * <li>a kit analysis (KDCloudCPSEnv, no lines given): the program's demand, plus the registers the caller set aside
 * as kit objects (custom params cps_resourceregister_&lt;source bill&gt;); the kit state of those registers' lines
 * (of all demand lines when none are set aside);</li>
 * <li>a simulation (custom param simulationbillid): lines without a source bill are the bill's own rows read through
 * its register; simulated planned orders (mrp_simulateorder, collaborative parts mrp_simcolorder; planoperatenum =
 * log number), details (mrp_simulationdetail) and the bill's result entries; the bill becomes simulated (B);</li>
 * <li>its promotion (operatmodekey mrp_selectbillplan): the demand on its promised dates; real planned orders and
 * details (mrp_calcdetail); the bill becomes promoted (C).</li>
 * </ul>
 */
public class MRPRunner4SPlan extends MRPRunner4Config {
    /**
     * Followed by the source bill id to form the custom param name.
     */
    private static final String KIT_PARAM = "cps_resourceregister_";
    /**
     * At most this many date columns, d_qty1 to d_qty20.
     */
    private static final int COLUMNS = 20;
    private final Map<Long, List<Object[]>> bills;
    private final Set<String> materialIds;
    /**
     * 0 is kept too: a given row without an entry lets the simulated bill's own rows in.
     */
    private final Set<Long> entryIds = new HashSet<>();
    /**
     * Entry id -> promised date millis, only where that value is positive.
     */
    private final Map<Long, Long> promiseDates = new HashMap<>();
    private long simulationBillId;

    /**
     * @param billsByResourceRegister register id (0: none) -> rows {bill id, bill entry id, bill entry key, promised
     *        date millis (0: none)}; empty: all demand of the program
     * @param materialIds the materials of those rows (empty: all)
     */
    public MRPRunner4SPlan(Map<Long, List<Object[]>> billsByResourceRegister, Set<String> materialIds) {
        this.bills = billsByResourceRegister;
        this.materialIds = materialIds;
        for (List<Object[]> rows : bills.values()) {
            for (Object[] row : rows) {
                entryIds.add(toLong(row[1]));
                if (toLong(row[3]) > 0L) {
                    promiseDates.put(toLong(row[1]), toLong(row[3]));
                }
            }
        }
    }

    @Override
    protected Collection<String> requireRegisters(IMRPEnvProvider env) {
        // takesPart and saveResults read this field, so they depend on this call having run.
        simulationBillId = toLong(env.getCustomParam("simulationbillid"));
        if (!bills.isEmpty()) {
            // With given rows, only their registers are used, without the inherited and kit
            // registers; register 0 is dropped.
            return bills.keySet().stream().filter(id -> id != 0L).map(String::valueOf).toList();
        }
        // Inherited registers come first and kit registers after; duplicates are kept once.
        Set<String> registers = new LinkedHashSet<>(super.requireRegisters(env));
        registers.addAll(kitRegisters(env).values());
        return registers;
    }

    /** Source bill -> register, of the registers the caller set aside as kit objects. */
    private static Map<String, String> kitRegisters(IMRPEnvProvider env) {
        Map<String, String> registers = new LinkedHashMap<>();
        PlanModel model = (PlanModel) env.getService(PlanModel.class);
        for (DynamicObject row : model.getProgram().getDynamicObjectCollection("entryentity")) {
            String register = env.getCustomParam(KIT_PARAM + row.getString("entrydemandsrc.id"));
            // No param means the source bill was not set aside.
            if (register != null) {
                registers.put(row.getString("entrydemandsrc.id"), register);
            }
        }
        return registers;
    }

    @Override
    protected QFilter[] replacedPlanOrders(long programId) {
        // No planned order is replaced in any mode.
        return null;
    }

    /** A demand row takes part when its bill entry was given, or it is a row of the simulated bill itself. */
    @Override
    protected boolean takesPart(String type, long org, long material, Map<String, Object> row) {
        // Supplies and other rows always take part, as does all demand when no rows were given.
        if (!"D".equals(type) || bills.isEmpty()) {
            return true;
        }
        if (!materialIds.isEmpty() && !materialIds.contains(String.valueOf(material))) {
            return false;
        }
        long entryId = toLong(row.get(RequireField.BILLENTRYID.getName()));
        // && binds tighter than ||. A row passes by its own given entry, or, when a row without an
        // entry was given, by belonging to the simulation bill.
        return entryId != 0L && entryIds.contains(entryId) || entryIds.contains(0L) && simulationBillId != 0L
                && toLong(row.get(RequireField.BILLID.getName())) == simulationBillId;
    }

    @Override
    void calculate() {
        // Promised dates replace the demand dates before netting, in every mode, for any given
        // entry that has one.
        for (List<Line> lines : demands.values()) {
            for (Line line : lines) {
                Long promised = promiseDates.get(line.billEntryId);
                if (promised != null) {
                    line.date = OrgBasedCalendarModel.dayOf(new Date(promised));
                }
            }
        }
        super.calculate();
    }

    @Override
    protected void saveResults(IMRPEnvProvider env, long programId) {
        // A kit analysis writes only kit states: no orders, details or bill.
        if (env instanceof KDCloudCPSEnv) {
            Set<String> kitBills = kitRegisters(env).keySet();
            // With no registers set aside, every demand line gets a kit state.
            saveKitResults(details.stream().filter(l -> "D".equals(l.type)
                    && (kitBills.isEmpty() || kitBills.contains(l.srcBill))).toList());
            return;
        }
        DynamicObject log = env.getCaculateLog();
        // Promotion writes real planned orders; otherwise simulated ones are written.
        boolean become = "mrp_selectbillplan".equals(log.getString("operatmodekey"));
        CacheDatas cache = (CacheDatas) env.getService(CacheDatas.class);
        List<DynamicObject> orders = new ArrayList<>();
        for (Line p : planned) {
            DynamicObject matPlan = cache.getMaterialPlan(p.org, p.material);
            boolean collaborative = matPlan != null
                    && MaterialAttrEnum.COLLABORATIVEPART.getValue().equals(matPlan.getString("materialattr"));
            DynamicObject order = planOrder(become ? "mrp_planorder"
                    : collaborative ? "mrp_simcolorder" : "mrp_simulateorder", p, programId);
            if (!become) {
                // Ties the simulated orders to this run log by its number.
                order.set("planoperatenum", log.getString("number"));
            }
            orders.add(order);
        }
        SaveServiceHelper.save(orders.toArray(new DynamicObject[0]));
        saveDetails(become ? "mrp_calcdetail" : "mrp_simulationdetail", programId);
        // Without a simulation bill only orders and details are saved.
        if (simulationBillId != 0L) {
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(simulationBillId, "mrp_simulation");
            bill.set("runlog", log);
            bill.set("simulationstatus", become ? "C" : "B");
            if (!become) {
                // Only a simulation rewrites result entries; a promotion leaves them as loaded.
                writeResultEntries(bill);
            }
            SaveServiceHelper.save(new DynamicObject[]{bill});
        }
    }

    /**
     * The bill's result entries: the date columns (fieldentry: d_qty1..20 and their captions), the lines as a tree
     * (treeentryentity: each demand with the planned orders and dependent demands it caused, then supplies and stock;
     * quantity in its date column) and the totals per material (groupentryentity).
     */
    private void writeResultEntries(DynamicObject bill) {
        List<Date[]> buckets = buckets();
        // Only the first 20 buckets get columns; later lines fall into the last one.
        buckets = buckets.subList(0, Math.min(COLUMNS, buckets.size()));
        DynamicObjectCollection fields = bill.getDynamicObjectCollection("fieldentry");
        fields.clear();
        for (int i = 0; i < buckets.size(); i++) {
            DynamicObject field = fields.addNew();
            field.set("fieldkey", "d_qty" + (i + 1));
            field.set("fieldname", DateUtils.formatDate(buckets.get(i)[0]) + "-" + DateUtils.formatDate(buckets.get(i)[1]));
        }
        Map<Line, List<Line>> children = new HashMap<>();
        for (Line l : details) {
            if (l.parent != null) {
                children.computeIfAbsent(l.parent, k -> new ArrayList<>()).add(l);
            }
        }
        DynamicObjectCollection tree = bill.getDynamicObjectCollection("treeentryentity");
        tree.clear();
        // Each demand roots a subtree whose rows all carry its bill number. Supplies and stock
        // follow with none. Other lines appear only under their parent.
        for (Line l : details) {
            if ("D".equals(l.type)) {
                addTreeRow(tree, l, 0L, l.billNo, children, buckets);
            }
        }
        for (Line l : details) {
            if ("S".equals(l.type) || "K".equals(l.type)) {
                addTreeRow(tree, l, 0L, "", children, buckets);
            }
        }
        Map<Long, BigDecimal[]> totals = new LinkedHashMap<>();
        for (Line l : details) {
            BigDecimal[] sums = totals.computeIfAbsent(l.material,
                    m -> new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO});
            // D and R count as requirement, P as planned, and anything else as supply.
            int i = "D".equals(l.type) || "R".equals(l.type) ? 0 : "P".equals(l.type) ? 2 : 1;
            sums[i] = sums[i].add(l.qty);
        }
        DynamicObjectCollection groups = bill.getDynamicObjectCollection("groupentryentity");
        groups.clear();
        for (Map.Entry<Long, BigDecimal[]> e : totals.entrySet()) {
            DynamicObject group = groups.addNew();
            group.set("g_material", e.getKey());
            group.set("g_requireqty", e.getValue()[0]);
            group.set("g_supplyqty", e.getValue()[1]);
            group.set("g_planqty", e.getValue()[2]);
        }
    }

    private static void addTreeRow(DynamicObjectCollection tree, Line l, long parentId, String demandNo,
            Map<Line, List<Line>> children, List<Date[]> buckets) {
        DynamicObject row = tree.addNew();
        // Each row gets a new id; pid links children to it and is 0 for roots.
        long id = ORM.create().genLongId("mrp_simulation");
        row.set("id", id);
        row.set("pid", parentId);
        row.set("d_detailtype", l.type);
        row.set("d_material", l.material);
        row.set("d_isrequire", "D".equals(l.type) || "R".equals(l.type));
        row.set("d_reqsourcebillno", demandNo);
        row.set("d_billno", l.billNo);
        row.set("d_billid", l.billId);
        row.set("d_billentryid", l.billEntryId);
        int col = 0;
        // Picks the first bucket whose end is on or after the date. With buckets ending the 7th
        // and the 14th, the 10th goes to d_qty2. Dates before the first bucket use d_qty1, and
        // with no buckets everything goes to d_qty1.
        while (col < buckets.size() - 1 && l.date.after(buckets.get(col)[1])) {
            col++;
        }
        row.set("d_qty" + (col + 1), l.qty);
        for (Line child : children.getOrDefault(l, new ArrayList<>())) {
            addTreeRow(tree, child, id, demandNo, children, buckets);
        }
    }
}
