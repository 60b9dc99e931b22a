/*
 * Runs the material-range planning form through console scripts, then checks the transcript and
 * the planned orders the calculation writes. The session cache holds the last org and plan: clear
 * blanks them and run6 fills them before opening. Data and login set by one ConsoleOutput.run call
 * stay in the store for later calls in the same test, because Store.clear runs only before each
 * test. That lets the scope file be loaded on top of earlier data. orders() reads the planned
 * orders back as a compact string for comparison.
 */
package kd.mmc.mrp.formplugin.planexecute;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.ConsoleOutput;
import kd.bos.host.Store;
import kd.mmc.mrp.common.cache.SelectMaterialPlanSessionCache;

/**
 * RUN-6..10 on the global plan's data plus scripts/select-material-plan-data.json: groups G-PROD > G-FIN (M-MADE),
 * M-OTHER with its own sales order, stock and an old planned order; sales orders SO-001/SO-002 in scopes PS-A/PS-B,
 * which select-material-plan-scopes.json enables.
 */
class SelectMaterialPlanPluginTest {
    private static final String DIR = "src/test/resources/scripts/";
    private static final String DATA = "load " + DIR + "global-plan-data.json " + DIR + "select-material-plan-data.json";
    private static final String SCOPES = "load " + DIR + "select-material-plan-scopes.json";

    @BeforeEach
    void clear() {
        Store.clear();
        // Blank org and plan keep a choice cached by another test from being restored.
        SelectMaterialPlanSessionCache.putCache("org", "");
        SelectMaterialPlanSessionCache.putCache("plangram", "");
    }

    @Test
    void run6NewFormTakesTheLastPlanAndItsColumns() {
        // Org 100 and plan 1001 come back as P01 and PP01 on a new form.
        SelectMaterialPlanSessionCache.putCache("org", "100");
        SelectMaterialPlanSessionCache.putCache("plangram", "1001");
        String out = ConsoleOutput.run(DATA, "user 1 100", "open mrp_selectmaterialplan", "show");
        assertTrue(out.contains("org=P01, plangram=PP01\n  hidden: entryplanscope, entryrequireorg"), out);
        // Loading the scope file on top of the earlier data shows the scope and demand-org columns
        // and hides the material group instead.
        out = ConsoleOutput.run(SCOPES, "open mrp_selectmaterialplan", "show");
        assertTrue(out.contains("hidden: entrymaterialtype\n"), out);
    }

    @Test
    void run7EachRowNeedsAMaterialAndWithScopesAScope() {
        // Without scopes, a blank row needs a material or a group. With scopes, rows 1 and 2 of
        // the new form both lack material and scope, reported in one message whose parts are
        // joined by CR LF.
        String out = ConsoleOutput.run(DATA, "user 1 100", "open mrp_selectmaterialplan", "op startcaculate", SCOPES,
                "open mrp_selectmaterialplan", "addrow entryentity", "op startcaculate");
        assertTrue(out.contains("[tip] 物料范围第1行，物料分类和物料为空，请至少填写一项。"), out);
        assertTrue(out.contains("物料范围第1，2行，物料为空。\r\n物料范围第1，2行，计划范围为空。"), out);
    }

    @Test
    void run8MaterialAndGroupLockEachOtherAndScopeGivesTheDemandOrg() {
        // Setting a material disables row 0's group, and scope PS-A fills demand org P01. Clearing
        // org then clears the plan and the row, leaving the plan date at today.
        String out = ConsoleOutput.run(DATA, SCOPES, "user 1 100", "open mrp_selectmaterialplan", "set plangram PP01",
                "set entryentity.entrymaterial 0 M-MADE", "set entryentity.entryplanscope 0 PS-A", "show",
                "set org null", "show");
        assertTrue(out.contains("0: entrymaterial=M-MADE, entrymaterialtype=null, entryplanscope=PS-A, "
                + "entryrequireorg=P01\n  plandate=") && out.contains("disabled: entrymaterialtype[0]"), out);
        assertTrue(out.contains("entryentity: 1 rows\n    0: \n  plandate=" + java.time.LocalDate.now()
                + ", org=null, plangram=null"), out);
    }

