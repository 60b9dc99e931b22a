/*
 * Runs console scripts against collaborative orders and plan orders on the plan-order data. The
 * data is loaded with the command user 1 1 before every script that goes through run. The tests
 * check the defaults of a new collaborative order, and the lookups and field cascades around
 * supply org, material, plan scope and warehouse. They also cover demand-date calendar handling,
 * save validation, locking after invalidate, list selection after invalidate, and change-log
 * permissions and filters. The Store is cleared before each test; one po3 case deletes plan scopes
 * after loading and then reopens without reloading.
 */
package kd.mmc.mrp.formplugin.planexecute;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.ConsoleOutput;
import kd.bos.host.Store;

/** PO-1 .. PO-15 on the data of scripts/plan-order.txt: O1 demands, O2 supplies, M1 is O1's collaborative part. */
class PlanOrderJobsTest {
    private static final String[] LOADED = {"load src/test/resources/scripts/plan-order-data.json", "user 1 1"};
    /**
     * Opening without an id starts a new order; with an id, such as 1001, it opens a stored one.
     */
    private static final String NEW_ORDER = "open mrp_collaborativeorder";

    @BeforeEach
    void clear() {
        Store.clear();
    }

    private static String run(String... lines) {
        return ConsoleOutput.run(LOADED, lines);
    }

    @Test
    void po1NewOrderStartsOnTheOrgsDefaultPlanScope() {
        // A new order takes org O1 and that org's default plan scope PS-A1.
        assertTrue(run(NEW_ORDER, "show").contains("org=O1, planscope=PS-A1"));
    }

    @Test
    void po2MaterialNeedsBothOrgsAndPlanScopesFollowTheMaterial() {
        // The material lookup is cancelled with a tip while no supply org is set. After O2 and M1,
        // the scope lookup lists 401 and 402 and the location lookup 301 and 302.
        String out = run(NEW_ORDER, "f7 materiel", "set supplyorg O2", "set materiel M1", "f7 planscope",
                "f7 inwarelocation");
        assertTrue(out.contains("[tip] 请先录入供应组织。\n[f7] materiel cancelled"), out);
        assertTrue(out.contains("filters=[type = 'A' or (id in [402]), id in [401, 402]]"), out);
        assertTrue(out.contains("entity=bd_location filters=[id in [301, 302]]"), out);
    }

    @Test
    void po3OnlyACollaborativePartIsTakenAndFillsTheOrder() {
        // M2 is refused as not a collaborative part and never lands in the order. M1 fills orgs,
        // warehouses and unit, and makes aux property required.
        String out = run(NEW_ORDER, "set supplyorg O2", "set materiel M2", "show", "set materiel M1", "show");
        assertTrue(out.contains("不存在物料属性为内协件的物料计划信息。"), out);
        assertTrue(out.contains("materiel=M1, supplyrule=A, inwarorg=O1, inwarehouse=W1, inwarelocation=L1, "
                + "supplyorgunitid=O2, supplywarehouse=W3, supplylocation=null, baseunit=PCS"), out);
        assertTrue(out.contains("auxproperty: mustinput"), out);
        assertFalse(out.contains("materiel=M2"), out);
    }

    @Test
    void po3MaterialOutsideThePlanScopeIsRolledBackWholly() {
        // After a confirmed warehouse change, M3 has no plan in the scope, so the error leaves the
        // order as M1 filled it.
        String out = run(NEW_ORDER, "set supplyorg O2", "set materiel M1", "set inwarehouse W2", "confirm yes",
                "set materiel M3", "show");
        assertTrue(out.contains("物料：“内协件丙”，未定义计划范围甲协同范围。"), out);
        assertTrue(out.contains("materiel=M1, supplyrule=A,") && out.contains("baseunit=PCS"), out);
    }

    @Test
    void po3WithoutPlanScopesTheReceivingOrgComesFromTheMaterial() {
        // A run with no lines only loads the data; with all three plan scopes deleted, M3 gives O2
        // and W2 as receiving org and warehouse.
        run();
        Store.delete("msplan_planscope", java.util.List.of(401L, 402L, 403L));
        String out = ConsoleOutput.run(NEW_ORDER, "set supplyorg O2", "set materiel M3", "show");
        assertTrue(out.contains("inwarorg=O2") && out.contains("inwarehouse=W2"), out);
    }

    @Test
    void po4DemandDateMovesToTheNextWorkDayOrStaysOutsideTheCalendar() {
        // 2024-06-01 is a Saturday, so it moves to Monday 06-03 with a tip. 07-01 lies outside the
        // calendar range, which gives an error and leaves 06-03 in place.
        String out = run(NEW_ORDER, "set demanddate 2024-06-01", "set demanddate 2024-07-01", "show");
        assertTrue(out.contains("[tip] 需求日期为非工作日，自动向后切换至工作日。"), out);
        assertTrue(out.contains("超出需求组织“需求组织甲”设置的默认计划日历的日期范围。"), out);
        assertTrue(out.contains("demanddate=2024-06-03"), out);
    }

    @Test
    void po5WarehouseOfAnotherPlanScopeIsConfirmed() {
        // W2 belongs to another plan scope. While the confirm is pending the order keeps PS-A1 and
        // W1, and confirming switches to PS-B1 and W2 and clears the location.
        String out = run(NEW_ORDER, "set supplyorg O2", "set materiel M1", "set inwarehouse W2", "show",
                "confirm yes", "show");
        assertTrue(out.contains("[confirm inwareHouseconfirmCallBack] 入库仓库[协同仓]属于[甲协同范围]计划范围"), out);
        assertTrue(out.contains("planscope=PS-A1, supplyorg=O2, materiel=M1, supplyrule=A, inwarorg=O1, inwarehouse=W1"), out);
        assertTrue(out.contains("planscope=PS-B1, supplyorg=O2, materiel=M1, supplyrule=A, inwarorg=O1, inwarehouse=W2, "
                + "inwarelocation=null"), out);
    }

