/*
 * Drives the demand-bill selection forms through console scripts run against loaded plan data,
 * then checks substrings of the printed transcript. Each test builds a script and hands it to
 * ConsoleOutput.run after the data load and login lines. A few tests also open a form directly
 * through FormHost or read the session cache afterwards. The selection form restores the demand
 * bill, register and saved filter of plan 1002 from the session cache when it opens. The clear
 * step blanks those three entries, and tests that need a remembered choice write it through the
 * cache helper before running.
 */
package kd.mmc.mrp.formplugin.planexecute;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.host.ConsoleOutput;
import kd.bos.host.FormHost;
import kd.bos.host.Store;
import kd.mmc.mrp.common.cache.SelectPlanSessionCache;

/**
 * SEL-1..14 on scripts/global-plan-data.json + select-bill-data.json: plan PP02 offers the sales-order register
 * REG-SO (audited orders SO-001 10 M-MADE 12-22, SO-002 5 M-MADE 12-29 already calculated, SO-004 3 M-BUY 2027-01-15;
 * SO-003 unaudited); kit plan CPS01 offers sales orders (REG-SO-CPS) and, paired with its component lists,
 * manufacturing orders (REG-MO); plan PP03 offers sales orders whose bill number is mapped as track number (REG-SO-TN).
 */
class SelectBillJobsTest {
    /**
     * Both files load in one command: the second adds the registers and bills the Javadoc lists on
     * top of the global plan data.
     */
    private static final String DATA = "load src/test/resources/scripts/global-plan-data.json "
            + "src/test/resources/scripts/select-bill-data.json";
    private static final String OPEN = "open mrp_selectdemandbill plangram=1002 plantype=mrp_planprogram";
    /**
     * row=3 comes back unchanged with the returned rows, which sel14 matches as row=3} in the
     * close output.
     */
    private static final String LIST = "open mrp_require_bill_list demandbill=sm_salorder resourceregister=701 row=3";
    /**
     * Filter on bill status C. The form prints it back as its readable description, which several
     * assertions match.
     */
    private static final String SO_FILTER = "{\"filterRow\":[{\"fieldName\":\"billstatus\",\"compareType\":\"=\",\"value\":[\"C\"]}]}";

    @BeforeEach
    void clear() {
        Store.clear();
        // Logs in as user 1 in org 100 before any cache entry is written, so the form opened later
        // runs under the same login.
        ConsoleOutput.run("user 1 100");
        // Blanks the three remembered choices of plan 1002, so a choice cached by an earlier test
        // is not restored when the form opens.
        for (String field : new String[] {"filtergridap", "demandbill", "resourceregister"}) {
            cache(field, "");
        }
    }

    private static void cache(String field, String value) {
        // The key joins form type mrp_planprogram, plan id 1002 and the field name. sel6 reads
        // back with the same key, so a value written here is what the form finds for OPEN.
        SelectPlanSessionCache.putCache("mrp_planprogram",
                SelectPlanSessionCache.getDataKey("mrp_planprogram", "1002", field), value);
    }

    private static String run(String... lines) {
        // Prepends the data load and login, so every script starts on the same bills.
        return ConsoleOutput.run(new String[] {DATA, "user 1 100"}, lines);
    }

    @Test
    void sel1OpeningRestoresTheLastChoiceOfThePlanAndThePassedRows() {
        cache("demandbill", "sm_salorder");
        // Cached register 701 is REG-SO. The form shows it by number and restores the bill and the
        // filter along with it.
        cache("resourceregister", "701");
        cache("filtergridap", SO_FILTER);
        // issimulation=true turns showcalcedreq on and hides that field, as the expected text
        // shows.
        String out = run(OPEN + " issimulation=true", "show");
        assertTrue(out.contains("resourceregister=REG-SO, demandbill=sm_salorder, filterdescds=单据状态 = 已审核, "
                + "showcalcedreq=true\n  hidden: showcalcedreq\n  filtergridap: entity=sm_salorder"), out);
        // Opens the form directly with rows passed as entryentity. They land in entryentity1, with
        // material id 202 resolved to M-MADE.
        FormShowParameter p = new FormShowParameter();
        p.setFormId("mrp_selectdemandbill");
        p.setCustomParam("plangram", "1002");
        p.setCustomParam("entryentity", "[{\"entrybillno\":\"SO-001\",\"entrymaterial\":202,\"demandqty\":10,"
                + "\"demanddate\":1797897600000,\"entrybilltype\":701,\"billid\":1101,\"billentryid\":1111}]");
        assertEquals("SO-001 M-MADE", FormHost.open(p, null).getModel().getEntryEntity("entryentity1").stream()
                .map(r -> r.getString("entrybillno1") + " " + r.getDynamicObject("entrymaterial1").getString("number"))
                .findFirst().orElse(""));
        // A cached register id with no matching register leaves the bill unrestored and disables
        // the filter grid.
        cache("resourceregister", "799");
        out = run(OPEN, "show");
        assertTrue(out.contains("disabled: filtergridap") && !out.contains("demandbill=sm_salorder"), out);
    }

