/*
 * Exercises production-line scheduling through console scripts: the schedule run form, the
 * scheduling scheme form and the scheme list. Each run starts with the shared data load and login.
 * FILLED builds a new scheme PLS-NEW for org P01 with order model OM-MO. CALC reads PLS-NEW's
 * saved capacity results back from the store. One test holds a data mutex on a scheme to see a
 * second run refused, and releases it in finally.
 */
package kd.mmc.mrp.formplugin.pls;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.ConsoleOutput;
import kd.bos.host.Store;
import kd.bos.mutex.DataMutex;
import kd.bos.mutex.MutexFactory;

/** PLS-1 .. PLS-9 on the data of scripts/pls.txt: plant P01, lines WC-1 and WC-2, orders MO-001..MO-005. */
class PlsJobsTest {
    private static final String[] LOADED = {"load src/test/resources/scripts/pls-data.json", "user 1 100"};
    private static final String NEW_SCHEME = "open mrp_pls_scheme";
    /**
     * Number, one supply-org row and the order model are the inputs the later edits and saves
     * build on.
     */
    private static final String[] FILLED = {NEW_SCHEME, "set number PLS-NEW", "addrow orgentryentity",
        "set orgentryentity.supplyorg 0 P01", "set ordermodel OM-MO"};
    /**
     * Reads, for each calculation result row of PLS-NEW, the work centre, capacity formula, result
     * and participation flag.
     */
    private static final String CALC = "query mrp_pls_scheme \"workcenterentry.workcenter_number.number wc,"
            + "workcenterentry.calcresultsubentry.capacitycalen f,workcenterentry.calcresultsubentry.completeresult r,"
            + "workcenterentry.calcresultsubentry.ispartincalc_1 p\" number = PLS-NEW";

    @BeforeEach
    void clear() {
        Store.clear();
    }

    private static String run(String[] start, String... lines) {
        // Runs the login lines, then the start lines, then the test's own lines, all as one
        // session.
        return ConsoleOutput.run(LOADED, start, lines);
    }

    private static String schedule(String scheme) {
        // Fixes the plan date so the day-by-day assignment is repeatable.
        return run(new String[0], "open mrp_pls", "set scheduling_scheme " + scheme, "set plandate 2026-12-01",
                "op calculate", "show");
    }

    @Test
    void pls1OrgDefaultsSchemePickerFiltersAndANewOrgClearsTheScheme() {
        // calculate before a scheme fails, and the echoed next command right after the error
        // proves where it came from. Changing org clears PLS-01; the scheme picker filters by org,
        // status and enable; an empty org blocks the picker.
        String out = run(new String[0], "open mrp_pls", "op calculate", "set scheduling_scheme PLS-01",
                "set scheduling_org P02", "show", "f7 scheduling_scheme", "set scheduling_org null", "f7 scheduling_scheme");
        assertTrue(out.contains("[error] 请先录入排程方案。\n> set scheduling_scheme PLS-01"), out);
        assertTrue(out.contains("scheduling_org=P02, scheduling_scheme=null"), out);
        assertTrue(out.contains("filters=[createorg.id = 101, status = 'C', enable = '1']"), out);
        assertTrue(out.contains("[error] 请先录入排程组织。"), out);
    }

    @Test
    void pls2SchedulesTheOrdersDayByDayOnTheWorkCentresByPriority() {
        String out = schedule("PLS-01");
        assertTrue(out.contains("[open] mrp_pls_log"), out);
        // Eight result rows: scheduled, unassigned and short rows together.
        assertTrue(out.contains("entryentity: 8 rows"), out);
        assertTrue(out.contains("orderno=MO-001, org=P01, material=M-A, workcentre=WC-2, scheduledate=2026-12-01, "
                + "qty=40, worktime=6.67"), out);
        assertTrue(out.contains("orderno=MO-003, org=P01, material=M-A, workcentre=WC-1, scheduledate=2026-12-02, "
                + "qty=80, worktime=8"), out);
        // M-C has no work centre, so MO-004 gets no centre, date or hours.
        assertTrue(out.contains("orderno=MO-004, org=P01, material=M-C, workcentre=null, scheduledate=null, qty=5, "
                + "worktime=null, note=无可用工作中心"), out);
        assertTrue(out.contains("orderno=MO-002, org=P01, material=M-B, workcentre=WC-1, scheduledate=2026-12-03, "
                + "qty=32, worktime=8"), out);
        assertTrue(out.contains("qty=8, worktime=null, note=周期内产能不足"), out);
        // MO-005, an order of org P02, is not scheduled under PLS-01.
        assertFalse(out.contains("MO-005"), out);
        assertTrue(out.contains("runtype=P") && out.contains("calculatestatus=A"), out);
    }

