/*
 * Drives the adjust-suggestion view through console runs, checking the printed output, the stored
 * suggestions and supply bills, and the .xlsx files that export and import write. Every run first
 * loads adjust-data.json, logs in as user 1 at org 1 and opens the view; only then come the test's
 * own lines. Helpers write extra JSON records and import sheets into a temporary directory that
 * each test gets for itself. Suggestions are read back by the last digits of their ids. The store
 * is cleared before each test, so a test sees only the loaded data and what its own run wrote.
 */
package kd.mmc.mrp.formplugin.adjust;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.ConsoleOutput;
import kd.bos.host.Store;
import kd.bos.host.Values;
import kd.bos.mutex.MutexFactory;

/** ADJ-1..ADJ-12 on the data of the console script adjust.txt (LOG-002 latest, LOG-001 history). */
class AdjustSuggestJobsTest {
    /**
     * Repeated at the start of every run, so each run rebuilds the suggestion data from the same
     * file.
     */
    private static final String LOAD = "load src/test/resources/scripts/adjust-data.json";
    /**
     * Also used inside tests to reopen the view after the user has changed.
     */
    private static final String OPEN = "open mrp_adjust_view formId=mrp_adjust_view";

    /**
     * A fresh directory for each test; the extra JSON records and import sheets are written here.
     */
    @TempDir
    File dir;

    @BeforeEach
    void clear() {
        Store.clear();
    }

    /**
     * The prefix lines and the test's lines go to a single ConsoleOutput.run call, so the view
     * stays open for the test's lines.
     */
    private static String run(String... lines) {
        return ConsoleOutput.run(new String[] {LOAD, "user 1 1", OPEN}, lines);
    }

    /** Suggestion 3000000NNN of the data by its last digits. */
    private static DynamicObject adjust(long id) {
        // The ids share the prefix 3000000000: adjust(901) reads the suggestion 3000000901.
        return Store.copyOut("mrp_adjustsuggest", 3_000_000_000L + id);
    }

    /** The console line that loads these records of the entity as well (JSON objects, texts in single quotes). */
    private String load(String entity, String... records) throws IOException {
        // The file is named after the entity; a second call for the same entity in one test
        // overwrites the first file.
        File data = new File(dir, entity + ".json");
        // Single quotes become double quotes everywhere: load("e", "{'id': 1}") writes {"e":
        // [{"id": 1}]}, so no value may contain an apostrophe.
        Files.writeString(data.toPath(), ("{'" + entity + "': [" + String.join(", ", records) + "]}").replace('\'', '"'));
        // Returns only the console line; the caller places it among its run's lines, so the
        // records load at that point of the run.
        return "load " + data.getPath();
    }

    /** A sheet of the importer's columns (the header row first); a null header leaves its column out. */
    private File sheet(String[]... rows) throws IOException {
        // Every call writes the same import.xlsx, so a test uses one sheet at a time.
        return ConsoleOutput.xlsx(new File(dir, "import.xlsx"), rows);
    }

    @Test
    void adj1OpensOnTheLatestLogAndLocksHistoryAndUsersWithoutEditRight() {
        // The second half reopens the view as user 2; both shows before that run as user 1.
        String out = run("search", "show", "set planno LOG-001", "show", "user 2 1", OPEN, "search", "show");
        assertTrue(out.contains("entryentitys: 6 rows"), out);
        assertTrue(out.contains("entryentitys: 1 rows"), out);
        // Choosing the history log LOG-001 disables import, release and the grid.
        assertTrue(out.contains("planno=LOG-001\n  disabled: import, release, entryentitys"), out);
        // User 2 on the latest log still has the grid disabled, while import and release stay
        // enabled.
        assertTrue(out.endsWith("planno=LOG-002\n  disabled: entryentitys\n"), out);
    }

    @Test
    void adj2PagesByPageSizeAndButtons() {
        // Six rows with page size 2 make three pages: back shows page 2, which starts at 903;
        // atlast shows page 3, which starts at 905; head goes back to page 1.
        String out = run("set pagesize 2", "click back", "show", "click atlast", "show", "click head", "show");
        assertTrue(out.contains("entryentitys: 2 rows\n    0: id=3000000903"), out);
        assertTrue(out.contains("entryentitys: 2 rows\n    0: id=3000000905"), out);
        assertTrue(out.contains("pageindex=3, pagesize=2"), out);
        // Only the part after the last show is searched, so the page index checked is the one
        // after head.
        assertTrue(out.substring(out.lastIndexOf("[show]")).contains("pageindex=1, pagesize=2, planno=LOG-002"), out);
    }

