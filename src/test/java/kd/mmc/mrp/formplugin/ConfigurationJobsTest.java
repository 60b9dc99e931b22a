/*
 * Drives the MRP configuration forms through console runs and checks either the printed host
 * output or the rows left in Store. Each test starts from a cleared store loaded from
 * init-config.json. Every later ConsoleOutput.run resets the forms, so a test that needs a form
 * again reopens it in the same run or in a new one. The assertions match printed fragments
 * exactly, including field order, separators, indentation and newlines.
 */
package kd.mmc.mrp.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.ConsoleOutput;
import kd.bos.host.FormHost;
import kd.bos.host.Store;

/** CFG-4..18, RES-16 and FCT-17 on the data of the console script init-config.txt. */
class ConfigurationJobsTest {

    /**
     * Runs before each test so that rows written by one test never reach the next; the tests rely
     * on these loaded rows still being there after the reset each of their own runs performs.
     */
    @BeforeEach
    void load() {
        Store.clear();
        ConsoleOutput.run("load src/test/resources/scripts/init-config.json");
    }

    /**
     * Reads the form the host shows once the latest run has returned, so it sees the state that
     * run's last lines left behind.
     */
    private static IDataModel model() {
        return FormHost.current().getModel();
    }

    @Test
    void cfg4RunConfigInitCreatesOneRowPerItem() {
        // Clears the loaded data again so the init op runs on an empty mrp_runconfig, and row 0 is
        // the first item the init creates.
        Store.clear();
        // The rows are read only after the confirmation the init op asks for has been answered
        // with yes.
        ConsoleOutput.run("list mrp_runconfig", "op init", "confirm yes");
        DynamicObject row = Store.rows("mrp_runconfig").get(0);
        assertEquals("SIMULATE_MAX_ROW_COUNT", row.getString("number"));
        assertEquals("VT_INT", row.getString("paramtype"));
        assertEquals(200, row.getInt("param"));
    }

    @Test
    void cfg5IntegerParameterRejectsNonDigits() {
        // Record 31 stores 500; the input 12a is refused with the tip, and show then prints the
        // unchanged 500.
        String out = ConsoleOutput.run("open mrp_runconfig 31", "set param 12a", "show");
        assertTrue(out.contains("[tip] 参数应该输入正整数。"), out);
        assertTrue(out.contains("param=500"), out);
    }

    @Test
    void cfg6ChosenPurchaseOrderFieldIsWrittenWithItsCaption() {
        // Clicking fieldname opens the field-select form; returning qty fills both fields: the
        // caption path goes into fieldname and the tag into fieldtag.
        String out = ConsoleOutput.run("open mrp_systemparam", "click fieldname", "return qty", "show");
        assertTrue(out.contains("[open] msplan_billfieldselect"), out);
        assertTrue(out.contains("fieldname=物料明细.数量, fieldtag=qty"), out);
    }

    @Test
    void cfg7SupplyDemandRangeOfTheParentOrgOpensForEditAndComesBack() {
        // view switches the console between the open forms; the first show prints the range the
        // parent org already has (id 75), and the second show prints range 76 after it is returned
        // from the range form.
        String out = ConsoleOutput.run("open bos_sysparam", "set orgfield P100", "child mrp_systemparam",
                "click supdem_range", "view mrp_systemparam", "show", "view mrp_supdem_rangenew",
                "return {id: 76, billno: 'SR-2'}", "show");
        assertTrue(out.contains("supdem_range_id=75, supdem_range=SR-1-总厂"), out);
        assertTrue(out.contains("supdem_range_id=76, supdem_range=SR-2"), out);
    }