    @Test
    void sel2TheRegisterBringsItsBillAndSavedFilter() {
        // The second open has no plangram, so its register picker is cancelled with a tip instead
        // of being filtered.
        String out = run(OPEN, "f7 resourceregister", "set resourceregister REG-SO", "show",
                "open mrp_selectdemandbill", "f7 resourceregister");
        // Plan 1002 offers only register 701, so the picker filter lists that single id.
        assertTrue(out.contains("filters=[id in [701]]"), out);
        assertTrue(out.contains("demandbill=sm_salorder, filterdescds=单据状态 = 已审核\n"
                + "  filtergridap: entity=sm_salorder,"), out);
        assertTrue(out.contains("[tip] 计划方案为空，请重进选择需求界面\n[f7] resourceregister cancelled"), out);
    }

    @Test
    void sel3TheConditionDialogReplacesTheFilterAndSearches() {
        // The return line answers the condition dialog that clicking filterdescds opens. Its
        // filter replaces the saved one and the search runs at once.
        String out = run(OPEN, "f7 resourceregister", "set resourceregister REG-SO", "click filterdescds",
                "return {number: 'sm_salorder', filter: {filterRow: [{fieldName: 'billentry.qty', compareType: '>', "
                        + "value: [6]}]}}",
                "show");
        assertTrue(out.contains("[open] mrp_getdatacondition_set") && out.contains("filterdescds=数量 > 6"), out);
        // Only SO-001 passes quantity > 6: its 10 does, SO-004's 3 does not, and SO-002 (5,
        // already calculated) is hidden.
        assertTrue(out.contains("entryentity: 1 rows\n    0: entrybillno=SO-001"), out);
    }

    @Test
    void sel4SearchHidesCalculatedRowsAndKeepsToTheCap() {
        // The first click comes before any register is set and gives the data-source tip. The cap
        // file lowers the row limit to 1 before the later searches.
        String out = run(OPEN, "click buttonap", "f7 resourceregister", "set resourceregister REG-SO",
                "click buttonap", "show", "set showcalcedreq true", "load src/test/resources/scripts/select-bill-cap.json",
                "click buttonap", "show", "set showcalcedreq false", "click buttonap");
        assertTrue(out.contains("[tip] 请选择数据源配置。"), out);
        // Calculated SO-002 is hidden by default, so the two rows are SO-001 and SO-004.
        assertTrue(out.contains("entryentity: 2 rows\n    0: entrybillno=SO-001") && out.contains("1: entrybillno=SO-004"), out);
        // With calculated rows shown, 3 rows match and the cap of 1 keeps only the first.
        assertTrue(out.contains("[tip] 查询数据行数(3)超过[选单/模拟最大行数控制(1)]，仅显示前1行数据。"), out);
        // Turning showcalcedreq off again leaves 2 rows, still over the cap; the transcript must
        // end on that tip.
        assertTrue(out.endsWith("[tip] 查询数据行数(2)超过[选单/模拟最大行数控制(1)]，仅显示前1行数据。\n"), out);
    }

    @Test
    void sel4AFailedSearchLeavesTheFormAnsweringEdits() {
        // Plan 1003 maps the bill number as track number, and its search fails with a mapping
        // message. The later set and show prove the form still takes edits.
        String out = run(OPEN.replace("1002", "1003"), "f7 resourceregister", "set resourceregister REG-SO-TN",
                "click buttonap", "set resourceregister null", "show");
        assertTrue(out.contains("[message] 字段映射异常") && out.contains("resourceregister=null, demandbill=null"), out);
    }