    @Test
    void adj3AdjustDateSavesTheSuggestionTypeAndRefusesAPastDate() {
        // Row 0 gets a past date, row 1 gets two dates in turn, and row 2 gets a future date.
        String out = run("set entryentitys.adjustdate 0 2020-01-01", "set entryentitys.adjustdate 1 2090-03-10",
                "set entryentitys.adjustdate 1 2090-03-01", "set entryentitys.adjustdate 2 2090-04-09");
        assertTrue(out.contains("[tip] 调整可用日期不能小于当前日期。"), out);
        assertTrue(out.contains("[tip] 调整可用日期不能等于原可用日期。"), out);
        assertEquals("0", adjust(901).getString("adjustsuggest"));
        // The refused past date leaves 901 without an adjust date and with its suggestion type
        // unchanged at 0.
        assertNull(adjust(901).get("adjustdate"));
        assertEquals("2", adjust(902).getString("adjustsuggest"));
        assertEquals("2090-04-09", Values.formatDate(adjust(903).getDate("adjustdate")));
        assertEquals("1", adjust(903).getString("adjustsuggest"));
        // The dealer is the user of the run, user 1.
        assertEquals(1L, adjust(903).getLong("dealer"));
    }

    @Test
    void adj3AFutureDateOnARowWithoutOriginalDatePostpones() throws IOException {
        // The added record is row 6 and has no original date; the future date set on it is stored
        // as a postponement.
        run(load("mrp_adjustsuggest", "{'id': 3000000907, 'plannum': 702, 'entryseq': 7, 'releasestatus': false}"), "search",
                "set entryentitys.adjustdate 6 2090-04-09");
        assertEquals("1", adjust(907).getString("adjustsuggest"));
        assertEquals("2090-04-09", Values.formatDate(adjust(907).getDate("adjustdate")));
    }

    @Test
    void adj4ReasonIsSavedWithTheDealer() {
        // Row 3 of the grid is suggestion 904.
        run("set entryentitys.adjustcause 3 交期变更");
        assertEquals("交期变更", adjust(904).getString("adjustcause"));
        assertEquals(1L, adjust(904).getLong("dealer"));
    }

    @Test
    void adj5ReleaseMovesSupplyBillDatesAndAsksAboutRowsLockedByOthers() {
        // Takes the edit lock on 902 as user 2 before the run, so the run as user 1 finds that row
        // locked by someone else.
        kd.bos.context.RequestContext.set(2L, 1L);
        MutexFactory.createDataMutex().require("3000000902", "mrp", "mrp_adjustsuggest", "EDIT", true);
        // All six rows are selected; the confirm yes goes on releasing the rows that are not
        // locked.
        String out = run("select entryentitys 0 1 2 3 4 5", "op release", "confirm yes");
        // The lock is released once the run has returned, and before the checks.
        MutexFactory.createDataMutex().release("3000000902", "mrp_adjustsuggest", "EDIT");
        assertTrue(out.contains("[confirm releaseConfirmCallBack] 存在1条数据正在进行释放操作，是否继续释放其他数据?"), out);
        assertTrue(out.contains("第4行失败,失败信息为供应单据PO-009第1行不存在。"), out);
        assertTrue(out.contains("第5行失败,失败信息为调整建议已释放。"), out);
        DynamicObject po = Store.copyOut("pm_purorderbill", 801L);
        // Released rows move the delivery dates of the lines of purchase order 801, and the finish
        // date of manufacturing order 821.
        assertEquals("2090-03-15", Values.formatDate(po.getDynamicObjectCollection("billentry").get(0).getDate("deliverydate")));
        assertEquals("2090-03-10", Values.formatDate(po.getDynamicObjectCollection("billentry").get(1).getDate("deliverydate")));
        DynamicObject mo = Store.copyOut("pom_mftorder", 821L);
        assertEquals("2090-06-01", Values.formatDate(mo.getDynamicObjectCollection("orderentry").get(0).getDate("finishdate")));
        // 901 and 903 were released; 902 was locked and 904 failed, so both stay unreleased.
        assertTrue(adjust(901).getBoolean("releasestatus") && adjust(903).getBoolean("releasestatus"));
        assertTrue(!adjust(902).getBoolean("releasestatus") && !adjust(904).getBoolean("releasestatus"));
    }

