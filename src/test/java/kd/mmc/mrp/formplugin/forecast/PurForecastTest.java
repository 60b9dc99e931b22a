/*
 * Drives the purchase forecast report through ConsoleOutput scripts and checks the console
 * transcript, the stored rows and the downloaded workbooks. Each test starts from an emptied
 * Store. run prepends QUERIED, so the report is already loaded, opened and searched on the latest
 * run. imports walks the import dialog with an xlsx written into the per-test temp directory.
 * downloaded reads back the first sheet of the file the transcript names as a download, so export
 * and error-log checks compare plain pipe-joined text. Most assertions are substring checks, so
 * expected fragments must match the printed output character for character.
 */
package kd.mmc.mrp.formplugin.forecast;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.host.ConsoleOutput;
import kd.bos.host.Store;

/** Purchase forecast (area 7, FCT-1..16) run from the console on src/test/resources/forecast/purforecast-data.json. */
class PurForecastTest {
    /**
     * Header row for the import workbooks: four key columns, then the three date columns that fct1
     * sees in dateInfo, the last being a week range.
     */
    private static final String[] HEAD = {"物料编码", "数据类型", "调整原因", "计划运算号",
        "2024/06/03", "2024/06/10", "2024/06/17-2024/06/23"};
    /**
     * Console query printing each entry's material, type, release flag, remarks, quantities and
     * date tag for run MRP-002; tests append it after an operation to see what was persisted, and
     * assertions match its "entryentity.x=" output.
     */
    private static final String ROWS = "query mrp_pur_fctdata entryentity.material.number,entryentity.datatype,"
            + "entryentity.ispublished,entryentity.remarks,entryentity.totalqty,entryentity.wasteqty,"
            + "entryentity.date_qty_tag caculatelog = MRP-002";
    /**
     * Prefix script for every run: it loads the JSON data, runs the user command with 2002 and
     * 100001, opens the report, clears the org filter and searches, so the rows are on screen
     * before the test's own lines start.
     */
    private static final String[] QUERIED = {"load src/test/resources/forecast/purforecast-data.json",
        "user 2002 100001", "open mrp_pur_forecast", "set org null", "search"};

    /**
     * JUnit gives each test a fresh directory; forecast.xlsx and more.json are written here, so
     * files from one test never reach another.
     */
    @TempDir
    File dir;

    @BeforeEach
    void clear() {
        // Empties the Store so rows changed by release, cancel or import in one test cannot alter
        // another test's expected output.
        Store.clear();
    }

    /** Opens the report on the data, queries the latest run, then runs the lines. */
    private static String run(String... lines) {
        // The transcript covers both the QUERIED prefix and the given lines, so fragments printed
        // by the initial search can also be asserted.
        return ConsoleOutput.run(QUERIED, lines);
    }

    private String xlsx(String[]... rows) throws IOException {
        // Every call writes to the same file name, so the second import in fct15 reuses the path
        // of the first.
        return ConsoleOutput.xlsx(new File(dir, "forecast.xlsx"), rows).getPath();
    }

    private static String imports(String file, String... then) {
        // Opens the import dialog from the report, uploads the file, confirms and waits on the
        // progress bar before the follow-up lines; callers pass click btn_view to fetch the error
        // log, or show and ROWS to inspect the result.
        return ConsoleOutput.run(QUERIED, new String[] {"view mrp_pur_forecast", "op import",
                "upload attachmentpanelap " + file, "click btn_ok", "progress progressbarap"}, then);
    }

    /** The cells of the downloaded xlsx, a line per row, cells joined by "|". */
    private static String downloaded(String out) throws IOException {
        StringBuilder sb = new StringBuilder();
        // The file is found through the download entry in the transcript, and try-with-resources
        // closes the workbook after reading.
        try (Workbook wb = WorkbookFactory.create(ConsoleOutput.file(out, "download"))) {
            // DataFormatter renders cells as displayed text, and a null cell as an empty string,
            // which keeps absent values as empty columns.
            DataFormatter f = new DataFormatter();
            for (Row row : wb.getSheetAt(0)) {
                // getLastCellNum is one past the last cell index, so the loop reaches the last
                // filled column even when earlier cells are missing.
                for (int j = 0; j < row.getLastCellNum(); j++) {
                    // A "|" goes before every cell but the first, so cells "a", "" and "b" become
                    // "a||b".
                    sb.append(j == 0 ? "" : "|").append(f.formatCellValue(row.getCell(j)));
                }
                sb.append('\n');
            }
        }
        return sb.toString();
    }

