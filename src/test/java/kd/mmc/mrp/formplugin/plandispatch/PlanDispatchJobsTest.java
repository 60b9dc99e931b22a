package kd.mmc.mrp.formplugin.plandispatch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.host.ConsoleOutput;
import kd.bos.host.Store;
import kd.bos.mutex.MutexFactory;
import kd.mmc.mds.mservice.MdsRunLogs;
import kd.mmc.mrp.task.BaseCalcRunningTask;

/** DISP-1..10 and TASK-3 on the data of scripts/plan-dispatch.txt (list rows: 0 PD-FULL, 1 PD-MRP, 2 PD-NEW, 3 PD-RUN, 4 PD-OFF). */
class PlanDispatchJobsTest {
    /**
     * Both files are loaded, and the session runs as user 1 in org 100.
     */
    private static final String[] LOADED = {"load src/test/resources/scripts/global-plan-data.json "
            + "src/test/resources/scripts/plan-dispatch-data.json", "user 1 100"};
    /**
     * predtime 28800 s = 08:00. day1 and day3 plan as cron days 2 and 4 ("0 0 8 ? * 2,4") but are
     * stored as daysofweek 1,3.
     */
    private static final String RELEASE_WEEKLY = "op release|set runningtype 1|set predtime 28800|set repeat true"
            + "|set repeattype 0|set day1 true|set day3 true|set losedate 2099-12-31|click btnok";

    @BeforeEach
    void clear() {
        Store.clear();
    }

    /** Runs the lines on the data; "|" parts a line into several. */
    private static String run(String... lines) {
        // split takes a regex, so "|" is escaped. As a result, no line can carry a literal "|".
        return ConsoleOutput.run(LOADED,
                Arrays.stream(lines).flatMap(line -> Arrays.stream(line.split("\\|"))).toArray(String[]::new));
    }

    @Test
    void task3RunsEveryStepInOrderAndStopsAtAFailedSyncOrWhenTheUserStops() throws Exception {
        // With no lines, this only loads the data and logs in for the direct task calls below.
        run();
        // a run lock left on plan org P01 refuses PD-MRP's MRP step, and its user stop frees it for PD-FULL
        MutexFactory.createDataMutex().require("100", "mmc.mrp", "mrp_planprogram", "mrprun", false);
        // alongside, PD-MRP runs and the user stops it (runstatus D) while its MRP step is polled
        CompletableFuture<String> pdMrp = CompletableFuture.supplyAsync(() -> {
            try {
                new BaseCalcRunningTask().execute(RequestContext.get(), Map.of("number", "PD-MRP"));
                return "done";
            } catch (KDException e) {
                // Returning the code, not throwing, lets the future complete, so the stop reason
                // can be asserted.
                return e.getErrorCode().getCode();
            }
        });
        // Not joined: it polls PD-MRP and ends by itself.
        CompletableFuture.runAsync(PlanDispatchJobsTest::stopPdMrpOnceItsMrpStepRuns);
        String out = ConsoleOutput.run("task BaseCalcRunningTask number=PD-RUN", "task BaseCalcRunningTask number=PD-OFF",
                "task BaseCalcRunningTask number=PD-FULL",
                "query mrp_plandispatch number,runstatus,dataversionstatus,forecastplanlogno,forecastlognumber,dsplog,"
                        + "reqplanlog,ecorunlogid,mrplog,mrprunstatus,mrpexp",
                "query mrp_caculate_log calculatestatus,errorinfo");
        // PD-RUN's last run still calculates: the task leaves it
        assertTrue(out.contains("number=PD-RUN\ntask BaseCalcRunningTask done"), out);
        assertTrue(out.contains("number=PD-FULL, runstatus=C, dataversionstatus=C, forecastplanlogno=FCL-001, "
                + "forecastlognumber=SOL-001, dsplog=DPS-001, reqplanlog=RPL-001, ecorunlogid=ECN-001, "
                + "mrplog=CACLOG-"), out);
        assertTrue(out.contains("mrprunstatus=C, mrpexp=\nnumber=PD-MRP, runstatus=D, "), out);
        assertTrue(out.contains("mrprunstatus=D, mrpexp=\nnumber=PD-NEW"), out);
        assertTrue(out.contains("number=PD-OFF, runstatus=B, dataversionstatus=B, forecastplanlogno=, "), out);
        // PD-OFF's data version 3002 is missing or disabled, so it fails before any step log.
        assertTrue(out.contains("mrpexp=数据版本不存在或已禁用：3002"), out);
        // get() blocks until PD-MRP's task has ended.
        assertEquals("TASK_STOPED_BY_USER", pdMrp.get());
        // The log refused by the held run lock.
        assertTrue(out.contains("calculatestatus=B, errorinfo=该计划方案存在正在运行的计划"), out);
    }