    @Test
    void pls2OrderTakesTheWorkCentresOfItsOwnOrg() {
        // The extra file adds scheme PLS-05, and MO-005 of P02 is placed on WC-2.
        String out = run(new String[] {"load src/test/resources/scripts/pls-two-orgs.json"}, "open mrp_pls",
                "set scheduling_scheme PLS-05", "set plandate 2026-12-01", "op calculate", "show");
        assertTrue(out.contains("orderno=MO-005, org=P02, material=M-A, workcentre=WC-2, scheduledate=2026-12-01, "
                + "qty=10"), out);
    }

    @Test
    void pls2SchemeWithoutCycleFailsAndARunningSchemeIsRefused() {
        // PLS-02 has no cycle. The run still writes a log, with status B and the error text.
        String failed = schedule("PLS-02");
        assertTrue(failed.contains("calculatestatus=B, ") && failed.contains("errorinfo=排程方案未设置排程周期。"), failed);
        DataMutex mutex = MutexFactory.createDataMutex();
        // Takes the run lock for id 1501 in group mmc.mrp under mrp_pls_scheme and mrprun, so the
        // PLS-01 run below finds it busy.
        mutex.require("1501", "mmc.mrp", "mrp_pls_scheme", "mrprun", false);
        try {
            String out = schedule("PLS-01");
            assertTrue(out.contains("[error] 该排程方案存在正在运行的计划，请等待运算结束或终止运算后再进行计算。"), out);
            assertFalse(out.contains("[open] mrp_pls_log"), out);
        } finally {
            // Released in finally so a failed assertion does not leave the scheme locked for later
            // tests.
            mutex.release("1501", "mrp_pls_scheme", "mrprun");
        }
    }

    @Test
    void pls2OrgWithoutCodeRuleAsksAndNumbersTheLogByAnInternalId() {
        // P02 has no code rule for the log. Confirming yes runs anyway and numbers the log with
        // digits only.
        String out = run(new String[0], "open mrp_pls", "set scheduling_org P02", "set scheduling_scheme PLS-04",
                "set plandate 2026-12-01", "op calculate", "confirm yes", "show");
        assertTrue(out.contains("[confirm confirm_exec] 组织“Plant 2”未找到运算日志编码规则"), out);
        assertTrue(out.contains("0: orderno=MO-005, org=P02, material=M-A, workcentre=WC-2, scheduledate=2026-12-01, "
                + "qty=10, worktime=1.67"), out);
        // The (?s) flag lets .* cross line breaks in the transcript.
        assertTrue(out.matches("(?s).*, number=\\d+, createorg=P02, .*calculatestatus=A.*"), out);
    }

    @Test
    void pls3OrderModelFillsTheSchemeAndAChangeIsConfirmed() {
        // op newentry runs before a model is set; FILLED's remaining lines, after its open line,
        // then fill the scheme.
        String out = run(new String[] {NEW_SCHEME, "op newentry"}, Arrays.copyOfRange(FILLED, 1, FILLED.length));
        // Declining the model change keeps OM-MO, so OM-NONE never appears.
        out += run(FILLED, "show", "set ordermodel OM-NONE", "confirm no", "show");
        // a declined supply-org pick leaves no orders of that org for a later order model
        String later = run(FILLED, "f7 orgentryentity.supplyorg 0 pick P02", "confirm no", "set ordermodel OM-NONE",
                "confirm yes", "set ordermodel OM-MO", "confirm yes", "show");
        // The four P01 orders are listed after switching to OM-NONE and back to OM-MO.
        assertTrue(later.contains("allOrderNos_tag=[\"MO-002\",\"MO-001\",\"MO-004\",\"MO-003\"]"), later);
        assertTrue(out.contains("[tip] 请选择订单模型再进行操作。"), out);
        // Filling with OM-MO reports M-C as having no work centre, and fills the data source,
        // material rows and both work centres.
        assertTrue(out.contains("物料编码: M-C, 没有对应工作中心。"), out);
        assertTrue(out.contains("0: datasoure=DS-MO, srcentity=pom_mftorder"), out);
        assertTrue(out.contains("0: category=A, materialgroup=null, material=M-A, createorg_1=P01\n"
                + "    1: category=C, materialgroup=G-1, material=null, createorg_1=P01"), out);
        assertTrue(out.contains("0: workcenter_number=WC-1\n    1: workcenter_number=WC-2"), out);
        assertTrue(out.contains("[confirm changeOrderModel]"), out);
        assertFalse(out.contains("ordermodel=OM-NONE"), out);
    }

