/*
 * Drives the simulation plan form through console command scripts and checks both the printed
 * transcript and the entities saved in the Store. Each test starts from an empty Store. Most tests
 * go through run, which puts the OPEN commands in front of their own: these load the two data
 * files, set the user and open bill 3101, so those tests work on the same bill. Assertions search
 * the returned text for tips, opened forms and shown fields, or read saved rows back through
 * values and rows. Expected dates come from day, relative to the day the test runs.
 */
package kd.mmc.mrp.formplugin.simulationplan;

import static kd.bos.host.ConsoleOutput.values;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.ConsoleOutput;
import kd.bos.host.Store;

/**
 * SIM-1..9 on scripts/simulation-data.json (Plant 2, no calendar; dates from today): bill SIM-201 simulates SO-201
 * (10 M-MADE, promised today+12) and a manual row (6 M-BUY); M-MADE (stock 3) is made of 2 M-BUY (stock 4, PO-201 8)
 * and 1 collaborative M-COL.
 */
class SimulationJobsTest {
    /**
     * Setup commands that run puts before each test's lines; the load path is split over two
     * literals joined by a space, so both data files go to one load command.
     */
    private static final String[] OPEN = {"load src/test/resources/scripts/global-plan-data.json "
            + "src/test/resources/scripts/simulation-data.json", "user 1 101", "open mrp_simulation 3101"};

    @BeforeEach
    void clear() {
        // The Store is static and tests save bills, orders and results into it, so without
        // clearing, one test would see what the previous one wrote.
        Store.clear();
    }

    /**
     * sim3 calls ConsoleOutput.run directly instead, because it needs a new bill rather than bill
     * 3101.
     */
    private static String run(String... lines) {
        return ConsoleOutput.run(OPEN, lines);
    }

    /**
     * Gives the yyyy-MM-dd form of LocalDate.toString; the column caption check swaps its dashes
     * for slashes.
     */
    private static String day(int days) {
        return LocalDate.now().plusDays(days).toString();
    }

    @Test
    void sim4And1ExecuteSimulatesTheBillsLinesAndShowsTheResultColumns() {
        // The first execute opens the calculation log, which close dismisses before show prints
        // the result form; after closestatus is set to A, the second execute must be refused with
        // the closed-bill tip checked last.
        String out = run("op execute", "close", "show", "set closestatus A", "op execute");
        assertTrue(out.contains("[open] mrp_caculate_log") && out.contains("simulationstatus=B"), out);
        assertTrue(out.contains("hidden: d_qty6,") && out.contains("treeentryentity: 11 rows"), out);
        // The first period column d_qty1 covers today through today+6, a seven-day bucket.
        assertTrue(out.contains("d_qty1: caption=" + day(0).replace('-', '/') + "-" + day(6).replace('-', '/')), out);
        // M-MADE 10 - 3 = 7; M-BUY 14 (for 7 M-MADE) - 4 - 8 = 2, manual row 6; M-COL 7 is a collaborative order
        assertEquals("[[M-MADE, 7], [M-BUY, 2], [M-BUY, 6]]", values("mrp_simulateorder", "materiel.number,orderqty").toString());
        assertEquals("[[M-COL, 7]]", values("mrp_simcolorder", "materiel.number,orderqty").toString());
        // Required, supplied and planned per material: M-BUY needs 14 for the 7 M-MADE plus the
        // manual 6, so 20, against stock 4 plus PO 8, so 12, leaving 8; M-COL has no supply, so
        // all 7 is planned.
        assertEquals("[[M-MADE, 10, 3, 7], [M-BUY, 20, 12, 8], [M-COL, 7, 0, 7]]", values("mrp_simulation",
                "groupentryentity.g_material.number,groupentryentity.g_requireqty,groupentryentity.g_supplyqty,"
                        + "groupentryentity.g_planqty").toString());
        // One saved detail row for each of the 11 tree rows shown.
        assertEquals(11, values("mrp_simulationdetail", "id").size());
        assertTrue(out.contains("[tip] 单据已关闭，不允许模拟计算。"), out);
    }

    @Test
    void sim2ReplacesTheRowByTheChosenDemandLines() {
        // The first billnumber click must give the row-0 tip; after row 0 is selected, the second
        // click opens the picker with row=0, and the line chosen there, SO-202, shows up as entry
        // row 1.
        String out = run("click billnumber", "select entryentity 0", "click billnumber", "select entryentity 3",
                "item ok", "show");
        assertTrue(out.contains("[tip] 需求范围第0行，请先录入需求单据类型。"), out);
        assertTrue(out.contains("params={demandbill=sm_salorder, resourceregister=701, row=0, existdata=[]}"), out);
        assertTrue(out.contains("1: sourcetype=A, requireorg=P02, requiretype=REG-SO, billtype=null, operator=OP1, "
                + "customer=C01, billnumber=SO-202"), out);
    }