    @Test
    void task3FailsWhenAnyOfSeveralRequirementPlansOrEcnEstimatesFails() throws Exception {
        run();
        // a missing plan (3499) fails its log before an audited one finishes: PD-MRP's plans, PD-FULL's ECN schemes
        DynamicObject pdMrp = Store.copyOut("mrp_plandispatch", 3602L);
        pdMrp.set("reqplanid", "3499,3401");
        Store.save(pdMrp);
        DynamicObject pdFull = Store.copyOut("mrp_plandispatch", 3601L);
        // Clearing the earlier steps makes PD-FULL go straight to its ECN step.
        for (String step : List.of("forecastplanrunid", "forecastids", "dspnumber", "reqplanid")) {
            pdFull.set(step, "");
        }
        // Not left as still running, so the task runs it instead of leaving it.
        pdFull.set("isrunning", false);
        pdFull.set("ecoschemeid", "3499,3501");
        Store.save(pdFull);
        CompletableFuture<Void> eco = CompletableFuture.runAsync(
                () -> new BaseCalcRunningTask().execute(RequestContext.get(), Map.of("number", "PD-FULL")));
        new BaseCalcRunningTask().execute(RequestContext.get(), Map.of("number", "PD-MRP"));
        // Both runs must end before their statuses are read.
        eco.get();
        String out = ConsoleOutput.run("query mrp_plandispatch number,runstatus,reqplanrunstatus,ecorunstatus,mrplog,mrpexp "
                + "number in PD-FULL,PD-MRP");
        // The MRP step is never reached after a failed step, so mrplog stays empty.
        assertTrue(out.contains("number=PD-FULL, runstatus=B, reqplanrunstatus=, ecorunstatus=B, mrplog=, "
                + "mrpexp=工程变更评估运算失败,日志:ECN-001"), out);
        assertTrue(out.contains("number=PD-MRP, runstatus=B, reqplanrunstatus=B, ecorunstatus=, mrplog=, "
                + "mrpexp=需求计划运算失败,日志:RPL-001"), out);
    }

    @Test
    void task3LeavesASchemeWhoseLastRunStillSyncsOrForecasts() {
        run();
        // PD-RUN's last run (its MRP log cleared) still syncs DV-01, then still calculates its forecast plan (B)
        DynamicObject version = Store.copyOut("msplan_dataversion", 3001L);
        // Sync status A means DV-01 is still syncing, so the first task call leaves PD-RUN.
        version.set("syncstatus", "A");
        Store.save(version);
        DynamicObject pdRun = Store.copyOut("mrp_plandispatch", 3604L);
        pdRun.set("mrplog", "");
        pdRun.set("isrunning", true);
        pdRun.set("dataversion", version);
        pdRun.set("forecastplanlogno", MdsRunLogs.record("mds_forecastcallog", "FCL", "forecast plan FP-01", "B", "")
                .getString("number"));
        Store.save(pdRun);
        String out = ConsoleOutput.run("task BaseCalcRunningTask number=PD-RUN", "query msplan_dataversion syncstatus id = 3001");
        // Sync done, but the forecast log is still B, so the second call leaves it as well.
        version.set("syncstatus", "S");
        Store.save(version);
        out += ConsoleOutput.run("task BaseCalcRunningTask number=PD-RUN", "query sch_job enable");
        assertTrue(out.contains("syncstatus=A"), out);
        // Leaving a scheme does not disable its job.
        assertFalse(out.contains("disabled"), out);
        assertTrue(out.contains("enable=true"), out);
    }