    @Test
    void pls4SupplyOrgPickThatChangesTheOrdersIsConfirmedOrReverted() {
        // The new row's picker leaves out ids 0 and 100, and deleting that empty row asks nothing.
        // Declining P02 reverts row 0, and confirming P01,P02 adds MO-005. Declining a row delete
        // keeps two rows; confirming deleteorgentry drops P02 and MO-005.
        String out = run(FILLED, "addrow orgentryentity", "f7 orgentryentity.supplyorg 1", "delrow orgentryentity 1",
                "f7 orgentryentity.supplyorg 0 pick P02", "confirm no", "show",
                "f7 orgentryentity.supplyorg 0 pick P01,P02", "confirm yes", "delrow orgentryentity 1", "confirm no",
                "show", "select orgentryentity 1", "op deleteorgentry", "confirm yes", "show");
        assertTrue(out.contains("[f7] supplyorg entity=bos_org filters=[id not in [0, 100]]"), out);
        assertTrue(out.contains("> delrow orgentryentity 1\n[INFO]"), out);
        assertTrue(out.contains("[confirm supplyOrgModel]"), out);
        assertTrue(out.contains("orgentryentity: 1 rows\n    0: supplyorg=P01\n"), out);
        assertTrue(out.contains("allOrderNos_tag=[\"MO-002\",\"MO-001\",\"MO-005\",\"MO-004\",\"MO-003\"]"), out);
        assertTrue(out.contains("[confirm deletesupplyOrg]"), out);
        assertTrue(out.contains("orgentryentity: 2 rows"), out);
        String last = out.substring(out.lastIndexOf("[show]"));
        assertTrue(last.contains("orgentryentity: 1 rows\n    0: supplyorg=P01\n") && !last.contains("MO-005"), out);
    }

    @Test
    void pls5MaterialsBringTheirWorkCentresAndTakeThemAlong() {
        // Deleting material row 0 leaves WC-1. Adding M-A on row 1 raises the counts in
        // mapping_tag, 701 from 1 to 2 and 702 to 1. The next picker leaves out 301, and M-B,
        // having no work centre, is refused.
        String out = run(FILLED, "delrow matcategoryentry 0", "show", "addrow matcategoryentry",
                "set matcategoryentry.category 1 A", "f7 matcategoryentry.material 1 pick M-A", "show",
                "f7 matcategoryentry.material 1 pick M-B");
        assertTrue(out.contains("workcenterentry: 1 rows\n    0: workcenter_number=WC-1\n"), out);
        assertTrue(out.contains("mapping_tag={\"701\":1}"), out);
        assertTrue(out.contains("mapping_tag={\"701\":2,\"702\":1}"), out);
        assertTrue(out.contains("filters=[id not in [0, 301]]"), out);
        assertTrue(out.contains("[message] 请维护工作中心。 | 物料编码：M-B, 没有对应工作中心"), out);
    }

