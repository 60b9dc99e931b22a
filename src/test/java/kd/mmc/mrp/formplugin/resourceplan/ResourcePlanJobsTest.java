/*
 * Covers resource planning and assessment through console scripts: the run forms, the scheme form
 * and its list, and the tool and equipment need bills. Each script runs on the loaded resource
 * data and is checked against the transcript or rows queried back. Most tests go through run,
 * which first loads the data and logs in user 1 of org 100. Some later ConsoleOutput.run calls
 * reuse the store left by the earlier call in the same test. One test holds a data mutex on a
 * scheme run and releases it in finally.
 */
package kd.mmc.mrp.formplugin.resourceplan;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.ConsoleOutput;
import kd.bos.host.Store;
import kd.bos.mutex.DataMutex;
import kd.bos.mutex.MutexFactory;

/** RES-1 .. RES-15 on the data of scripts/res-plan.txt: scheme RS01 assesses TN-001's tool needs against PO-T1. */
class ResourcePlanJobsTest {
    private static final String[] LOADED = {"load src/test/resources/scripts/res-plan-data.json", "user 1 100"};
    private static final String ASSESS = "open mrp_resourceassess_exec";

    @BeforeEach
    void clear() {
        Store.clear();
    }

    private static String run(String... lines) {
        return ConsoleOutput.run(LOADED, lines);
    }

    @Test
    void res1OrgStartsOnTheCurrentOrgAndANewOrgClearsTheScheme() {
        // The org starts as P01 with no scheme, and choosing P02 clears RS01 again.
        String out = run(ASSESS, "show", "set scheduling_scheme RS01", "set scheduling_org P02", "show");
        assertTrue(out.contains("scheduling_org=P01, scheduling_scheme=null"), out);
        assertTrue(out.contains("scheduling_org=P02, scheduling_scheme=null"), out);
        // user 2 has every org (no perm_userorg rows); its org 300 is not in the plan view, so none is taken
        out = ConsoleOutput.run("user 2 300", ASSESS, "show", "set scheduling_scheme RS01", "op exec");
        assertFalse(out.contains("scheduling_org="), out);
        assertTrue(out.contains("[error] 请先录入排程组织。"), out);
    }

    @Test
    void res2AssessmentNetsNeedsAgainstSuppliesIntoTheLog() {
        String out = run(ASSESS, "set scheduling_scheme RS01", "set plandate 2026-06-01", "op exec", "show");
        assertTrue(out.contains("[open] mrp_res_log (资源评估)"), out);
        // TOOL-A needs 3 with 1 on time and 0 late, so 3 - 1 - 0 leaves 2 short, result D.
        assertTrue(out.contains("material=TOOL-A, srcbill=msplan_toolneedplan, billno=TN-001, reqdate=2026-06-20 08:00:00, "
                + "reqqty=3, ontimeqty=1, lateqty=0, shortqty=2, result=D"), out);
        // TOOL-B's 4 all come late and none is short, result C.
        assertTrue(out.contains("material=TOOL-B, srcbill=msplan_toolneedplan, billno=TN-001, reqdate=2026-06-12 08:00:00, "
                + "reqqty=4, ontimeqty=0, lateqty=4, shortqty=0, result=C"), out);
        assertTrue(out.contains("entryentity: 3 rows") && out.contains("plantype=资源评估") && out.contains("runtype=I")
                && out.contains("calculatestatus=A"), out);
        // 30 days from 05-21 end with the whole of 06-20: its need at 08:00 is in the window
        out = ConsoleOutput.run(ASSESS, "set scheduling_scheme RS01", "set plandate 2026-05-21", "op exec", "show");
        assertTrue(out.contains("billno=TN-001, reqdate=2026-06-20 08:00:00"), out);
    }

    @Test
    void res2ASchemeCheckingNothingFailsItsLog() {
        // exec without a scheme fails, shown by the echoed next line. RS02 checks no demand, so
        // its run fails with log status B.
        String out = run("open mrp_resourceplan_exec", "op exec", "set scheduling_scheme RS02", "op exec",
                "query mrp_caculate_log runtype,plantype,calculatestatus,errorinfo");
        assertTrue(out.contains("[error] 请先录入方案。\n> set scheduling_scheme RS02"), out);
        assertTrue(out.contains("runtype=H, plantype=资源计划, calculatestatus=B, errorinfo=方案未检查任何需求"), out);
    }

    @Test
    void res2ARunningSchemeIsNotRunAgain() {
        DataMutex mutex = MutexFactory.createDataMutex();
        // Locks id 1001 in group mmc.mrp under ResourcePlanExec and run, so the exec below finds
        // the scheme running and writes no log.
        mutex.require("1001", "mmc.mrp", "ResourcePlanExec", "run", false);
        try {
            String out = run(ASSESS, "set scheduling_scheme RS01", "op exec", "query mrp_caculate_log number");
            assertTrue(out.contains("[error] 该方案存在正在运行的计划") && out.contains("(0 rows)"), out);
        } finally {
            // Released in finally so the lock does not outlast the test.
            mutex.release("1001", "ResourcePlanExec", "run");
        }
    }