    @Test
    void sel5AddingMovesRowsOnceAndSureKeepsThem() {
        // sure with nothing selected gives the empty-list tip. Moving rows 0 and 1 succeeds for 2,
        // and moving row 0 again fails as already moved. Deleting row 1 of the selected list
        // leaves SO-001 for sure to keep.
        String out = run(OPEN, "op sure", "f7 resourceregister", "set resourceregister REG-SO", "click buttonap",
                "select entryentity 0 1", "op addentry", "select entryentity 0", "op addentry",
                "delrow entryentity1 1", "op sure", "show", "close");
        assertTrue(out.contains("[tip] 已选需求清单为空。") && out.contains("[success] 执行成功：2条"), out);
        assertTrue(out.contains("执行成功：0条，失败：1条 | 待选需求清单第1行，单据编号[SO-001]：已被移入，请勿重复操作"), out);
        // SO-004's candidate row reads iselect=false once its selected copy is deleted.
        assertTrue(out.contains("entryentity1: 1 rows") && out.contains("iselect=true")
                && out.contains("entrybillno=SO-004, billentrykey=billentry, entrymaterial=M-BUY, entryunit=pcs, "
                + "demandqty=3, demanddate=2027-01-15, entrybilltype=REG-SO, billid=1104, billentryid=1114, iselect=false"), out);
        // Closing returns the selected rows as JSON in entryentity.
        assertTrue(out.contains("entryentity=[{") && out.contains("\"entrybillno\":\"SO-001\""), out);
    }

    @Test
    void sel6ClosingReturnsAndRemembersTheChoice() {
        String out = run(OPEN, "f7 resourceregister", "set resourceregister REG-SO", "click buttonap", "close");
        // The returned filter is the saved one plus a filter key set to null: the replace turns
        // the trailing ]}]} into ]}],"filter":null}.
        assertTrue(out.contains("[close] mrp_selectdemandbill returned={demandbill=sm_salorder, resourceregister=701, "
                + "entryentity=null, filtergridap=" + SO_FILTER.replace("]}]}", "]}],\"filter\":null}")), out);
        // Closing also writes the register id back under the same session key the form reads on
        // open.
        assertEquals("701", SelectPlanSessionCache.getCache("mrp_planprogram",
                SelectPlanSessionCache.getDataKey("mrp_planprogram", "1002", "resourceregister")));
    }

    @Test
    void sel7KitRegistersAreThoseOfSalesAndManufacturingOrders() {
        // Kit plan CPS01 offers two registers, 705 and 704, in that order.
        String out = run("open mrp_cps_seldemandbill", "set plangram CPS01", "f7 resourceregister");
        assertTrue(out.contains("filters=[id in [705, 704]]"), out);
    }

    @Test
    void sel8RowsOfAnotherSourceBillAreRefused() {
        // Selected row 0 comes from REG-SO-CPS, while candidate row 0 is REG-MO and candidate row
        // 1 is REG-SO before each add.
        String out = run("open mrp_cps_seldemandbill", "addrow entryentity1",
                "set entryentity1.entrybilltype1 0 REG-SO-CPS", "addrow entryentity", "set entryentity.entrybilltype 0 REG-MO",
                "addrow entryentity", "set entryentity.entrybilltype 1 REG-SO", "select entryentity 0", "op addentry",
                "select entryentity 1", "op addentry");
        // Counts occurrences as split parts minus one. The -1 limit keeps trailing empty parts, so
        // a message at the very end still counts. One refusal is expected across the two adds.
        assertEquals(1, out.split("不能同时选择两种需求单据实体", -1).length - 1, out);
    }

    @Test
    void sel9KitBillTypesArePlanDemandsAndPairedSupplies() {
        // Before a plan is set, the bill-type picker tips and cancels. Once CPS01 is set, it
        // offers the same two registers.
        String out = run("open mrp_cps_selbillplan", "f7 entryentity.entrybilltype 0", "set plangram CPS01",
                "addrow entryentity", "f7 entryentity.entrybilltype 0");
        assertTrue(out.contains("[tip] 请输入“齐套方案”。\n[f7] entrybilltype cancelled"), out);
        assertTrue(out.contains("filters=[id in [705, 704]]"), out);
    }