    @Test
    void fct1And10And13QueryEmbedsTheReadOnlyEntryFormWithQuantityDateColumns() {
        // On a row whose date_qty_tag holds only the week range, the two single-day columns are
        // null and the range column is 15.
        String out = run("show");
        assertTrue(out.contains("[open] mrp_pur_fctentry (采购预测明细) params={dateInfo=[\"2024/06/03\", \"2024/06/10\","
                + " \"2024/06/17-2024/06/23\"], fctEntityId=mrp_pur_fctdata"), out);
        assertTrue(out.contains("date_qty_tag={\"2024/06/17-2024/06/23\": 15}, 2024/06/03=null, 2024/06/10=null, "
                + "2024/06/17-2024/06/23=15"), out);
        assertTrue(out.contains("materialname=轴承"), out);
        // The embedded entry form is read-only: its grid and all four paging buttons are disabled.
        assertTrue(out.contains("disabled: previous, first, next, last, entryentity"), out);
    }

    @Test
    void fct2ReleaseNeedsSelectedRows() {
        // With nothing selected, release only shows the tip, and the negative check makes sure no
        // success message follows it.
        String out = run("view mrp_pur_forecast", "op release");
        assertTrue(out.contains("[tip] 请选择要执行的数据。"), out);
        assertFalse(out.contains("发布成功"), out);
    }

    @Test
    void fct3ExportWritesTheRowsWithNamesAndDateColumns() throws IOException {
        // Entry 3102 has the tag {06/03: 10, 06/10: 20}. Each tag key fills its own date column
        // and the week range with no key gets 0, so the row ends 10|20|0.
        String sheet = downloaded(run("view mrp_pur_forecast", "op export"));
        assertTrue(sheet.startsWith("分录ID|计划运算号|物料编码|物料名称|计量单位|需求组织|采购组织|供应商|数据类型|调整原因|合计数量|"
                + "废品仓数量|发布状态|发布人|发布时间|修改人|修改时间|日期数量|2024/06/03|2024/06/10|2024/06/17-2024/06/23\n"), sheet);
        assertTrue(sheet.contains("3102|MRP-002|M001|轴承|件|华东工厂|采购中心|供应商甲|发布数量||30|0|未发布||"
                + "|张计划|2024/06/01|{\"2024/06/03\": 10, \"2024/06/10\": 20}|10|20|0\n"), sheet);
        // Seven lines are the header plus six entries, the same six rows that select-all counts in
        // fct5.
        assertEquals(7, sheet.split("\n").length, sheet);
    }

    @Test
    void fct3ExportWritesAnEmptyCellForAMissingText() throws IOException {
        File data = new File(dir, "more.json");
        // Adds one MRP-002 entry with no remarks, unit, orgs or supplier and an empty tag, to
        // check that missing text exports as empty cells.
        Files.writeString(data.toPath(), "{\"mrp_pur_fctdata\": [{\"id\": 3003, \"caculatelog\": \"MRP-002\", \"entryentity\": "
                + "[{\"id\": 3301, \"material\": 7004, \"datatype\": \"A\", \"date_qty_tag\": \"{}\"}]}]}");
        // The report is searched again after loading so the extra entry joins the grid before
        // export.
        String sheet = downloaded(run("load " + data.getPath(), "view mrp_pur_forecast", "search", "view mrp_pur_forecast",
                "op export"));
        // Datatype A exports as its display text, and the missing total and waste quantities as 0.
        assertTrue(sheet.contains("\n3301|MRP-002|M004|垫片|||||系统输出||0|0|"), sheet);
    }

    @Test
    void fct4ImportOpensTheImportFormWithThePurchasePlugin() {
        // Confirming without an uploaded file opens the shared import form and stops at the upload
        // tip.
        String out = run("view mrp_pur_forecast", "op import", "click btn_ok");
        assertTrue(out.contains("[open] mrp_prod_fctimport (预测导入)"), out);
        assertTrue(out.contains("[tip] 请先上传文件"), out);
    }

    @Test
    void fct5SelectAllAndClearSelectEveryRow() {
        // Select-all, then clear selection, each checked on the entry form: the first show lists
        // indexes 0 to 5 and a count of 6.
        String out = run("view mrp_pur_forecast", "op btn_selectall", "view mrp_pur_fctentry", "show",
                "view mrp_pur_forecast", "op btn_cancalselect", "view mrp_pur_fctentry", "show");
        assertTrue(out.contains("entryentity: selected=[0, 1, 2, 3, 4, 5]\n  pagecount: text=1\n  selectedcount: text=6"),
                out);
        // lastIndexOf limits the check to the show after clearing, where the selected panel is
        // hidden.
        assertTrue(out.substring(out.lastIndexOf("[show]")).contains("hidden: panel_selected"), out);
    }