    @Test
    void res3AssessmentModeCaptionAndNewRecordTypes() {
        // ispg='true' opens the scheme in assessment mode, with its own caption and check values 2
        // and 3.
        String out = run("open mrp_res_scheme ispg='true'", "show");
        assertTrue(out.contains("[open] mrp_res_scheme (资源评估方案)"), out);
        assertTrue(out.contains("chkgroupplantype=2") && out.contains("chkgpexec=3"), out);
    }

    @Test
    void res4PlanTypeSwitchesRequiredModelsAndDisablesUncheckedDays() {
        // Plan type 2 with requirement group 2 zeroes the day fields and disables the unchecked
        // ones. It also makes both models required and activates tabpageap5.
        String out = run("open mrp_res_scheme", "set chkgroupplantype 2", "set chkgroupreq 2", "show");
        assertTrue(out.contains("chkgroupreq=2, reqday=0, chkgroupsupply=1, supplyday=0, chkgroupplan=1, planday=0"), out);
        assertTrue(out.contains("disabled: supplyday, planday, listday\n  reqmodel: mustinput\n  supplymodel: mustinput"),
                out);
        assertTrue(out.contains("tabap: active=tabpageap5"), out);
        // each check group makes its own day field required: plan day checked, supply day not
        out = run("open mrp_res_scheme", "set chkgroupsupply 1", "set chkgroupplan 2", "show");
        assertTrue(out.contains("planday: mustinput") && !out.contains("supplyday: mustinput"), out);
    }

    @Test
    void res5AModelFillsItsEntryFromEnabledLiveDataConfigs() {
        // REQ-TOOL fills one row with DC-TN and TN-MAP; clearing the model empties the entry.
        String out = run("open mrp_res_scheme", "set reqmodel REQ-TOOL", "show", "set reqmodel null", "show");
        assertTrue(out.contains("reqentity: 1 rows\n    0: reqresource=DC-TN, reqfieldtran=TN-MAP"), out);
        assertTrue(out.contains("reqentity: 0 rows"), out);
    }

    @Test
    void res6SchemeListShowsPlanOrAssessmentSchemes() {
        // The plain list shows plan scheme RS02, and the ispg list shows assessment scheme RS01.
        String out = run("list mrp_res_scheme", "show", "list mrp_res_scheme ispg='true'", "show", "op new", "show");
        assertTrue(out.contains("0: number=RS02"), out);
        assertTrue(out.contains("[open] mrp_res_scheme (资源评估方案)") && out.contains("0: number=RS01"), out);
        // a new scheme from the assessment list opens as an assessment scheme
        assertTrue(out.contains("> op new\n[open] mrp_res_scheme (资源评估方案) params={ispg=true}")
                && out.contains("chkgroupplantype=2, status=A"), out);
    }

    @Test
    void res7SchemeFilterF7GetsIspg() {
        // Only the scheme picker carries ispg=true; the org picker gets no params.
        String out = run("list mrp_resassessbill", "f7 schemeid", "f7 org");
        assertTrue(out.contains("[f7] schemeid filters=[] params={ispg=true}\n> f7 org\n[f7] org filters=[]\n"), out);
    }

    @Test
    void res8PickersFillTaskAndMroOrder() {
        // Clicking start opens a task picker whose row 0 fills the need row. Clicking checkgbill
        // picks MRO-1.
        String out = run("open msplan_eqxneedplan 8001", "click start", "show", "select 0", "show",
                "open msplan_toolneedplan 3001", "click checkgbill", "select 0", "show");
        assertFalse(out.contains("Reassemble"), out);
        assertTrue(out.contains("start=Dismantle the main engine of unit one before the , resource=TOOL-A, qty=2, "
                + "stime=2026-06-01 08:00:00, ftime=2026-06-02 18:00:00, starttaskid=5001"), out);
        assertTrue(out.contains("checkgbill=MRO-1, checkgbillid=5101"), out);
    }

    @Test
    void res9WorkStatusDecidesTheToolbar() {
        // Each of start, lock and unlock leaves disabled the buttons that do not fit the new
        // status.
        String out = run("open msplan_toolneedplan 3001", "op start", "show", "op lock", "show", "op unlock", "show");
        // each operation saves its work status; the refresh reads it back
        assertTrue(out.contains("workstatus=A\n  disabled: bar_start, bar_unlock\n"), out);
        assertTrue(out.contains("workstatus=B\n  disabled: bar_start, bar_unstart, bar_lock\n"), out);
        assertTrue(out.contains("workstatus=C\n  disabled: bar_unstart, bar_unlock\n"), out);
    }