    @Test
    void adj5PurchaseOrderDateFieldIsTheMrpParameterFieldtag() throws IOException {
        // The parameter record sets the fieldtag to biztime, so the release writes the header's
        // biztime instead of the line's delivery date.
        File param = new File(dir, "param.json");
        Files.writeString(param.toPath(), "{\"bos_appparam\": [{\"id\": 71, \"app\": \"0MBBBZ1L5IAW\", \"org\": 1, \"fieldtag\": \"biztime\"}]}");
        run("load " + param.getPath(), "select entryentitys 0", "op release");
        DynamicObject po = Store.copyOut("pm_purorderbill", 801L);
        assertEquals("2090-03-15", Values.formatDate(po.getDate("biztime")));
        // The first line keeps its delivery date, which shows that the release moved only the
        // header date.
        assertEquals("2090-03-01", Values.formatDate(po.getDynamicObjectCollection("billentry").get(0).getDate("deliverydate")));
    }

    @Test
    void adj6And9ExportWritesTheFilteredSuggestionsWithNames() throws IOException {
        // The progress line runs the export to its end; the output then names the written file
        // after [openurl].
        String out = run("op export", "progress exprogressbar");
        assertTrue(out.contains("[open] mrp_adjustexport"), out);
        try (Workbook wb = WorkbookFactory.create(ConsoleOutput.file(out, "openurl"))) {
            Sheet sheet = wb.getSheetAt(0);
            // getLastCellNum is one past the last cell index, so the header row has 30 columns, 0
            // to 29.
            assertEquals(30, sheet.getRow(0).getLastCellNum());
            // getLastRowNum 6 means the header plus the six suggestions of LOG-002.
            assertEquals(6, sheet.getLastRowNum());
            Row first = sheet.getRow(1);
            assertEquals("LOG-002", first.getCell(1).getStringCellValue());
            assertEquals("红色", first.getCell(6).getStringCellValue());
            assertEquals("采购订单", first.getCell(7).getStringCellValue());
            assertEquals("建议延后", first.getCell(12).getStringCellValue());
            assertEquals("未释放", first.getCell(29).getStringCellValue());
        }
    }

    @Test
    void adj6ExportKeepsTheColumnsOfARowWithoutTypeOrStrategy() throws IOException {
        // Adds two suggestions to log 702: 907 has a strategy but no type, and 908 has a type but
        // no strategy.
        String out = run(load("mrp_adjustsuggest",
                "{'id': 3000000907, 'plannum': 702, 'entryseq': 7, 'adjuststrategy': 'A', 'releasestatus': false}",
                "{'id': 3000000908, 'plannum': 702, 'entryseq': 8, 'adjustsuggest': '1', 'releasestatus': false}"), "search",
                "op export", "progress exprogressbar");
        try (Workbook wb = WorkbookFactory.create(ConsoleOutput.file(out, "openurl"))) {
            Sheet sheet = wb.getSheetAt(0);
            // Sheet rows 7 and 8 follow the six loaded rows; each still fills the columns it has
            // data for, up to the release status in column 29.
            assertEquals("整单调整", sheet.getRow(7).getCell(22).getStringCellValue());
            assertEquals("未释放", sheet.getRow(7).getCell(29).getStringCellValue());
            assertEquals("建议延后", sheet.getRow(8).getCell(12).getStringCellValue());
            assertEquals("未释放", sheet.getRow(8).getCell(29).getStringCellValue());
        }
    }

    @Test
    void adj6And10TemplateHasTheHeaderAndTheImportHintsOnly() throws IOException {
        // import_model exports the template; the open params carry model=true.
        String out = run("op import_model", "progress exprogressbar");
        assertTrue(out.contains("[open] mrp_adjustexport (调整建议导出) params={model=true}"), out);
        try (Workbook wb = WorkbookFactory.create(ConsoleOutput.file(out, "openurl"))) {
            Sheet sheet = wb.getSheetAt(0);
            // Row 1 is absent: the template holds no data rows.
            assertNull(sheet.getRow(1));
            assertEquals("提示：", sheet.getRow(8).getCell(0).getStringCellValue());
            assertEquals(30, sheet.getRow(0).getLastCellNum());
        }
    }