    @Test
    void sim3SelectionPageRebuildsTheSelectedRows() {
        // Starts from a new bill: getrequire without a plan must tip, and with plan PSIM it opens
        // the demand selection form with plangram 3001 and issimulation=true.
        String out = ConsoleOutput.run(OPEN[0], OPEN[1], "open mrp_simulation", "op getrequire", "set plan PSIM",
                "op getrequire", "show", "f7 resourceregister", "set resourceregister REG-SO", "click buttonap",
                "select entryentity 3", "op addentry", "op sure", "close", "show");
        assertTrue(out.contains("[tip] 请先填写模拟方案。"), out);
        assertTrue(out.contains("[open] mrp_selectdemandbill (选择需求单据) params={demandbill=null, resourceregister=null, "
                + "entryentity=[], filtergridap=null, plangram=3001, issimulation=true}"), out);
        // Only the text after the last show of the form is checked, so earlier shows cannot
        // satisfy the assertion.
        String shown = out.substring(out.lastIndexOf("[show] mrp_simulation"));
        assertTrue(!shown.contains("disabled: getrequire") && shown.contains("entryentity: 1 rows\n    0: sourcetype=A, "
                + "requireorg=P02, requiretype=REG-SO, billtype=null, operator=OP1, customer=C01, billnumber=SO-202"), out);
    }

    @Test
    void sim5PromotesToTheRealPlanOnThePromisedDates() {
        // The first become, before any execute, must be refused; the later ones go through the
        // plan program picker.
        String out = run("op become", "op execute", "close", "op become", "select 0", "close", "op become");
        assertTrue(out.contains("[tip] 模拟状态不为已模拟，不允许模拟转正。"), out);
        assertTrue(out.contains("[open] mrp_planprogram"), out);
        // Only three plan orders, so the manual M-BUY row of 6 is not among them; M-MADE gets the
        // promised date today+12 and both components two days earlier.
        assertEquals("[[M-MADE, 7, " + day(12) + "], [M-BUY, 2, " + day(10) + "], [M-COL, 7, " + day(10) + "]]",
                ConsoleOutput.rows("mrp_planorder", "materiel.number,orderqty,demanddate").stream()
                        .map(r -> List.of(r.get("materiel.number"), r.get("orderqty"),
                                kd.bos.host.Values.formatDate((java.util.Date) r.get("demanddate")))).toList().toString());
        // Promotion moves the status to C, where execute alone leaves B as sim4 shows.
        assertEquals("[[C]]", values("mrp_simulation", "simulationstatus").toString());
    }

    @Test
    void sim6NavigatesTheResults() {
        // op open with no tree row selected gives the tip; with row 0 selected it expands that
        // row, and after stow the next show prints the row without the expanded list.
        String out = run("op execute", "close", "op open", "select treeentryentity 0", "op open", "show", "op stow",
                "show", "op getsupplybill", "close", "select groupentryentity 1", "op getdetail");
        assertTrue(out.contains("[tip] 请先选中一行模拟详情数据。"), out);
        assertTrue(out.contains("treeentryentity: selected=[0] expanded=[0]\n") && out.contains("treeentryentity: selected=[0]\n"), out);
        assertTrue(out.contains("[open] mrp_simulationsupply") && out.contains("reqsourcebillno=SO-201}"), out);
        assertTrue(out.contains("[open] mrp_simulationrpt") && out.contains("201") && out.contains("runlogfilter="), out);
    }

    @Test
    void sim7PlanSetsTheEndDateAndClearingItClearsTheRows() {
        // Clearing the plan empties the entry rows and the end date, and PSIM sets the end date 30
        // days after the simulation date; the bill is then reopened and executed so that the copy
        // has results it must leave out.
        String out = run("set plan null", "show", "set plan PSIM", "show", "open mrp_simulation 3101", "op execute",
                "close", "op copy", "show");
        assertTrue(out.contains("entryentity: 0 rows") && out.contains("plan=null, simulationdate=" + day(0) + ", enddate=null"), out);
        assertTrue(out.contains("plan=PSIM, simulationdate=" + day(0) + ", enddate=" + day(30)), out);
        // the copy is a new bill of today with the rows and without the results
        String copy = out.substring(out.lastIndexOf("[show]"));
        // id=null marks the copy as unsaved while it still carries billno SIM-201.
        assertTrue(copy.contains("entryentity: 2 rows") && copy.contains("treeentryentity: 0 rows")
                && copy.contains("id=null, billno=SIM-201") && copy.contains("simulationdate=" + LocalDate.now()), out);
    }

    @Test
    void sim8And9F7Filters() {
        // The plan F7 on a bill that already has entry rows must ask to clear them first; the row
        // F7s are expected to filter by org 101, by material 202 and by id 701, and the org F7
        // offers orgs 100 and 101.
        String out = run("f7 plan", "f7 entryentity.requireorg 0", "f7 entryentity.configuredcode 0",
                "f7 entryentity.requiretype 0", "list mrp_simulation", "f7 org");
        assertTrue(out.contains("[tip] 请先清空模拟概要分录数据。"), out);
        assertTrue(out.contains("requireorg entity=bos_org filters=[id in [101]]"), out);
        assertTrue(out.contains("filters=[material = 202]") && out.contains("filters=[id in [701]]"), out);
        assertTrue(out.contains("[f7] org filters=[id in [100, 101]]"), out);
    }
}