    @Test
    void sel10BillsComeFromTheSourceInTheDateRangeOnce() {
        // The first click comes before row 0 has a bill type. The second, with the date range set,
        // lists bills in range, and select 0 takes SO-001. Row 1's picker then offers only SO-002.
        String out = run("open mrp_cps_selbillplan", "set plangram CPS01", "addrow entryentity",
                "select entryentity 0", "click entrybillno", "set entryentity.entrybilltype 0 REG-SO-CPS",
                "set begin 2026-12-01", "set end 2026-12-31", "click entrybillno", "show", "select 0", "show",
                "addrow entryentity", "set entryentity.entrybilltype 1 REG-SO-CPS", "select entryentity 1",
                "click entrybillno", "show");
        assertTrue(out.contains("[tip] 请先录入第[1]行需求单据类型。"), out);
        assertTrue(out.contains("0: id=1101, billno=SO-001, billstatus=C, org=P01\n  1: id=1102, billno=SO-002") , out);
        // SO-004's demand date lies outside the chosen range, so it is never offered.
        assertFalse(out.contains("SO-004"), out);
        assertTrue(out.contains("0: entrybillno=SO-001, billentrykey=billentry, entrybilltype=REG-SO-CPS, entryseq=1, "
                + "entrymaterial=M-MADE, entryunit=pcs, requireorg=P01, demandqty=10, demanddate=2026-12-22"), out);
        assertTrue(out.endsWith("[show] sm_salorder (sm_salorder)\n  0: id=1102, billno=SO-002, billstatus=C, org=P01\n"), out);
    }

    @Test
    void sel11RowsLockTheDateRange() {
        // Adding a row disables the date range. Deleting the only row enables it again, so the
        // last show no longer names it.
        String out = run("open mrp_cps_selbillplan", "addrow entryentity", "show", "delrow entryentity 0", "show");
        // Both show commands must print, counted by the same split rule as above.
        assertEquals(2, out.split("\\[show]", -1).length - 1);
        assertTrue(out.contains("disabled: daterange") && !out.substring(out.lastIndexOf("[show]")).contains("daterange"), out);
    }

    @Test
    void sel12TheListShowsUncalculatedAndCalculatedRowsNotTakenYet() {
        // The first list runs under the cap of 1. The second, with the cap lifted, passes
        // existdata 1101-1111, the bill id and entry id of SO-001, so that row is left out.
        String out = run("load src/test/resources/scripts/select-bill-cap.json", LIST,
                "load src/test/resources/scripts/select-bill-nocap.json", LIST + " existdata=['1101-1111']", "show");
        assertTrue(out.contains("[tip] 查询数据行数(3)超过[选单/模拟最大行数控制(1)]，仅显示前1行数据。"), out);
        // SO-002 and SO-004 remain, carrying runtype A and B respectively.
        assertTrue(out.contains("entryentity: 2 rows\n    0: entrybillno=SO-002") && out.contains("runtype=A")
                && out.contains("1: entrybillno=SO-004") && out.contains("runtype=B"), out);
    }

    @Test
    void sel13TheSearchBoxFiltersByBillNumberOrMaterial() {
        // SO-009 matches no bill number, giving 0 rows; material M-BUY matches only SO-004.
        String out = run(LIST, "search searchap filter_entrybillno SO-009", "show",
                "search searchap filter_entrymaterial M-BUY", "show");
        assertTrue(out.contains("entryentity: 0 rows") && out.contains("entryentity: 1 rows\n    0: entrybillno=SO-004"), out);
    }

    @Test
    void sel14OkOrADoubleClickReturnsTheRows() {
        // ok with no selection gives the tip. With row 1 selected, it returns SO-002 with row=3. A
        // second list opened with row=4 returns SO-001 on a double click of row 0.
        String out = run(LIST, "item ok", "select entryentity 1", "item ok", LIST.replace("row=3", "row=4"),
                "rowclick entryentity 0 double");
        assertTrue(out.contains("[tip] 请选择一行数据。"), out);
        assertTrue(out.contains("\"entrybillno\":\"SO-002\"") && out.contains("\"runtype\":\"A\"") && out.contains("row=3}"), out);
        assertTrue(out.contains("\"entrybillno\":\"SO-001\"") && out.contains("row=4}"), out);
    }
}