    @Test
    void fct6LatestRunIsTheDefaultAndOnlyItMayChange() {
        // The material filter gives 4 rows and the run stays MRP-002. Choosing the older MRP-001
        // is expected to disable import, cancel and release, and clearing the run stops the query.
        String out = run("view mrp_pur_forecast", "set material M001,M002", "set operator planner", "search",
                "view mrp_pur_forecast", "show", "set caculatelog MRP-001", "search", "view mrp_pur_forecast",
                "show", "set caculatelog null", "search");
        assertTrue(out.contains("[MRP-FCT] Row count is 4"), out);
        assertTrue(out.contains("caculatelog=MRP-002, caculatelogid=MRP-002"), out);
        assertTrue(out.contains("disabled: btn_import, btn_cancel, btn_release"), out);
        assertTrue(out.contains("[tip] 计划运算号不能为空。\n[query] not run"), out);
    }

    @Test
    void fct7ReleaseAndCancelChangeTheMaterialsRowsAndPushToPurchasing() {
        // Releases row 0 (M001) and checks both the stored rows and the pushed purchase forecast.
        // It then cancels row 1 and finally tries to release row 4.
        String out = run("select entryentity 0", "view mrp_pur_forecast", "op release", ROWS,
                "query pm_purforecast srcentryid,material,totalqty",
                "view mrp_pur_fctentry", "select entryentity 1", "view mrp_pur_forecast", "op cancel", ROWS,
                "view mrp_pur_fctentry", "select entryentity 4", "view mrp_pur_forecast", "op release");
        // Exactly one purchase forecast row is pushed, linked back to entry 3102 and carrying its
        // total of 30.
        assertTrue(out.contains("srcentryid=3102, material=M001, totalqty=30\n(1 rows)"), out);
        assertTrue(out.contains("[success] 发布成功。\n"), out);
        // After the release, M001's B row reads published while M002's A row stays unpublished.
        assertTrue(out.contains("M001, entryentity.datatype=B, entryentity.ispublished=1"), out);
        assertTrue(out.contains("M002, entryentity.datatype=A, entryentity.ispublished=0"), out);
        assertTrue(out.contains("[success] 取消发布成功。\n"), out);
        // Once cancel succeeds, no later output may show any published row.
        assertFalse(out.substring(out.indexOf("取消发布成功")).contains("ispublished=1"), out);
        // Row 4's material M003 fails the split-status check, and the refusal names the material.
        assertTrue(out.contains("M003: 拆分状态不为未拆分，不允许发布。"), out);
    }

    @Test
    void fct8F7ShowsRunsOfTheMrpAndPlanners() {
        String out = run("view mrp_pur_forecast", "f7 caculatelogid", "f7 operator");
        // The run lookup filters on run type, calculation status and clear status, and excludes
        // the mrp_simulation mode.
        assertTrue(out.contains("filters=[runtype = 'A', calculatestatus = 'A', clearstatus != 'B', "
                + "operatmodekey != 'mrp_simulation']"), out);
        // The operator lookup offers user 2001 only.
        assertTrue(out.contains("[f7] operator entity=bos_user filters=[id in [2001]]"), out);
    }

    @Test
    void fct5And9DateSetOpensTheDateSetBill() {
        String out = run("view mrp_pur_forecast", "op dateset");
        assertTrue(out.contains("[open] mrp_dateset"), out);
    }

    @Test
    void fct11PagingRebindsTheCachedRows() {
        // At 5 rows per page, six entries make two pages. Page 2 holds only 3106 and disables next
        // and last, and first returns to five rows starting at 3101.
        String out = run("set pagerow 5", "click next", "show", "click next", "click first", "show");
        assertTrue(out.contains("  entryentity: 1 rows\n    0: entryid=3106"), out);
        assertTrue(out.contains("page=2, pagerow=5\n  disabled: next, last, entryentity"), out);
        assertTrue(out.contains("  entryentity: 5 rows\n    0: entryid=3101"), out);
    }

    @Test
    void fct11NextWhenARefreshLeftNoRowsStaysOnPageOne() {
        // Releasing every unpublished M001 and M002 row empties the filtered grid, so next on the
        // refreshed, empty rows must stay on page 1.
        String out = run("view mrp_pur_forecast", "set material M001,M002", "set ispublished 0", "search",
                "view mrp_pur_forecast", "op btn_selectall", "op release", "view mrp_pur_fctentry", "set pagerow 5",
                "click next", "show");
        assertTrue(out.substring(out.lastIndexOf("[show]")).contains("entryentity: 0 rows\n  page=1, pagerow=5\n"), out);
    }