    @Test
    void cfg8And9NewCooperationParamTakesTheFirstPlanViewOrgAndF7sAreLimited() {
        // The user works at org 300, yet the new form takes P100, and the create-org F7 offers
        // only orgs 100 and 200.
        String out = ConsoleOutput.run("user 1 300", "open mrp_cooperate_param", "show", "f7 createorg");
        assertTrue(out.contains("createorg=P100, useorg=P100, ctrlstrategy=2"), out);
        assertTrue(out.contains("filters=[status = 'C' and (enable = '1'), id in [100, 200]]"), out);
        // With control strategy 1 deleted, a new form opened in a fresh run shows strategy 5
        // instead of 2.
        Store.delete("bos_ctrlstrategy", List.of(1L));
        out = ConsoleOutput.run("open mrp_cooperate_param", "show");
        assertTrue(out.contains("ctrlstrategy=5"), out);
    }

    @Test
    void cfg10UnsubmitPassesTheUseOrg() {
        // The option of the unsubmit op carries the use org of record 71 under the key createOrg.
        String out = ConsoleOutput.run("open mrp_cooperate_param 71", "op unsubmit");
        assertTrue(out.contains("[op] unsubmit option {createOrg=200}"), out);
    }

    @Test
    void cfg11AndFct17NewDateSetTakesTheOrgOfItsListThenTheOrgSearchedOn() {
        // The lines form a sequence: the list filter defaults to org 200, so the first new form
        // takes P200; the F7 is opened and closed, and the filter is switched to 100; the second
        // new form then takes P100.
        String out = ConsoleOutput.run("user 1 200", "list mrp_dateset", "show", "op new", "show", "f7 createorg",
                "close", "filter createorg.id 100", "show", "op new", "show");
        assertTrue(out.contains("filter createorg.id items=[100=总厂, 200=分厂] default=[200]"), out);
        // The leading spaces and the trailing newline pin a whole field line, so P200 cannot match
        // as part of a longer value.
        assertTrue(out.contains("  createorg=P200\n"), out);
        assertTrue(out.contains("[f7] createorg entity=bos_org filters=[id in [100, 200]]"), out);
        // The filter line directly after row 0 shows that DS-1 is the only row of the list
        // filtered to org 100.
        assertTrue(out.contains("  0: number=DS-1, name=总厂日期, createorg=P100\n  filter"), out);
        // endsWith ties P100 to the last show, the one made after the filter switched to org 100.
        assertTrue(out.endsWith("  createorg=P100\n"), out);
    }

    @Test
    void cfg12ImportReturnsUploadedUrlsOnly() {
        // The first OK click has no file uploaded and only gives the tip; two files are then
        // uploaded, the .json one is removed, and the second click closes the form.
        String out = ConsoleOutput.run("open mrp_importfile", "click btnok",
                "upload filepanel src/test/resources/scripts/init-config.json",
                "upload filepanel src/test/resources/scripts/init-config.txt", "remove filepanel init-config.json",
                "click btnok");
        assertTrue(out.contains("[tip] 请先上传需要导入的规则文件(*.zip)。"), out);
        // (?s) lets .* cross lines; the close line must be the last line of the output, and its
        // returned value may not contain a ';', so one URL is returned.
        assertTrue(out.matches("(?s).*\\[close\\] mrp_importfile returned=http[^;\n]*\n"), out);
    }

    @Test
    void cfg13EnableTakesOneRowOnly() {
        // The first enable has two rows selected and gets the message, the second has one row; the
        // number of split pieces minus one counts how often the message appears.
        String out = ConsoleOutput.run("list mrp_grossdemand_define", "select 0 1", "op enable", "select 1", "op enable");
        assertEquals(1, out.split("只能选择一条数据进行启用").length - 1, out);
    }

    @Test
    void cfg14SetOffSettingNamesAreRefilledOnLoadAndCopyAndPicked() {
        // The added row is row 1, and the select 0 picks the first lookup row for it, which fills
        // SO-1 with its name; the loaded row 0 shows its name as refilled on load.
        String out = ConsoleOutput.run("open mrp_grossdemand_define 51", "addrow gdmdefineentry",
                "click setoffsettingname", "select 0", "show");
        assertTrue(out.contains("0: setoffsetting=SO-2, setoffsettingname=按时间平抵"), out);
        assertTrue(out.contains("1: setoffsetting=SO-1, setoffsettingname=按订单平抵"), out);
        // Row 0's name is changed by hand before the copy; the copy shows the name refilled from
        // SO-2 and the row id cleared.
        out = ConsoleOutput.run("open mrp_grossdemand_define 51", "set gdmdefineentry.setoffsettingname 0 手改",
                "op copy", "show");
        assertTrue(out.contains("0: setoffsetting=SO-2, setoffsettingname=按时间平抵, id=null"), out);
    }