    private static void stopPdMrpOnceItsMrpStepRuns() {
        try {
            // Polls at most 300 × 50 ms = 15 s for PD-MRP's MRP step to start. After that it stops
            // the scheme anyway.
            for (int i = 0; i < 300 && !"A".equals(Store.copyOut("mrp_plandispatch", 3602L).getString("mrprunstatus")); i++) {
                Thread.sleep(50);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag that sleep cleared.
            Thread.currentThread().interrupt();
        }
        DynamicObject pdMrp = Store.copyOut("mrp_plandispatch", 3602L);
        pdMrp.set("runstatus", "D");
        Store.save(pdMrp);
    }

    @Test
    void disp1PickersJoinTheChosenRowsAndEcoSchemesNeedThePlanOrg() {
        // The ECN scheme picker comes up empty until ecoplanorg is set.
        String out = run("open mrp_plandispatch 3603", "click reqplannumber|select 0", "click forecastno|select 0",
                "click dspnumber|select 0", "click forecastplanno|select 0", "click ecoschemenumber|select 0",
                "set ecoplanorg P01", "click ecoschemenumber|select 0", "show");
        assertTrue(out.contains("[error] the list has no row 0\n[close] pdm_planprogram_eco returned=[]"), out);
        for (String fields : List.of("reqplannumber=RP-01, reqplanname=Requirement plan 1, reqplanid=3401",
                "forecastno=SOT-01, forecastids=3201, forecastname=Set-off 1", "dspnumber=DPS-01, dpsname=DPS site 1",
                "forecastplanno=FP-01, forecastplanname=Forecast plan 1, forecastplanrunid=3101",
                "ecoschemenumber=ECO-01, ecoschemename=ECN scheme 1, ecoschemeid=3501")) {
            assertTrue(out.contains(fields), out);
        }
    }

    @Test
    void disp2RunDispatchesTheSchemesJobWhichRefusesASchemeNotAudited() {
        // PD-NEW is not audited, so its job task fails.
        String out = run("open mrp_plandispatch 3603", "item run", "query sch_task job.number,status");
        assertTrue(out.contains("FAILED: 编码为:“PD-NEW”的计划调度方案不存在或数据状态不为“审核”使用状态不为“可用”。"), out);
        assertTrue(out.contains("job.number=PD-NEW, status=FAILED"), out);
    }

    @Test
    void disp3RunNowWaitsForARunningMrpElseDisablesTheScheduleAndRunsTheJob() {
        // The first runnow has no selection. Row 3 (PD-RUN) has a running MRP. Row 2 (PD-NEW) is
        // released weekly, and runnow then disables its schedule and runs the job.
        String out = run("list mrp_plandispatch", "op runnow", "select 3|op runnow", "select 2|" + RELEASE_WEEKLY,
                "op runnow", "query sch_job number,enable number = PD-NEW",
                "query sch_task job.number,status job.number = PD-NEW");
        assertTrue(out.contains("> op runnow\n[error] 请只选中1条需要运行的数据。\n> select 3"), out);
        assertTrue(out.contains("[tip] MRP计算正在执行中。"), out);
        assertTrue(out.contains("number=PD-NEW, enable=false"), out);
        assertTrue(out.contains("job.number=PD-NEW, status=FAILED"), out);
    }

    @Test
    void disp4And8ReleasePlansTheWeekDaysAndTheFormReloadsThem() {
        // The first release has no selection. The last release reopens the settings on the
        // released row.
        String out = run("list mrp_plandispatch", "op release", "select 1|" + RELEASE_WEEKLY, "query sch_job number,cron",
                "query mrp_plandispatch isrelease,daysofweek number = PD-MRP", "op release", "show");
        assertTrue(out.contains("> op release\n[error] 请只选中1条需要运行的数据。\n> select 1"), out);
        assertTrue(out.contains("plan \"0 0 8 ? * 2,4\" until 2099-12-31, next run"), out);
        assertTrue(out.contains("number=PD-MRP, cron=0 0 8 ? * 2,4"), out);
        assertTrue(out.contains("isrelease=true, daysofweek=1,3"), out);
        // The settings form reloads what the release saved.
        assertTrue(out.contains("runningtype=1, repeat=true, plan=, day1=true, day2=false, day3=true"), out);
    }

    @Test
    void disp5UnreleaseRemovesTheJobsAndRefusesRowsNeverReleased() {
        // predtime 3600 s gives hour 1 in the cron. Unrelease covers rows 0–2, and PD-FULL was
        // never released.
        String out = run("list mrp_plandispatch", "select 2|op release|click btnok",
                "select 1|op release|set runningtype 1|set predtime 3600|click btnok", "select 0 1 2|op unrelease",
                "query sch_job number", "query mrp_plandispatch number,isrelease,jobid number in PD-MRP,PD-NEW");
        assertTrue(out.contains("FAILED: 编码为:“PD-NEW”"), out);
        assertTrue(out.contains("plan \"0 0 1 "), out);
        assertTrue(out.contains("[message] 取消发布失败。 | PD-FULL: 未发布数据不允许取消发布。"), out);
        // Only PD-RUN's job is left.
        assertTrue(out.contains("number=PD-RUN\n(1 rows)"), out);
        assertTrue(out.contains("number=PD-MRP, isrelease=false, jobid=\nnumber=PD-NEW, isrelease=false, jobid=\n"), out);
    }

    @Test
    void disp6StopEndsTheRunningTaskAndRefusesARowNotRunning() {
        // PD-NEW is not running and is refused. PD-RUN is stopped and its task 9011 completes.
        String out = run("list mrp_plandispatch", "select 2 3|op stop", "query sch_task id,status",
                "query mrp_plandispatch runstatus,mrprunstatus number = PD-RUN");
        assertTrue(out.contains("[message] 终止存在失败 | 运行状态不为运行中，不允许终止运算。"), out);
        assertTrue(out.contains("id=9011, status=COMPLETED"), out);
        assertTrue(out.contains("runstatus=D, mrprunstatus=D"), out);
    }

    @Test
    void disp7UnlockReleasesTheEditLockUnlessRunning() {
        // An edit lock on PD-MRP (3602). Unlock frees it while refusing PD-RUN.
        MutexFactory.createDataMutex().require("3602", "mmc.mrp", "mrp_plandispatch", "edit", true);
        String out = run("list mrp_plandispatch", "select 1 3|op unlock");
        assertTrue(out.contains("调度计划“PD-RUN”状态为运行中，请先终止计划。"), out);
        assertNull(MutexFactory.createDataMutex().getLockInfo("3602", "mmc.mrp", "mrp_plandispatch"));
    }

    @Test
    void disp9And10SettingsRulesCancelAndValidation() {
        // A seconds-level period is refused, bad syntax is refused, and a minute-level one is
        // kept. A past losedate is cleared. Repeat type 0 makes predtime required. Cancel returns
        // op=2.
        String out = run("open mrp_calsetting", "set runningtype 1", "set repeat true|set repeattype 2",
                "set plan \"0/30 * * * * ?\"", "set plan \"bad cron\"", "set plan \"0 0/5 * * * ?\"",
                "set losedate 2020-01-01", "show", "set repeattype 0", "click btnok", "click btncancel");
        assertTrue(out.contains("[error] cron表达式的周期设置有误，只支持分钟级别的周期。"), out);
        assertTrue(out.contains("[error] cron表达式设置错误，请修改。"), out);
        assertTrue(out.contains("plan=0 0/5 * * * ?"), out);
        assertTrue(out.contains("losedate=null"), out);
        assertTrue(out.contains("predtime: mustinput"), out);
        assertTrue(out.contains("[error] 预约时间不能为空，请输入预约时间。"), out);
        assertTrue(out.contains("[close] mrp_calsetting returned={op=2}"), out);
    }
}