    @Test
    void fct12RowClickShowsTheCountAndSelectAllSpansThePages() {
        // After two rows are selected and row 1 is clicked, the count reads 1. Select-all then
        // counts all 6 rows although only 5 fit on a page.
        String out = run("set pagerow 5", "select entryentity 0 1", "rowclick entryentity 1", "show",
                "click selectall", "show");
        assertTrue(out.contains("selectedcount: text=1"), out);
        assertTrue(out.contains("selectedcount: text=6"), out);
    }

    @Test
    void fct14ValidationErrorsGoToALogFileToDownload() throws IOException {
        // The header has 物料 where the material-code column is expected, so the import fails on the
        // column check.
        String out = imports(xlsx(new String[] {"物料", "数据类型", "调整原因", "计划运算号"},
                new String[] {"M001", "发布数量", "", "MRP-002"}), "click btn_view");
        assertTrue(out.contains("[error] 导入失败，点击查看详情查询错误日志。"), out);
        // assertEquals pins the whole error log fetched by btn_view: its header line and the
        // single missing-column reason.
        assertEquals("错误原因\n“物料编码”列不存在。\n", downloaded(out));
    }

    @Test
    void fct15ImportUpdatesTheReleaseRowsItNamesAndChecksQuantities() throws IOException {
        // A blank cell adds nothing, so M001's release row gets 12 + 0 + 7.5 = 19.5 and the remark
        // 加急. The 系统输出 line leaves M002's release row at total 15 with an empty remark.
        String out = imports(xlsx(HEAD, new String[] {"M001", "发布数量", "加急", "MRP-002", "12", "", "7.5"},
                new String[] {"M002", "系统输出", "", "MRP-002", "1", "1", "1"}), "show", ROWS);
        assertTrue(out.contains("[close] mrp_prod_fctimport returned=true\n[success] 导入成功。"), out);
        assertTrue(out.contains("M001, entryentity.datatype=B, entryentity.ispublished=0, entryentity.remarks=加急, "
                + "entryentity.totalqty=19.5"), out);
        assertTrue(out.contains("M002, entryentity.datatype=B, entryentity.ispublished=0, entryentity.remarks=, "
                + "entryentity.totalqty=15"), out);
        // Second import with a non-numeric quantity and an older run number. The log ends with one
        // message per row, counting the sheet header as row 1.
        out = imports(xlsx(HEAD, new String[] {"M001", "发布数量", "", "MRP-002", "abc", "1", "2"},
                new String[] {"M002", "发布数量", "", "MRP-001", "1", "1", "1"}), "click btn_view");
        assertTrue(downloaded(out).endsWith("第2行，物料编码“M001”，时间列“2024/06/03”值类型不为数值。\n"
                + "第3行数据计划运算号“MRP-001”不是最新的计划运算号，导入失败。\n"), out);
    }

    @Test
    void fct16NewMaterialsAreInsertedOnceForEachDataType() throws IOException {
        // M004 is inserted both as an A row (total 0, empty tag) and as a B row with 4 + 6 = 10;
        // both carry wasteqty 3.5. The M005 query returns two rows, one per data type, each with
        // operator 2001 and plantags 5.
        String out = imports(xlsx(HEAD, new String[] {"M004", "发布数量", "新增", "MRP-002", "4", "6", ""},
                new String[] {"M009", "发布数量", "", "MRP-002", "1", "1", "1"},
                new String[] {"M005", "发布数量", "", "MRP-002", "2", "", ""}), "click btn_view", ROWS,
                "query mrp_pur_fctdata entryentity.operator,entryentity.plantags entryentity.material.number = M005");
        assertTrue(out.contains("M004, entryentity.datatype=A, entryentity.ispublished=0, entryentity.remarks=新增, "
                + "entryentity.totalqty=0, entryentity.wasteqty=3.5, entryentity.date_qty_tag={}"), out);
        assertTrue(out.contains("M004, entryentity.datatype=B, entryentity.ispublished=0, entryentity.remarks=新增, "
                + "entryentity.totalqty=10, entryentity.wasteqty=3.5"), out);
        assertTrue(out.contains("entryentity.operator=2001, entryentity.plantags=5\n"
                + "entryentity.operator=2001, entryentity.plantags=5\n(2 rows)"), out);
        // The unknown material M009 is skipped with a log line that cites its sheet row 3.
        assertTrue(downloaded(out).contains("第3行，物料编码“M009”不存在，忽略该行。"), out);
    }
}
