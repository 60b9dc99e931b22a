/*
 * Drives the supply-demand query, report, range and system parameter forms through console scripts
 * and checks printed text and saved rows. Before each test the Store and two session cache keys of
 * user 1 are cleared. run always starts with LOADED, then a start script such as QUERY or RPT,
 * then the test's own commands. sd9 relies on that cache: the report's last org and scope come
 * back when it is reopened, so clearing the keys keeps one test's filter from becoming the next
 * one's default.
 */
package kd.mmc.mrp.formplugin.supdem;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.ConsoleOutput;
import kd.bos.host.Store;

/** SD-1 .. SD-16 on the data of scripts/supdem-*.txt: M1 has a sales order, purchase orders and a component list. */
class SupplyDemandJobsTest {
    /**
     * Loads the data and sets user 1; sd1 runs without these to see the range form with no data
     * loaded.
     */
    private static final String[] LOADED = {"load src/test/resources/scripts/supdem-data.json", "user 1 100"};
    /**
     * Queries M1 and M2 in range 1; sd2 shows that range 3, which lacks its settings, blocks the
     * search instead.
     */
    private static final String[] QUERY = {"open mrp_supdem_query", "set keymaterial M1,M2", "set range 1", "search"};
    /**
     * Report of M1 searched with the default org and scope.
     */
    private static final String[] RPT = {"open mrp_supdem_rpt", "set filter_material M1", "search"};

    @BeforeEach
    void clear() {
        // Tests open, save and edit entities in the static Store, so it is emptied before each
        // one.
        Store.clear();
        // the org and plan scope of user 1's last query (SupplyDemandRptSessionCache)
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache().remove("mrp_supdem_rpt_1_filter_org");
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache().remove("mrp_supdem_rpt_1_filter_planscope");
    }

    /**
     * start is a separate array so the test's varargs can follow it; tests with nothing to add
     * pass all their commands as start.
     */
    private static String run(String[] start, String... lines) {
        return ConsoleOutput.run(LOADED, start, lines);
    }

    @Test
    void sd1SettingEditsTheRangeCreatesOneOrNeedsThePermission() {
        // User 1 gets the range form filled with two demand rows.
        assertTrue(run(QUERY, "click setting", "show").contains("[open] mrp_supdem_range (供需范围)\n"
                + "> show\n[show] mrp_supdem_range (供需范围)\n  demandentry: 2 rows"));
        // user 2 replaces the user set by LOADED; without permission, setting must not open the
        // range form.
        assertFalse(run(new String[] {"user 2 100", "open mrp_supdem_query", "click setting"}).contains("[open] mrp_supdem_range"));
        Store.clear();
        // Without LOADED no range exists, so setting opens a range form with no demand entry.
        String out = ConsoleOutput.run("user 1 100", "open mrp_supdem_query", "click setting", "show");
        assertTrue(out.contains("[open] mrp_supdem_range") && !out.contains("demandentry"), out);
    }

    @Test
    void sd2MaterialsAndRangeRowsAreChecked() {
        // Each check must be followed by "[query] not run": first no material, then M1 with range
        // 3, which has no settings.
        String out = run(new String[] {"open mrp_supdem_query", "search", "set keymaterial M1", "set range 3", "search"});
        assertTrue(out.contains("[tip] 物料不能为空。\n[query] not run"), out);
        assertTrue(out.contains("[tip] 请先点击更多进行供需设置。\n[query] not run"), out);
    }

    @Test
    void sd3RowsGetParentNumberAndSourceOrg() {
        String out = run(QUERY, "show");
        // the lines of the range's demand data sources, by material and date, with the running balance
        assertTrue(out.contains("srctype=sm_salorder, billnumber=SO-1, billdate=2024-06-03, tracknumber=null, project=0, "
                + "configuredcode=0, auxproperty=0, unit=0, config=null, qty=-8, leftqty=-8"), out);
        // The MS-1 line keeps its track number T-31.
        assertTrue(out.contains("srctype=pom_mftstock, billnumber=MS-1, billdate=2024-06-04, tracknumber=T-31"), out);
        // Demands have negative qty and positive requireqty, 3 here, and the row names its parent
        // material M2 and its source org by number and name.
        assertTrue(out.contains("qty=-3, leftqty=-3, requireqty=3, supplyqty=0, reduceqty=3, planscope=0, warehouse=0, "
                + "parentnumber=M2, srcorg=P100 总厂"), out);
        // Three result rows in all for M1 and M2.
        assertTrue(out.contains("srctype=sm_salorder, billnumber=SO-2") && out.contains("reportlistap: rows=3"), out);
    }

    @Test
    void sd4SummaryBySourceWithRunningBalanceForTheClickedMaterial() {
        // Clicking result row 2 fills the summary entry with one row for M2; the tracked line
        // shows the track by its id 31, not its number.
        String out = run(QUERY, "show", "rowclick reportlistap 2", "show");
        assertTrue(out.contains("sum_srcorg=C1 客户甲, sum_unit_id=0, sum_qty=-8, sum_leftqty=-8"), out);
        assertTrue(out.contains("sum_tracknumber_id=31, sum_auxproperty_id=0, sum_project_id=0, sum_config_id=null, "
                + "sum_srcorg=P100 总厂, sum_unit_id=0, sum_qty=-3, sum_leftqty=-3"), out);
        assertTrue(out.contains("sumentry: 1 rows\n    0: sum_material=M2"), out);
    }