    @Test
    void po6SameOrgsAreNotSavedAndAnInvalidOrderIsLocked() {
        // A supply org equal to demand org O1 fails validation and no save op runs. Stored order
        // 1001 opens locked, with its edit bar items hidden.
        String out = run(NEW_ORDER, "set supplyorg O1", "op save", "open mrp_collaborativeorder 1001", "show");
        assertTrue(out.contains("[error] 需求组织不得与供应组织相同。"), out);
        assertFalse(out.contains("[op] save"), out);
        assertTrue(out.contains("disabled: contentpanelflex"), out);
        assertTrue(out.contains("hidden: bar_del, bar_save, bar_modify, bar_submit, bar_audit, bar_submitandnew, "
                + "bar_invalid, baritemap"), out);
    }

    @Test
    void po7And8ListFiltersOnPlanViewOrgsAndKeepsTheSelectionAfterInvalid() {
        // The org filter offers orgs 1 and 2 with 1 as default. Invalidating rows 1 and 2 sets
        // CPO-003 to status E, and the selection stays on 1002 and 1003.
        String out = run("list mrp_collaborativeorder", "f7 org", "select 1 2", "op invalid", "show");
        assertTrue(out.contains("filter org items=[1=需求组织甲, 2=供应组织乙] default=[1]"), out);
        assertTrue(out.contains("[f7] org filters=[id in [1, 2]]"), out);
        assertTrue(out.contains("2: billno=CPO-003, billstatus=E"), out);
        assertTrue(out.contains("selected: [1002, 1003]"), out);
    }

    @Test
    void po9AnInvalidatedPlanOrderIsLocked() {
        String out = run("open mrp_xplanorder 1102", "show", "op invalid", "show");
        // Only the text before the invalid op is checked, so any lock there would come from
        // opening, not from invalidating.
        assertFalse(out.substring(0, out.indexOf("> op invalid")).contains("disabled"), out);
        assertTrue(out.contains("billstatus=E, proorpurorg=O1, material=M1\n  disabled: contentpanelflex"), out);
    }

    @Test
    void po10PlanOrderListKeepsTheSelectionAfterInvalid() {
        // Rows 0 and 3 remain selected as 1101 and 1104 after invalidating.
        assertTrue(run("list mrp_xplanorder", "select 0 3", "op invalid", "show").contains("selected: [1101, 1104]"));
    }

    @Test
    void po11ChangeLogOfAPlanOrderNeedsThePermission() {
        // User 1 opens 1101's log filtered to org 1; after switching to user 2, opening the log of
        // 1104 is refused.
        String out = run("open mrp_xplanorder 1101", "item tblshowchangelog", "show", "user 2 1",
                "open mrp_xplanorder 1104", "item tblshowchangelog");
        assertTrue(out.contains("[open] mrp_xplanorderlog (计划订单变更日志) params={useorgIdFilter=[1]}"), out);
        assertTrue(out.contains("0: billno=LOG-001"), out);
        assertTrue(out.contains("[message] 您没有“计划订单变更日志”查看权，请联系管理员。"), out);
    }

    @Test
    void po12OneOrgIsTheLogListsDefaultAndTwoClearIt() {
        // One selected row presets the proorpurorg filter to org 1; rows 0 and 3 together leave it
        // empty and list both logs.
        String out = run("list mrp_xplanorder", "select 0", "item tblshowchangelog", "show", "list mrp_xplanorder",
                "select 0 3", "item tblshowchangelog", "show");
        assertTrue(out.contains("filter proorpurorg items=[] default=[1]"), out);
        assertTrue(out.contains("filter proorpurorg items=[] default=[]"), out);
        assertTrue(out.contains("1: billno=LOG-002"), out);
    }

    @Test
    void po13ChangeOfRowsNotAuditedAsksOrFails() {
        // Rows 0 and 1 include one unaudited row and ask for confirmation; rows 1 and 2 fail on
        // PO-002's status.
        String out = run("list mrp_xplanorder", "select 0 1", "op change", "select 1 2", "op change");
        assertTrue(out.contains("[confirm changeConfirmCallBack] 存在1条状态不为已审核的数据"), out);
        assertTrue(out.contains("[message] 变更失败 | PO-002：单据状态要为已审核状态，才允许变更。"), out);
    }

    @Test
    void po14LogsOfTheSelectedRowsOnlyForPermittedOrgs() {
        // For user 2, row 3 alone is refused. With rows 0 and 3, only org 1's log opens, so
        // LOG-002 never appears.
        String out = run("user 2 1", "list mrp_xplanorder", "select 3", "item tblshowchangelog", "select 0 3",
                "item tblshowchangelog", "show");
        assertTrue(out.contains("[message] 您没有“计划订单变更日志”查看权"), out);
        assertTrue(out.contains("params={useorgIdFilter=[1]}"), out);
        assertFalse(out.contains("LOG-002"), out);
    }

    @Test
    void po15LogDetailOpensTheSelectedLog() {
        // A detail request before any log is selected prints nothing before the next command;
        // after selecting row 0 it opens log 1201.
        String out = run("open mrp_xplanorder 1101", "item tblshowchangelog", "op changelogdetail", "select 0",
                "op changelogdetail", "show");
        assertTrue(out.contains("> op changelogdetail\n> select 0"), out);
        assertTrue(out.contains("id=1201, billno=LOG-001"), out);
    }
}