    @Test
    void adj7And11ImportUpdatesByLineNumberAddsNewLinesAndRefillsTheGrid() throws IOException {
        // Only these eight columns are written; the importer finds its columns by the header text.
        String[] header = {"行号", "计划运算号", "供应单据实体", "单据编号", "单据行号", "调整可用日期", "调整原因", "计划员"};
        File f = sheet(header, new String[] {"2", "LOG-002", "采购订单", "PO-001", "2", "2090-03-02", "提前", "U2"},
                new String[] {"", "LOG-002", "采购订单", "PO-002", "1", "2090/5/15", "新增", "U1"},
                new String[] {"4", "", "", "", "", "2020-01-01", "", ""});
        String out = run("search", "op import", "upload fileimport " + f.getPath(), "click imbtnok",
                "progress improgressbar", "show", "close", "show");
        assertTrue(out.contains("[open] mrp_adjustimport (调整建议导入) params={caculatelogid=702}"), out);
        assertTrue(out.contains("improgressbar: 100% 成功2条，失败1条"), out);
        assertEquals("2090-03-02", Values.formatDate(adjust(902).getDate("adjustdate")));
        // The planner name U2 is stored as user id 2.
        assertEquals(2L, adjust(902).getLong("schduler"));
        // Index 7 is the new suggestion, stored after the seven loaded rows, with the next entry
        // sequence 7.
        DynamicObject added = Store.rows("mrp_adjustsuggest").get(7);
        assertEquals(7, added.getInt("entryseq"));
        assertEquals("2090-05-01", Values.formatDate(added.getDate("origindate")));
        // The date written as 2090/5/15 is after the original 2090-05-01, so the new line is typed
        // as postponed (1).
        assertEquals("1", added.getString("adjustsuggest"));
        // Once the import form closes, the grid is refilled with page 1 at size 50, and it now
        // shows seven rows.
        assertTrue(out.endsWith("pageindex=1, pagesize=50, planno=LOG-002\n"), out);
        assertTrue(out.contains("entryentitys: 7 rows"), out);
    }

    @Test
    void adj11ImportOnALogThatBecameHistoryEndsAsFailed() throws IOException {
        File f = sheet(new String[] {"行号", "调整可用日期"}, new String[] {"1", "2090-06-01"});
        // Loads a newer log, LOG-003, while the import form is open, so log 702 has become history
        // by the time the import runs.
        String out = run("search", "op import", load("mrp_caculate_log", "{'id': 704, 'number': 'LOG-003', 'plangram': 601, "
                + "'clearstatus': 'A', 'operatmodekey': 'mrp_globalplan', 'startdate': '2024-07-01 08:00:00'}"),
                "upload fileimport " + f.getPath(), "click imbtnok", "progress improgressbar", "show");
        assertTrue(out.contains("improgressbar: 100% 导入失败"), out);
    }

    @Test
    void adj11RefusesAFileWithoutTheAdjustDateColumn() throws IOException {
        // The file lacks the adjust-date column, so the OK click is refused with a structure error
        // before any row is read.
        File f = sheet(new String[] {"行号", "调整原因"}, new String[] {"1", "x"});
        String out = run("op import", "upload fileimport " + f.getPath(), "click imbtnok");
        assertTrue(out.contains("error: 表结构错误，数据列调整可用日期不存在。"), out);
    }

    @Test
    void adj12DetailDownloadsTheImportLog() throws IOException {
        File f = sheet(new String[] {"行号", "调整可用日期"}, new String[] {"5", "2090-06-01"}, new String[] {"9", ""});
        String out = run("op import", "upload fileimport " + f.getPath(), "click imbtnok", "progress improgressbar",
                "click imbtndetail");
        try (Workbook wb = WorkbookFactory.create(ConsoleOutput.file(out, "download"))) {
            Sheet sheet = wb.getSheetAt(0);
            // Rows of the log count from 1 after a header row and quote the sheet row that failed.
            assertEquals("第[1]行：调整建议已释放，不允许修改。", sheet.getRow(1).getCell(0).getStringCellValue());
            assertEquals("第[2]行：行号9的调整建议不存在。", sheet.getRow(2).getCell(0).getStringCellValue());
        }
    }

    @Test
    void adj8LookupsAndTheLinkToTheSupplyBill() {
        // The plan-number F7 excludes cleared logs and simulation runs; the planner F7 is limited
        // to users 1 and 2; the link on row 1 opens its purchase order.
        String out = run("f7 planno", "f7 schdulers", "link entryentitys.billno 1");
        assertTrue(out.contains("filters=[clearstatus != 'B', operatmodekey != 'mrp_simulation']"), out);
        assertTrue(out.contains("[f7] schdulers entity=bos_user filters=[id in [1, 2]]"), out);
        assertTrue(out.contains("[open] pm_purorderbill"), out);
    }
}