    @Test
    void sd5DefaultsAreTheOrgAndItsScopeOrTheLatestLogInTrialMode() {
        // The plain report defaults to the user's org P100 and its scope PS-A and hides
        // filter_log; opened with isStatic=true it instead fills filter_log with LOG-002.
        String out = run(new String[] {"open mrp_supdem_rpt", "show", "close", "open mrp_supdem_rpt isStatic=true", "show"});
        assertTrue(out.contains("filter_org=P100, filter_planscope=PS-A"), out);
        assertTrue(out.contains("hidden: filter_log"), out);
        assertTrue(out.contains("filter_log=LOG-002"), out);
    }

    @Test
    void sd6F7FiltersOfOrgScopeAndLog() {
        // The F7s are expected to offer orgs 100 and 200 including sub-orgs, scopes 401 and 402,
        // and logs 701 and 702.
        String out = run(new String[] {"open mrp_supdem_rpt", "set filter_material M1", "f7 filter_org",
                "f7 filter_planscope", "f7 filter_log"});
        assertTrue(out.contains("entity=bos_org filters=[id in [100, 200]] params={isIncludeAllSub=true}"), out);
        assertTrue(out.contains("entity=msplan_planscope filters=[id in [401, 402]]"), out);
        assertTrue(out.contains("entity=mrp_caculate_log filters=[id in [701, 702]]"), out);
    }

    @Test
    void sd7MaterialAndScopeFillTheLinkedFilters() {
        // Setting the material fills the keymaterial entry and its planning fields; switching the
        // scope to PS-B changes psplantype from A to B.
        String out = run(new String[] {"open mrp_supdem_rpt", "set filter_material M1", "show", "set filter_planscope PS-B", "show"});
        assertTrue(out.contains("keymaterial: 1 rows\n    0: fbasedataid=M1"), out);
        assertTrue(out.contains("psplantype=A, manustrategy=MTO, istracknumber=true, isproject=false, purchasegroup=PG-1, "
                + "purchaseperson=OP-1"), out);
        assertTrue(out.contains("innercoptype=9, psplantype=B"), out);
    }

    @Test
    void sd8OrgRangeParameterAndTrialLogAreChecked() {
        // Org P200 gives the tip about its empty plan and business settings; in trial mode a null
        // log must stop the query.
        String out = run(new String[] {"open mrp_supdem_rpt", "set filter_material M1", "set filter_org P200", "search",
                "close", "open mrp_supdem_rpt isStatic=true", "set filter_material M1", "set filter_log null", "search"});
        assertTrue(out.contains("[tip] “计划方案”，“业务方案”为空"), out);
        assertTrue(out.contains("[tip] 计划运算号不能为空。\n[query] not run"), out);
    }

    @Test
    void sd9QueryTotalsWeekTabOnceAndSessionCache() {
        String out = run(RPT, "show", "set filter_planscope PS-B", "search", "show", "tab statspage weektab",
                "tab statspage weektab", "close", "open mrp_supdem_rpt", "show");
        // plan program 1001: sales orders, component list and MDS as demands, purchase orders as supplies; in the org's
        // default scope PS-A all lines but MDS-2 of PS-B; MS-1 of track T-31 runs its own balance
        assertTrue(out.contains("[report] reportlistap 5 rows") && out.contains("[report] daystatsap 4 rows"), out);
        // Totals row of the first search over the default scope.
        assertTrue(out.contains("0: requiresum=12, supplysum=10, reducesum=5"), out);
        assertTrue(out.contains("day=2024-06-04, daytrack=T-31, dayproject=0, requireqty=3, supplyqty=0"), out);
        assertTrue(out.contains("billnumber=MS-1, billdate=2024-06-04, tracknumber=T-31, project=0, configuredcode=0, "
                + "auxproperty=0, unit=0, config=null, qty=-3, leftqty=-3, requireqty=3, supplyqty=0, reduceqty=3, "
                + "planscope=401"), out);
        // After switching to PS-B a single line is left, with 2 demanded and nothing supplied.
        assertTrue(out.contains("[report] reportlistap 1 rows") && out.contains("0: requiresum=2, supplysum=0, reducesum=2")
                && out.contains("[report] weekstatsap 1 rows"), out);
        // weektab is clicked twice but the week report must run once: its first occurrence is also
        // its last.
        assertTrue(out.indexOf("[report] weekstatsap") == out.lastIndexOf("[report] weekstatsap"), out);
        // The reopened report takes org and scope from the session cache, so it shows PS-B instead
        // of the default PS-A.
        assertTrue(out.substring(out.lastIndexOf("[open] mrp_supdem_rpt")).contains("filter_org=P100, filter_planscope=PS-B"), out);
    }