    @Test
    void pls6FormulasPriorityAndCycle() {
        // With ability value 3, formula machines*rate gives 15 and the 0.85 variant 12.75, which
        // is 15 × 0.85. A value of 0 leaves both results null.
        String out = run(FILLED, "rowclick workcenterentry 0", "set fixedcapacitysubentry.abilityvalue 0 3",
                "set calcresultsubentry.precision 1 0", "op save", CALC, "set fixedcapacitysubentry.abilityvalue 0 0",
                "op save", CALC, "delrow fixedcapacitysubentry 1", "set fixedcapacitysubentry.abilityvalue 0 3");
        // No value present is the message of get on an empty Optional; deleting a row and editing
        // again must not raise it.
        assertFalse(out.contains("No value present"), out);
        assertTrue(out.contains("wc=WC-1, f=machines*rate, r=15, p=false\nwc=WC-1, f=machines*rate*0.85, r=12.75"), out);
        assertTrue(out.contains("wc=WC-1, f=machines*rate, r=null, p=false\nwc=WC-1, f=machines*rate*0.85, r=null"), out);
        // Priorities 1 and 2 order the work centres. The participation flag, toggled false then
        // true, ends true on row 1.
        out = run(FILLED, "rowclick matcategoryentry 0", "set workcentersubentry.priority 0 1",
                "set workcentersubentry.priority 1 2", "set calcresultsubentry.ispartincalc_1 1 false", "set calcresultsubentry.ispartincalc_1 1 true",
                "op save", CALC, "set cycle 400", "set cycle 7", "show");
        assertTrue(out.contains("f=machines*rate, r=null, p=false\nwc=WC-1, f=machines*rate*0.85, r=null, p=true\n"
                + "wc=WC-1, f=rate, r=null, p=false\nwc=WC-2, f=rate*1, r=null, p=true"), out);
        // A cycle of 400 is outside [1,365] and is refused, while 7 is kept.
        assertTrue(out.contains("[fieldtip] Error cycle: 超出数值范围[1,365]"), out);
        assertTrue(out.contains("cycle=7"), out);
    }

    @Test
    void pls7WorkShiftFillsEveryWorkCentreAndTimesGiveTheHours() {
        // Setting a shift fills every work centre. Row 1's start is set after its end, so that
        // shift crosses the day.
        String out = run(FILLED, "set workshift DAY", "rowclick workcenterentry 1",
                "set workshiftentry.workstarttime 0 79200", "set workshiftentry.workendtime 0 21600", "op save",
                "query mrp_pls_scheme \"workcenterentry.workcenter_number.number wc,workcenterentry.workshiftentry."
                        + "sub_workshift.number s,workcenterentry.workshiftentry.worktime h,"
                        + "workcenterentry.workshiftentry.iscrossday x\" number = PLS-NEW");
        // WC-1 keeps the shift's 9 hours, and WC-2 gets 8 hours crossing the day.
        assertTrue(out.contains("wc=WC-1, s=DAY, h=9, x=false\nwc=WC-2, s=DAY, h=8, x=true"), out);
        // A two-shift class system gives each work centre both DAY and NIGHT.
        out = run(FILLED, "set isclasssystem true", "set classsystem TWO", "op save", "query mrp_pls_scheme "
                + "\"workcenterentry.workcenter_number.number wc,workcenterentry.workshiftentry.sub_workshift.number s\" "
                + "number = PLS-NEW");
        assertTrue(out.contains("wc=WC-1, s=DAY\nwc=WC-1, s=NIGHT\nwc=WC-2, s=DAY\nwc=WC-2, s=NIGHT"), out);
    }

    @Test
    void pls8SubmitWarnsAboutAMaterialWithoutCapacityItem() {
        // M-A on WC-2, whose only capacity item no longer takes part, triggers the submit warning;
        // yes resubmits with the submitConfirm option.
        String out = run(FILLED, "rowclick matcategoryentry 0", "set workcentersubentry.priority 1 2",
                "rowclick workcenterentry 1", "set calcresultsubentry.ispartincalc_1 0 false", "op submit", "confirm yes", "close");
        assertTrue(out.contains("[confirm submit] 以下物料\\物料控制组在工作中心下无参与计算能力项：M-A,WC-2"), out);
        assertTrue(out.contains("[op] submit option {submitConfirm=submitConfirm}\n[op] submit mrp_pls_scheme"), out);
        assertTrue(out.contains("[close] mrp_pls_scheme"), out);
    }

    @Test
    void pls9ListSubmitChecksOnlySchemesInStatusA() {
        // Row 1 (id 1502) submits with no warning. PLS-03 in row 2 warns, and confirming moves it
        // to status B.
        String out = run(new String[] {"list mrp_pls_scheme"}, "select 1", "op submit", "select 2", "op submit",
                "confirm yes", "show");
        assertTrue(out.contains("> op submit\n[op] submit mrp_pls_scheme [1502]"), out);
        assertTrue(out.contains("[confirm submit] 以下物料\\物料控制组在工作中心下无参与计算能力项：PLS-03 : M-A,WC-2"), out);
        assertTrue(out.contains("2: number=PLS-03, name=Draft, status=B"), out);
    }
}
