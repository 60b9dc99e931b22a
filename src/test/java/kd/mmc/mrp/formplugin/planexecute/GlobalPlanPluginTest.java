/*
 * Exercises the global MRP run form and the MRPRunningTask task through console scripts on the
 * global-plan data. Each test checks form defaults, lookup filters, messages, and the planned
 * orders, adjustment suggestions, purchase forecast tag and logs that a run stores. Before each
 * test the Store is cleared and the session cache keys org and plangram are blanked, since a new
 * form reads them to preselect its fields; run1 fills them to show this. Some tests edit stored
 * rows between runs to steer the calculation, so the order of run, edit and run again matters.
 */
package kd.mmc.mrp.formplugin.planexecute;

import static kd.bos.host.ConsoleOutput.rows;
import static kd.bos.host.ConsoleOutput.values;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.ConsoleOutput;
import kd.bos.host.Store;
import kd.mmc.mrp.common.cache.GlobalPlanSessionCache;

/**
 * RUN-1..4 and TASK-1 on scripts/global-plan-data.json: product M-MADE (2 days lead time, stock 3) is made from
 * 2 x M-BUY (5 days, stock 4, PO-001 8 on 12-28); audited sales orders want 10 M-MADE on 12-22 and 5 on
 * 12-29 (unaudited SO-003 is left out by the data source's saved filter).
 */
class GlobalPlanPluginTest {
    /**
     * Loaded only by each test's first script; later ConsoleOutput.run calls in the same test keep
     * working on what was loaded and stored.
     */
    private static final String DATA = "load src/test/resources/scripts/global-plan-data.json";

    @BeforeEach
    void clear() {
        Store.clear();
        // Blank values, so a new form starts with no remembered org or plan unless a test puts ids
        // here.
        GlobalPlanSessionCache.putCache("org", "");
        GlobalPlanSessionCache.putCache("plangram", "");
    }

    @Test
    void run1NewFormTakesTheUsersOrgAndTheLastPlan() {
        String out = ConsoleOutput.run(DATA, "user 1 100", "open mrp_globalplan", "show");
        // The plan date defaults to today and the org to P01.
        assertTrue(out.contains("plandate=" + java.time.LocalDate.now() + ", org=P01\n"), out);
        // With ids 100 and 1001 cached, a reopened form is expected to preselect P01 and PP01.
        GlobalPlanSessionCache.putCache("org", "100");
        GlobalPlanSessionCache.putCache("plangram", "1001");
        out = ConsoleOutput.run("open mrp_globalplan", "show");
        assertTrue(out.contains("org=P01, plangram=PP01"), out);
    }

    @Test
    void run2PlanF7NeedsAnOrgAndShowsItsAuditedPlans() {
        String out = ConsoleOutput.run(DATA, "user 1 100", "open mrp_globalplan", "f7 plangram", "set org null",
                "f7 plangram");
        // For org 100 the plan lookup filters on creating org, status C, enabled and type not B.
        // Clearing the org makes the same lookup error out and cancel.
        assertTrue(out.contains("filters=[createorg.id = 100, status = 'C', enable = '1', type != 'B']"), out);
        assertTrue(out.contains("[error] 请先录入计划组织。") && out.contains("[f7] plangram cancelled"), out);
    }

    @Test
    void run3OrgChangeClearsThePlanAndAReservingPlanWarns() {
        String out = ConsoleOutput.run(DATA, "user 1 100", "open mrp_globalplan", "set plangram PP01", "set org null",
                "show");
        // Clearing the org also drops the chosen plan. Every stored plan is then flagged as
        // reserving, so choosing PP01 again gives the snapshot-mode tip.
        assertTrue(!out.contains("plangram=PP01"), out);
        Store.rows("mrp_planprogram").forEach(p -> {
            p.set("isreserve", true);
            Store.save(p);
        });
        out = ConsoleOutput.run("open mrp_globalplan", "set plangram PP01");
        assertTrue(out.contains("[tip] MRP计算已考虑预留，不支持快照模式。"), out);
    }