    @Test
    void res10EcnMergesTheChangeAdvice() {
        // showreport=true merges the change advice into the rows: row 8101 shows qty 9, and a T-3
        // row is added.
        String out = run("open msplan_eqxneedplan 8001 showreport=true", "show");
        assertTrue(out.contains("entryentity: 2 rows\n    0: id=8101, srcbillentryid=6011, start=T-1, resource=TOOL-A, qty=9, "
                + "stime=2026-06-03 08:00:00, ftime=2026-06-04 18:00:00\n    1: start=T-3"), out);
    }

    @Test
    void res11SavingTheEcnMarksItsAdviceDealt() {
        // Saving the change bill sets isdeal on advice EQT-003.
        String out = run("open msplan_eqxneedplan 8001", "op save", "query msplan_eqtneedplan billno,isdeal");
        assertTrue(out.contains("billno=EQT-003, isdeal=true"), out);
    }

    @Test
    void res12DoEcnPushesOneRowByTheRule() {
        // Two selected rows are refused. One selected row is pushed into a change bill whose row 1
        // comes from entry 6012, and EQT-001 then carries its change bill id.
        String out = run("list msplan_eqtneedplan", "select 0 1", "op doecn", "select 0", "op doecn", "show",
                "query msplan_eqtneedplan billno,ecnbillid");
        assertTrue(out.contains("[message] 请选择一条记录进行变更。"), out);
        assertTrue(out.contains("1: srcbillentryid=6012, start=T-1, resource=TOOL-B, qty=1, stime=2026-06-01 08:00:00"), out);
        assertTrue(out.contains("srcbillid=6001, workstatus=A"), out);
        assertFalse(out.contains("billno=EQT-001, ecnbillid=null"), out);
        // Deleting the conversion rule by its id makes the same push report that no rule exists.
        Store.delete("botp_convertrule", List.of(1460214707402050560L));
        out = ConsoleOutput.run("list msplan_eqtneedplan", "select 0", "op doecn");
        assertTrue(out.contains("[message] msplan_eqneedplan -> msplan_eqxneedplan: no conversion rule"), out);
    }

    @Test
    void res13CoordinationRowsFromUnusedPlanRows() {
        // newcoorentry without a tool resource gives a tip. With TOOL-A it lists that tool's plan
        // rows, selecting two fills coordination rows, and the third call ends on the list again.
        String out = run("open msplan_resconfcoor", "op newcoorentry", "set toolneedres TOOL-A", "op newcoorentry",
                "show", "select 0 1", "show", "op newcoorentry", "show");
        assertTrue(out.contains("[tip] 单据头的“工具资源”为空"), out);
        assertTrue(out.contains("1: billno=TN-001, entryentity.resource=TOOL-A, entryentity.result=D, entryentity.qty=3"), out);
        assertTrue(out.contains("1: toolnumber=TN-001, coorproject=PRJ-1, coorstarttime=2026-06-20 08:00:00, "
                + "coorendtime=2026-06-21 08:00:00, planqty=3, result=D, suppystype=bd_supplier, tnpentrybeid=3013"), out);
        assertTrue(out.endsWith("[show] msplan_toolneedplan (工具需求计划列表)\n"), out);
    }

    @Test
    void res14ListShowsCustomerSuppliedShortages() {
        // TC-002 has a customer row (B) and a row not B (supplier): no one row meets both conditions
        String out = run("list msplan_toolcneedplan", "show");
        assertTrue(out.contains("0: billno=TC-001\n") && !out.contains("TC-002"), out);
    }

    @Test
    void res15BatchFeedbackWritesTheSelectedRows() {
        // batchask with nothing selected prints nothing before the next command. With a row
        // selected it opens mrp_batchresp, and btnok writes the answers.
        String out = run("list msplan_toolcneedplan", "op batchask", "select 0", "op batchask", "set custok yes",
                "set plansupdate 2026-06-03", "click btnok", "query msplan_toolcneedplan "
                + "entryentity.result,entryentity.custok,entryentity.delaydate entryentity.suppyidtype = bd_customer");
        assertTrue(out.contains("> op batchask\n> select 0\n> op batchask\n[open] mrp_batchresp"), out);
        assertTrue(out.contains("[success] 批量反馈成功。"), out);
        // The query keeps customer-supplied rows: one gets result C, custok yes and delaydate 2,
        // and the other keeps B with no answers.
        assertTrue(out.contains("result=C, entryentity.custok=yes, entryentity.delaydate=2\n"
                + "entryentity.result=B, entryentity.custok=null, entryentity.delaydate=null"), out);
    }
}