    @Test
    void sd10DisplaySwitchesTheTabs() {
        // displayswitch2 hides the log filter, the sums and the detail tab and makes sumtab
        // active.
        String out = run(RPT, "op displayswitch2", "show");
        assertTrue(out.contains("hidden: filter_log, showsums, detailtab") && out.contains("tabap: active=sumtab"), out);
    }

    @Test
    void sd11LinksOpenSourceBillsAndTheDayDetail() {
        String out = run(RPT, "link billtag 4", "close", "link daystatsap.displayday 1", "close", "close",
                "open mrp_supdem_rpt isStatic=true", "set filter_material M1", "search", "link billtag 1");
        assertTrue(out.contains("[open] mds_mdsplandata (MDS计划)"), out);
        // trial mode: the lines of run LOG-002, one of a purchase order deleted since
        assertTrue(out.contains("[report] reportlistap 2 rows params={isStatic=true"), out);
        assertTrue(out.contains("[tip] pm_purorderbill数据已被删除。"), out);
        // The day link opens the detail of a single day, start and end the same.
        assertTrue(out.contains("[open] mrp_supdem_query_detail (供需明细（天），日期：2024-06-04 ~ 2024-06-04)"), out);
        // the MDS line's version as a forecast (0), then as a DPS (2) version
        for (String[] version : new String[][] {{"0", "mds_forecastplandata (预测计划)"}, {"2", "mds_dpsplandata (DPS计划)"}}) {
            // Each pass saves a new vertype on version 1601, so the same link on row 4 must open a
            // different MDS form.
            DynamicObject v = Store.copyOut("mds_cvrnnum", 1601L);
            v.set("vertype", version[0]);
            Store.save(v);
            // Runs only RPT, on the data already in the Store, with no LOADED in front.
            out = ConsoleOutput.run(RPT, new String[] {"link billtag 4", "show"});
            assertTrue(out.contains("[open] " + version[1] + "\n> show\n[show] " + version[1] + "\n  id=1701"), out);
        }
    }

    @Test
    void sd12RowsFilterColumnsAndNoDrillDown() {
        // Row 0 is a supply from vendor S1; clicking it sets filter columns but leaves the summary
        // entry empty.
        String out = run(RPT, "rowclick reportlistap 0", "show");
        assertTrue(out.contains("filter columns=[material, srctype, billnumber, billdate"), out);
        assertTrue(out.contains("srcorg=S1 供应商甲"), out);
        assertTrue(out.contains("sumentry: 0 rows"), out);
    }

    @Test
    void sd13DetailQueriesWithTheOpenersParamsAndLinksItsBill() {
        // The detail form searches with the params it was opened with; start and end are the same
        // instant, and tracknumber is 31.
        String out = run(RPT, "link daystatsap.displayday 1", "search", "link billtag 0");
        assertTrue(out.contains("enddate=1717459200000, project=0, startdate=1717459200000, tracknumber=31}"), out);
        assertTrue(out.contains("[report] reportlistap 1 rows"), out);
        // The transcript must end with the bill link opening pom_mftstock, the source type of the
        // single detail row.
        assertTrue(out.endsWith("[query] mrp_supdem_query_detail\n> link billtag 0\n[open] pom_mftstock (pom_mftstock)\n"), out);
    }

    @Test
    void sd14SaveKeepsOnlyThisRange() {
        // After range 80 is saved, a query of all range ids must find only id 80.
        String out = run(new String[] {"open mrp_supdem_range 80", "op save", "query mrp_supdem_range id"});
        assertTrue(out.contains("id=80\n(1 rows)"), out);
    }

    @Test
    void sd15ConfigRowsFillTheirSourceAndHideUsedConfigs() {
        // Range 80 is viewed first, so its add and delete buttons are disabled, then opened for
        // editing.
        String out = run(new String[] {"open mrp_supdem_range 80 status=VIEW", "show", "close", "open mrp_supdem_range 80", "show",
                "addrow supplyentry",
                "set supplyentry.supplyconfig 0 712", "f7 demandentry.demandconfig 0", "show",
                "set demandentry.demandconfig 0 713"});
        assertTrue(out.contains("demandconfig=REG-SO, id="), out);
        assertTrue(out.contains("demandsrc=sm_salorder"), out);
        // The demand config F7 is expected to exclude 711 and 714.
        assertTrue(out.contains("filters=[id not in [711, 714]]"), out);
        assertTrue(out.contains("disabled: demadd, demdel, supadd, supdel\n> close"), out);
        assertTrue(out.contains("supplyconfig=REG-PO, supplysrc=pm_purorderbill"), out);
        // Setting demand config 713 must give this mapping tip.
        assertTrue(out.contains("实体字段映射关联的目标实体为空。"), out);
    }

    @Test
    void sd16SavedNewRangeReturnsToTheParent() {
        // Saving a new range from the system parameter form closes it and returns the billno with
        // the org name appended, so SR-9 becomes "SR-9-总厂" in the parent's field.
        String out = run(new String[] {"open mrp_systemparam", "click supdem_range", "set billno SR-9", "op save", "show"});
        assertTrue(out.contains("supdem_range=SR-9-总厂"), out);
        assertTrue(out.contains("[close] mrp_supdem_rangenew returned={billno=SR-9-总厂, id="), out);
    }
}