    @Test
    void run4StartCalculateNetsPlansAndSuggests() {
        // The first startcaculate has no plan and only gives a tip. With PP01 and the plan date
        // 2026-12-14 the run opens the calculation log.
        String out = ConsoleOutput.run(DATA, "user 1 100", "open mrp_globalplan", "op startcaculate",
                "set plangram PP01", "set plandate 2026-12-14", "op startcaculate", "show");
        assertTrue(out.contains("[tip] 请填写计划方案。"), out);
        assertTrue(out.contains("[open] mrp_caculate_log") && out.contains("calculatestatus=A"), out);
        // M-MADE: 10 - 3 in stock = 7 due 12-22, started 2 work days before; 5 due 12-29 (over the weekend)
        // M-BUY: 2 x 7 = 14 on 12-18 - 4 in stock - PO-001 (advanced) = 2, start 12-11 moved to the plan date
        assertEquals("[M-MADE 7 2026-12-18 2026-12-22, M-MADE 5 2026-12-25 2026-12-29, "
                        + "M-BUY 2 2026-12-14 2026-12-18, M-BUY 10 2026-12-18 2026-12-25]",
                rows("mrp_planorder", "materiel.number m,orderqty q,startdate s,demanddate d").stream()
                        .map(r -> r.get("m") + " " + r.get("q") + " " + day(r.get("s")) + " " + day(r.get("d")))
                        .toList().toString());
        // The first suggestion puts PO-001 at 2, dated 12-18, the date M-BUY is needed.
        Map<String, Object> sug = rows("mrp_adjustsuggest", "billno,adjustsuggest,adjustdate").get(0);
        assertEquals("PO-001 2 2026-12-18", sug.get("billno") + " " + sug.get("adjustsuggest") + " "
                + day(sug.get("adjustdate")));
        // The tag groups M-BUY's planned quantities by week: 2 in the week of 12-14 and 10 in the
        // week of 12-21.
        assertEquals("{\"2026/12/14-2026/12/20\":2,\"2026/12/21-2026/12/27\":10}",
                rows("mrp_pur_fctdata", "entryentity.date_qty_tag t").get(0).get("t"));
        assertEquals(11, rows("mrp_calcdetail", "id").size());

        // A loaded log of a run still in progress blocks a new run of the same plan.
        out = ConsoleOutput.run("load src/test/resources/scripts/global-plan-running-log.json", "open mrp_globalplan",
                "set plandate 2026-12-14", "op startcaculate");
        assertTrue(out.contains("[error] 该计划方案存在正在运行的计划"), out);
    }

    @Test
    void run4PostponesAnEarlyOrderAndCancelsAnUnneededOne() {
        ConsoleOutput.run(DATA, "user 1 100");
        // Moving PO-001's delivery to 12-15, ahead of the 12-18 need, makes the first run suggest
        // a later date.
        Store.rows("pm_purorderbill").forEach(po -> {
            po.getDynamicObjectCollection("billentry").get(0).set("deliverydate", kd.bos.host.Values.toDate("2026-12-15"));
            Store.save(po);
        });
        String[] run = {"open mrp_globalplan", "set plangram PP01", "set plandate 2026-12-14", "op startcaculate"};
        ConsoleOutput.run(run);
        // Setting every sales order to status A leaves no demand, so the second run suggests
        // cancel (0, no date) and plans no orders.
        Store.rows("sm_salorder").forEach(so -> {
            so.set("billstatus", "A");
            Store.save(so);
        });
        ConsoleOutput.run(run);
        // needed on 12-18 (the M-MADE order's start): later; then no demand at all: cancel
        assertEquals("[PO-001 1 2026-12-18, PO-001 0 null]", rows("mrp_adjustsuggest", "billno,adjustsuggest,adjustdate")
                .stream().map(r -> r.get("billno") + " " + r.get("adjustsuggest") + " "
                        + (r.get("adjustdate") == null ? null : day(r.get("adjustdate")))).toList().toString());
        assertEquals(0, rows("mrp_planorder", "id").size());
    }

    @Test
    void run4PlansOnlyTheOrgRowsOfTheChosenScope() {
        String dir = "src/test/resources/scripts/";
        // The same command array is reused and only its scope command is swapped, first PS-B, then
        // PS-A.
        String[] run = {"open mrp_globalplan", "set plangram PP01", "set plandate 2026-12-14", "set planscope PS-B",
            "op startcaculate"};
        ConsoleOutput.run(new String[] {DATA, "load " + dir + "select-material-plan-data.json",
            "load " + dir + "select-material-plan-scopes.json", "user 1 100"}, run);
        run[3] = "set planscope PS-A";
        ConsoleOutput.run(run);
        // PP01's only org row is in scope PS-A: a PS-B run has no org to plan
        assertEquals("[[B, 计划方案未设置计划组织。], [A, null]]",
                values("mrp_caculate_log", "calculatestatus,errorinfo").toString());
    }

    @Test
    void task1RunsThePlanOfTheNumbersGiven() {
        // Org number X99 fails with a not-found message; the run with P01 finishes with status A
        // and creates four planned orders.
        String out = ConsoleOutput.run(DATA, "user 1 100", "task MRPRunningTask org_number=X99 plan_gram_number=PP01",
                "task MRPRunningTask org_number=P01 plan_gram_number=PP01");
        assertTrue(out.contains("编码为:“X99”的计划组织不存在。"), out);
        assertEquals("A", rows("mrp_caculate_log", "calculatestatus").get(0).get("calculatestatus"));
        assertEquals(4, rows("mrp_planorder", "id").size());
    }

    /**
     * Formats a stored Date as the yyyy-MM-dd text that run4 compares.
     */
    private static String day(Object date) {
        return kd.bos.host.Values.formatDate((java.util.Date) date);
    }
}