    @Test
    void run8MaterialsPickedForSeveralRowsClearTheirScopes() {
        // Picking two materials from row 0's picker fills rows 0 and 1, overwriting M-BUY, and
        // clears both rows' scopes and demand orgs.
        String out = ConsoleOutput.run(DATA, SCOPES, "user 1 100", "open mrp_selectmaterialplan", "set plangram PP01",
                "set entryentity.entrymaterial 0 M-MADE", "set entryentity.entryplanscope 0 PS-A", "addrow entryentity",
                "set entryentity.entrymaterial 1 M-BUY", "set entryentity.entryplanscope 1 PS-A",
                "f7 entryentity.entrymaterial 0 pick M-OTHER,M-MADE", "show");
        assertTrue(out.contains("0: entrymaterial=M-OTHER, entrymaterialtype=null, entryplanscope=null, entryrequireorg=null\n"
                + "    1: entrymaterial=M-MADE, entrymaterialtype=null, entryplanscope=null, entryrequireorg=null"), out);
    }

    @Test
    void run9PickersLeaveOutChosenValuesAndOfferTheMaterialsScopes() {
        // The scope picker before a material gives the tip. Row 1's material picker leaves out
        // 202, which is M-MADE already on row 0. Row 0's scope picker offers only M-MADE's two
        // scopes.
        String out = ConsoleOutput.run(DATA, SCOPES, "user 1 100", "open mrp_selectmaterialplan", "set plangram PP01",
                "f7 entryentity.entryplanscope 0", "set entryentity.entrymaterial 0 M-MADE", "addrow entryentity",
                "f7 entryentity.entrymaterial 1", "f7 entryentity.entryplanscope 0");
        assertTrue(out.contains("[tip] 物料范围第1行，请先录入物料编码。"), out);
        assertTrue(out.contains("filters=[id not in [202]]") && out.contains("filters=[id in [1301, 1302]]"), out);
    }

    @Test
    void run10PlansOnlyTheChosenMaterialsTheirComponentsAndScopes() {
        String[] run = {"open mrp_selectmaterialplan", "set plangram PP01", "set plandate 2026-12-14",
                "set entryentity.entrymaterialtype 0 G-PROD", "op startcaculate"};
        // Loads the data alone first, so the first calculation runs without scopes.
        ConsoleOutput.run(DATA, "user 1 100");
        String out = ConsoleOutput.run(run);
        assertTrue(out.contains("[open] mrp_caculate_log"), out);
        // G-PROD > G-FIN > M-MADE, down its BOM to M-BUY (as the global plan); M-OTHER's old order is kept
        assertEquals("[PLO-OLD M-OTHER 4, M-MADE 7, M-MADE 5, M-BUY 2, M-BUY 10]", orders());
        // One calculation log is written, with status A and this form's mode key.
        assertEquals("[{operatmodekey=mrp_selectmaterialplan, calculatestatus=A}]",
                ConsoleOutput.rows("mrp_caculate_log", "operatmodekey,calculatestatus").toString());
        // Runs on the same store, so the earlier run's generated orders no longer appear in the
        // next check.
        ConsoleOutput.run(SCOPES, "open mrp_selectmaterialplan", "set plandate 2026-12-14",
                "set entryentity.entrymaterial 0 M-MADE", "set entryentity.entryplanscope 0 PS-A", "op startcaculate");
        // only SO-001 (scope PS-A): 10 - 3 in stock; M-BUY 14 - 4 - PO-001 8
        assertEquals("[PLO-OLD M-OTHER 4, M-MADE 7, M-BUY 2]", orders());
    }

    private static String orders() {
        // Marks the old order by its bill number so it can be told apart from orders the runs
        // create; the list keeps query order.
        return ConsoleOutput.rows("mrp_planorder", "materiel.number m,orderqty q,billno").stream()
                .map(r -> (r.get("billno").equals("PLO-OLD") ? "PLO-OLD " : "") + r.get("m") + " " + r.get("q"))
                .toList().toString();
    }
}