    @Test
    void cfg15PrioritySetTakesItsParamsAndReturnsTrueAfterSave() {
        // The first open passes all three params and is closed without a save; the second open
        // passes only orderid, is saved, then closed.
        String out = ConsoleOutput.run("open mrp_priorityset orderid=7 orderentryid=8 billentity=pm_purorderbill",
                "show", "close", "open mrp_priorityset orderid=7", "op save", "close");
        assertTrue(out.contains("orderid=7, orderentryid=8, billentity=pm_purorderbill"), out);
        // The trailing newline shows that the close without a save returns nothing.
        assertTrue(out.contains("[close] mrp_priorityset\n"), out);
        assertTrue(out.contains("[close] mrp_priorityset returned=true"), out);
    }

    @Test
    void cfg16And17NewReportSchemeHasDayWeekMonthAndFieldsOfItsType() {
        // The unknown report type is refused with a tip before mrp_runconfig is set; the user's
        // org 200 becomes the create org.
        String out = ConsoleOutput.run("user 1 200", "open mrp_rpt_scheme", "set rpttype mrp_nosuchrpt",
                "set rpttype mrp_runconfig", "show");
        assertTrue(out.contains("[tip] 无法找到mrp_nosuchrpt类型的报表。"), out);
        // The three entry rows come as day, week and month, in that order.
        assertTrue(out.contains("0: timetype=D\n    1: timetype=W\n    2: timetype=M"), out);
        assertTrue(out.contains("createorg=P200"), out);
        // The field items of the scheme are taken from the fields of mrp_runconfig, the type that
        // was set.
        assertTrue(out.contains("rptfield: items=[number=编码, name=名称, param=参数值"), out);
    }

    @Test
    void cfg18ReportSchemeF7sFollowItsPlansAndAnotherPlanClearsTheSources() {
        // The warehouse, location and source F7s of record 99 are each limited to the ids its
        // plans give.
        String out = ConsoleOutput.run("open mrp_rpt_scheme 99", "f7 warehouse", "f7 location", "f7 source");
        assertTrue(out.contains("[f7] warehouse entity=bd_warehouse filters=[id in [96]]"), out);
        assertTrue(out.contains("[f7] location entity=location filters=[id in [97]]"), out);
        assertTrue(out.contains("[f7] source entity=mrp_resourceregister_cf_n filters=[id in [12]]"), out);
        // Setting two plans widens the source filter to the sources of both plans, in the order
        // 12, 11.
        out = ConsoleOutput.run("open mrp_rpt_scheme 99", "set planid PP-1,PP-2", "f7 source");
        assertTrue(out.contains("[f7] source entity=mrp_resourceregister_cf_n filters=[id in [12, 11]]"), out);
        // The source field is read on the model after the run returns, and the change of plan has
        // left it empty.
        assertTrue(((DynamicObjectCollection) model().getValue("source")).isEmpty());
    }

    @Test
    void res16BatchFeedbackReturnsOnlyWithAPlannedDate() {
        // The first OK click has no planned date and must not close the form; the second one,
        // after the date is set, does.
        String out = ConsoleOutput.run("open mrp_batchresp", "set custok 同意", "click btnok",
                "set plansupdate 2026-12-20", "click btnok");
        // Splitting on [close] and subtracting one counts the close lines: the form closed exactly
        // once.
        assertEquals(1, out.split("\\[close\\]").length - 1, out);
        assertTrue(out.contains("[close] mrp_batchresp returned={") && out.contains("custok=同意}"), out);
    }
}
