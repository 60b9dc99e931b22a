/*
 * Runs a planning dispatch scheme (mrp_plandispatch) as a scheduled background job, stage by
 * stage. checkRunable finds the audited, enabled scheme by number and skips it while
 * checkIsRunData still sees an earlier run active. execute then takes a data mutex on the record,
 * resets its progress fields with initRunMsg and hands the record to innerExecute. innerExecute
 * runs data sync, forecast plan, forecast setoff, DPS Site, demand plan, engineering change
 * estimate and the global MRP run in that fixed order. Each stage is started through
 * DispatchServiceHelper.invokeBizService and polled every five seconds, and writes its status ("A"
 * running, "B" failed, "C" done, "D" stopped, "" skipped) onto the one shared record, which is
 * saved as it goes. A failed stage returns or throws, so the stages after it never start.
 */
package kd.mmc.mrp.task;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.MutexFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.mmc.mrp.business.helper.GlobalPlanHelper;
import kd.mmc.mrp.exception.MRPBizException;
import kd.mmc.mrp.framework.runner.AbstractMRPRunner;
import kd.mmc.mrp.integrate.entity.PlanModel;

/**
 * Scheduled job entry point: the scheduler passes a parameter map that must hold the scheme
 * "number". Because execute is synchronized, one instance runs one dispatch at a time.
 */
public class BaseCalcRunningTask extends AbstractTask {

    private Log log = LogFactory.getLog(BaseCalcRunningTask.class);

    //MRP运算日志
    private static final String MRP_CACULATE_LOG = "mrp_caculate_log";
    //计划调度方案
    private static final String ENTITY = "mrp_plandispatch";

    //参数keys
    private static final String H_RUNSTATUS = "runstatus";
    /**
     * Field keys on the dispatch record that hold each stage's inputs, status and log references;
     * initRunMsg resets most of them before every run.
     */
    private static final String H_FORECASTID = "forecastids";
    private static final String H_FORECASTLOG = "forecastlogid";
    private static final String H_FORECASTLOGNUMBER = "forecastlognumber";
    private static final String H_FORECASTRUNSTATUS = "forecastrunstatus";
    private static final String H_REQPLANID = "reqplanid";
    private static final String H_REQPLANLOG = "reqplanlog";
    private static final String H_REQPLANRUNSTATUS = "reqplanrunstatus";
    private static final String H_PLANORG = "planorg";
    private static final String H_PLANGRAM = "plangram";
    private static final String H_ISLLC = "isllc";
    private static final String H_ISBOMCHECK = "isbomcheck";
    private static final String H_ISALLOWDATEINPAST = "isallowdateinpast";
    private static final String H_MRPLOG = "mrplog";
    private static final String H_MRPRUNSTATUS = "mrprunstatus";
    private static final String H_MRPEXP = "mrpexp";
    private static final String H_ECOPLANORG = "ecoplanorg";
    private static final String H_ECOSCHEMENUMBER = "ecoschemenumber";
    private static final String H_ECOSCHEMEID = "ecoschemeid";
    private static final String H_ECORUNLOGID = "ecorunlogid";
    private static final String H_ECORUNSTATUS = "ecorunstatus";
    private static final String H_ENABLE = "enable";
    private static final String ISMPS = "ismps";
    private static final String ISMRP = "ismrp";
    private static final String ISREORDERPOINT = "isreorderpoint";
    /**
     * These four keys are read from the plan program and copied unchanged onto the MRP calculation
     * log built in the last stage.
     */
    private static final String ISCOMMON = "iscommon";
    private static final String ISCUSTOMIZE = "iscustomize";
    private static final String ISSELECTION = "isselection";
    private static final String ISNOTSETUP = "isnotsetup";

    /**
     * 检查数据是否符合运行条件，符合返回运行计划运行实体(run, null)
     */
    public DynamicObject checkRunable(Map<String, Object> param) {
        // The three filters pick the scheme with this number that is audited ("C") and enabled
        // ("1"); the same filters are used for the existence check and the id lookup.
        QFilter qf1 = new QFilter("number", "=", param.get("number"));
        QFilter qf2 = new QFilter("status", "=", "C");
        QFilter qf3 = new QFilter(H_ENABLE, "=", "1");
        // A missing, unaudited or disabled scheme is an error for the scheduler, while the later
        // checks on the loaded record only skip the run.
        if (!QueryServiceHelper.exists(ENTITY, new QFilter[]{qf1, qf2, qf3})) {
            throw new KDException(
                    new ErrorCode("NUMBER_NOT_EXIST", String.format(ResManager.loadKDString("编码为:“%s”的计划调度方案不存在或数据状态不为“审核”使用状态不为“可用”。", "BaseCalcRunningTask_10", "mmc-mrp-formplugin"), param.get("number"))),
                    new Object[0]);
        }
        //获取运算单据对象
        DynamicObject obj = QueryServiceHelper.queryOne(ENTITY, "id", new QFilter[]{qf1, qf2, qf3});
        // queryOne returns only the id; loadSingle loads the full record so that later set and
        // SaveServiceHelper.update calls can write all the stage fields.
        obj = BusinessDataServiceHelper.loadSingle(obj.get("id"), ENTITY);
        //校验数据状态、使用状态及是否正在运行
        if (!"C".equals(obj.getString("status"))) {
            return null;
        }
        if (!"1".equals(obj.getString(H_ENABLE))) {
            return null;
        }
        // A runstatus of "A" means an earlier run was marked running. Only then are the
        // sub-services asked, and a true answer skips this run. When checkIsRunData finds nothing
        // active it may also disable the job's schedule as a side effect.
        if ("A".equals(obj.getString(H_RUNSTATUS)) && checkIsRunData(obj)) {
            return null;
        }
        return obj;
    }

    /**
     * 后台调度运行
     */
    @Override
    public synchronized void execute(RequestContext context, Map<String, Object> param) {
        // A null record means the scheme is not runnable right now, and the job ends quietly
        // without throwing.
        DynamicObject obj = checkRunable(param);
        if (obj == null) {
            return;
        }
        // Nothing ever notifies this local object, so the wait is a fixed pause of up to five
        // seconds before the mutex is requested.
        Object worker_lock1 = new Object();
        // 线程等待5秒
        try {
            synchronized (worker_lock1) {
                worker_lock1.wait(5000);
            }
        } catch (InterruptedException e) {
            // On interrupt the record is marked failed and the thread's interrupt flag is
            // restored; execution still goes on to the mutex request below.
            obj.set("runstatus", "B");
            SaveServiceHelper.update(obj);
            log.error(e);

            Thread.currentThread().interrupt();
        }
        // 加锁，阻塞等待返回
        if (!MutexFactory.createDataMutex().require(obj.getString("id"), "mmc.mrp", "mrp_plandispatch", "edit", true)) {
            ErrorCode FAILED_REQUEST_MUTEX = new ErrorCode("FAILED_REQUEST_MUTEX", ResManager.loadKDString("该计划调度“%s”存在正在运行的计划，请等待运算结束或终止运算后再进行计算。", "BaseCalcRunningTask_11", "mmc-mrp-formplugin"));
            throw new MRPBizException(FAILED_REQUEST_MUTEX, obj.getString("number"));
        }
        log.warn(String.format("计划调度[%s]后台执行", obj.getString("number")));
        // Saving runstatus "A" and the cleared fields before any stage starts lets a concurrent
        // checkRunable see this run as active.
        initRunMsg(obj);
        try {
            innerExecute(obj);
        } catch (Exception e) {
            log.warn(String.format("计划调度[%s]后台执行,异常:%s", obj.getString("number"), e));
            ExceptionUtils.getExceptionStackTraceMessage(e);

            // An error code of TASK_STOPED_BY_USER is treated as a user stop and calls stop(); a
            // null error code compares as "" and does not match.
            if (e instanceof KDException && "TASK_STOPED_BY_USER".equals(((KDException) e).getErrorCode() == null ? "" : ((KDException) e).getErrorCode().getCode())) {
                stop();
            }
            // Any exception from a stage ends up here: the stage's own status was already set to
            // "B" by its catch block, and this adds runstatus "B" and the error text. Text is cut
            // to 200 characters, so a 350-character message keeps only its first 200.
            obj.set("runstatus", "B");
            if (e != null) {
                if (e.getMessage() != null) {
                    if (e.getMessage().length() > 200) {
                        obj.set(H_MRPEXP, e.getMessage().substring(0, 200));
                    } else {
                        obj.set(H_MRPEXP, e.getMessage());
                    }
                } else if (e.toString().length() > 200) {
                    obj.set(H_MRPEXP, e.toString().substring(0, 200));
                } else {
                    // When there is no message and toString is 200 characters or fewer, the
                    // exception object itself is set into the field.
                    obj.set(H_MRPEXP, e);
                }
            }
            SaveServiceHelper.update(obj);
            log.error(e);
            return;
        } finally {
            // Releases the mutex on this record's id whether innerExecute finishes, returns early
            // after a failed stage, or throws.
            MutexFactory.createDataMutex().release(obj.getString("id"), ENTITY, "edit");
        }
    }

    /**
     * Stages run strictly in sequence. A stage with no input sets its status to "" and passes
     * through. A failed stage saves "B" and returns, or throws from its catch block after setting
     * its status to "B". Each wait loop re-reads runstatus from the database, and "D" there is
     * taken as a stop request.
     */
    public void innerExecute(DynamicObject obj) throws Exception {
        // A local monitor that nothing notifies, so each wait(5000) in the polling loops is simply
        // a five-second pause between status queries.
        Object worker_lock1 = new Object();
        DynamicObject bizPlan = obj.getDynamicObject("bizplan");
        // 0 means no business plan; the value is passed to mrpStarterByBizPlan in the last stage.
        Long bizPlanId = 0L;
        if (bizPlan != null) {
            bizPlanId = (Long) bizPlan.getPkValue();
        }
        //求出数据版本号
        Long dataVersionId = obj.getDynamicObject("dataversion") == null ? 0 : obj.getDynamicObject("dataversion").getLong("id");

        //数据同步
        try {
            // Sync runs only when the record's isrunning flag is set and a data version exists.
            // Status "A" is saved at once so the running state is visible while the loop waits.
            if (obj.getBoolean("isrunning") && dataVersionId > 0) {
                obj.set("dataversionstatus", "A");
                SaveServiceHelper.update(obj);

                // The current sync state is read first. A null desc or status "A" means a sync is
                // already under way, so this run only waits for it; any other state starts a new
                // sync with addDataVersion.
                Map<String, Object> ret = (Map<String, Object>) DispatchServiceHelper.invokeBizService("mpscmm", "msplan", "IMMCDataSyncService", "queryDataSyncActionStatus", new Object[]{dataVersionId});
                boolean close = true;
                if (ret.get("desc") == null || "A".equals(((Map<String, Object>) ret.get("desc")).get("status"))) {
                    // Polls until the sync reports "S" (data version status "C") or "F" (data
                    // version and run status "B", saved, then return). Any other status keeps the
                    // loop going.
                    while (close) {
                        synchronized (worker_lock1) {
                            worker_lock1.wait(5000);
                        }
                        ret = (Map<String, Object>) DispatchServiceHelper.invokeBizService("mpscmm", "msplan", "IMMCDataSyncService", "queryDataSyncActionStatus", new Object[]{dataVersionId});
                        if (ret.get("desc") != null) {
                            Map<String, Object> desc = (Map<String, Object>) ret.get("desc");
                            if (!"A".equals(desc.get("status"))) {
                                if ("S".equals(desc.get("status"))) {
                                    close = false;
                                    obj.set("dataversionstatus", "C");
                                } else if ("F".equals(desc.get("status"))) {
                                    close = false;
                                    obj.set("dataversionstatus", "B");
                                    obj.set("runstatus", "B");
                                    SaveServiceHelper.update(obj);
                                    return;
                                }
                            }
                        }
                        // Only id and runstatus are re-read, to pick up a stop written to the
                        // database while this loop runs. A "D" marks both statuses stopped, saves
                        // them and calls stop().
                        if ("D".equals(
                                BusinessDataServiceHelper.loadSingle(obj.getPkValue(), "mrp_plandispatch", "id,runstatus").getString("runstatus"))) {
                            obj.set("runstatus", "D");
                            obj.set("dataversionstatus", "D");
                            SaveServiceHelper.update(obj);
                            this.stop();
                        }
                    }
                } else {
                    // addDataVersion answers with a map whose "ok" flag tells whether the sync
                    // started and whose "em" holds the error text saved as mrpexp.
                    ret = (Map<String, Object>) DispatchServiceHelper.invokeBizService("mpscmm", "msplan",
                            "IMMCDataSyncService", "addDataVersion", new Object[]{dataVersionId});
                    log.warn(String.format("计划调度[%s]后台执行,执行数据同步中", obj.getString("number")));
                    if (!(Boolean) ret.get("ok")) {
                        obj.set("mrpexp", ret.get("em"));
                        obj.set("runstatus", "B");
                        obj.set("dataversionstatus", "B");
                        SaveServiceHelper.update(obj);
                        return;
                    }

                    while (close) {
                        synchronized (worker_lock1) {
                            worker_lock1.wait(5000);
                        }
                        ret = (Map<String, Object>) DispatchServiceHelper.invokeBizService("mpscmm", "msplan",
                                "IMMCDataSyncService", "queryDataSyncActionStatus", new Object[]{dataVersionId});
                        if (ret.get("desc") != null) {
                            Map<String, Object> desc = (Map<String, Object>) ret.get("desc");
                            if (!"A".equals(desc.get("status"))) {
                                //停止循环
                                if ("S".equals(desc.get("status"))) {
                                    close = false;
                                    obj.set("dataversionstatus", "C");
                                } else if ("F".equals(desc.get("status"))) {
                                    close = false;
                                    obj.set("dataversionstatus", "B");
                                    obj.set("runstatus", "B");
                                    SaveServiceHelper.update(obj);
                                    return;
                                }
                            }
                        }
                        if ("D".equals(
                                BusinessDataServiceHelper.loadSingle(obj.getPkValue(), "mrp_plandispatch", "id,runstatus").getString("runstatus"))) {
                            obj.set("runstatus", "D");
                            obj.set("dataversionstatus", "D");
                            SaveServiceHelper.update(obj);
                            this.stop();
                        }
                    }

                }
                // Reached only after an "S" status; the value is saved with the next
                // SaveServiceHelper.update of a later stage.
                obj.set("dataversionstatus", "C");
            } else {
                // No sync configured: status and log are cleared so an old value does not show for
                // this run.
                obj.set("dataversionstatus", "");
                obj.set("dataversionlog", "");
            }
        } catch (Exception e) {
            // The failure is set in memory only; execute's catch block saves the record after
            // adding runstatus "B".
            obj.set("dataversionstatus", "B");
            throw e;
        }

        //预测计划运行
        try {
            String runLogNumber = "";
            // forecastplanrunid holds comma-separated forecast plan ids. Each one is started and
            // waited for in turn before the next one starts.
            if (StringUtils.isNotBlank(obj.getString("forecastplanrunid"))) {
                obj.set("forecastplanstatus", "A");

                String forecastlogid = obj.getString("forecastplanrunid");
                String[] arr = forecastlogid.split(",");
                for (int i = 0; i < arr.length; i++) {
                    String logNumber = (String) DispatchServiceHelper.invokeBizService("mmc", "mds",
                            "IMdsForecastCalService", "runCalculating", new Object[]{arr[i]});
                    log.warn(String.format("计划调度[%s]后台执行,预测计划[%s]", obj.getString("number"), logNumber));
                    // Collects the log numbers returned so far, so two runs returning L1 then L2
                    // give "L1,L2", and the list is later stored in forecastplanlogno.
                    if ("".equals(runLogNumber)) {
                        runLogNumber = logNumber;
                    } else {
                        runLogNumber += "," + logNumber;
                    }
                    String status = (String) DispatchServiceHelper.invokeBizService("mmc", "mds",
                            "IMdsForecastCalService", "getCalculatingStatus", new Object[]{logNumber});
                    // Forecast status "B" means still calculating; any other value ends the wait
                    // for this log.
                    while ("B".equals(status)) {
                        synchronized (worker_lock1) {
                            worker_lock1.wait(5000);
                        }
                        status = (String) DispatchServiceHelper.invokeBizService("mmc", "mds", "IMdsForecastCalService", "getCalculatingStatus", new Object[]{logNumber});
                        if ("D".equals(
                                BusinessDataServiceHelper.loadSingle(obj.getPkValue(), "mrp_plandispatch", "id,runstatus").getString("runstatus"))) {
                            obj.set("runstatus", "D");
                            obj.set("forecastplanstatus", "D");
                            SaveServiceHelper.update(obj);
                            this.stop();
                        }

                    }
                    // "D" or "E" is a failure. An empty status also fails here, because
                    // "DE".contains("") is true. forecastplanlog names only the failing log, while
                    // forecastplanlogno keeps every log number started so far.
                    if ("DE".contains(status)) {
                        obj.set("runstatus", "B");
                        obj.set("forecastplanstatus", "B");
                        obj.set("forecastplanlogno", runLogNumber);
                        obj.set("forecastplanlog", String.format(ResManager.loadKDString("预测计划运算失败,日志:%s", "BaseCalcRunningTask_12", "mmc-mrp-formplugin"), logNumber));
                        SaveServiceHelper.update(obj);
                        return;
                    }
                }
                obj.set("forecastplanstatus", "C");
            } else {
                obj.set("forecastplanstatus", "");
            }
            TimeUnit.MILLISECONDS.sleep(1000);
            // Stored even when no forecast plans ran (then empty), so checkIsRunData's later
            // forecast check reads this run's logs.
            obj.set("forecastplanlogno", runLogNumber);
        } catch (Exception e) {
            obj.set("forecastplanstatus", "B");
            throw e;
        }

        //预测冲减
        try {
            // 预测ID
            String forecastids = obj.getString(H_FORECASTID);
            // forecastids is a comma-separated id list; entries that do not parse as longs are
            // logged and dropped, so "12,x,15" becomes [12, 15].
            if (StringUtils.isNotBlank(forecastids)) {
                obj.set(H_FORECASTRUNSTATUS, "A");
                String[] split = forecastids.split(",");
                List<Long> lstid = new ArrayList<>();
                for (String item : split) {
                    try {
                        lstid.add(Long.valueOf(item));
                    } catch (Exception e) {
                        log.error(e);
                    }
                }
                //IMdsFNSetoffService.runSetOff2
                Long logid = (Long) DispatchServiceHelper.invokeBizService("mmc", "mds",
                        "IMdsFNSetoffService", "runSetOff2", new Object[]{lstid, dataVersionId});
                // A non-positive log id means the setoff run did not start, and the stage fails
                // with a fixed message.
                if (logid <= 0) {
                    obj.set("runstatus", "B");
                    obj.set(H_FORECASTRUNSTATUS, "B");
                    obj.set(H_MRPEXP, ResManager.loadKDString("没有找到正确的预测冲减运算。", "BaseCalcRunningTask_14", "mmc-mrp-formplugin"));
                    obj.set(H_FORECASTLOG, logid);
                    SaveServiceHelper.update(obj);
                    return;
                }
                obj.set(H_FORECASTLOG, logid);
                // The setoff log's number is read from mds_setofflog and saved for display before
                // the wait begins.
                DynamicObject o = BusinessDataServiceHelper.loadSingle(logid, "mds_setofflog");
                obj.set(H_FORECASTLOGNUMBER, o.getString("number"));
                SaveServiceHelper.update(obj);
                log.warn(String.format("计划调度[%s]后台执行,预测冲减[%s]", obj.getString("number"), o.getString("number")));
                boolean flag = true;
                Long lstatus = 0L;
                // getStatus returns a long: 2 or more means still running, below 2 ends the loop.
                // After the loop, 1 counts as success and 0 or less as failure, with the service's
                // log text stored as mrpexp.
                while (flag) {
                    synchronized (worker_lock1) {
                        worker_lock1.wait(5000);
                    }
                    lstatus = (Long) DispatchServiceHelper.invokeBizService("mmc", "mds", "IMdsFNSetoffService", "getStatus", new Object[]{logid});
                    if (lstatus.compareTo(2L) < 0) {
                        flag = false;
                    }
                    if ("D".equals(BusinessDataServiceHelper.loadSingle(obj.getPkValue(), "mrp_plandispatch", "id,runstatus").getString("runstatus"))) {
                        obj.set("runstatus", "D");
                        obj.set(H_FORECASTRUNSTATUS, "D");
                        SaveServiceHelper.update(obj);
                        this.stop();
                    }
                }
                if (lstatus.compareTo(0L) <= 0) {
                    String logstring = (String) DispatchServiceHelper.invokeBizService("mmc", "mds", "IMdsFNSetoffService", "loadLog", new Object[]{logid});
                    obj.set("runstatus", "B");
                    obj.set(H_MRPEXP, logstring);
                    obj.set(H_FORECASTRUNSTATUS, "B");
                    obj.set(H_FORECASTLOG, logid);
                    SaveServiceHelper.update(obj);
                    return;
                }
                obj.set(H_FORECASTRUNSTATUS, "C");
                obj.set(H_FORECASTLOG, logid);

            } else {
                // No setoff configured: log id 0 and empty status and number mark the stage as
                // skipped.
                obj.set(H_FORECASTRUNSTATUS, "");
                obj.set(H_FORECASTLOG, 0L);
                obj.set(H_FORECASTLOGNUMBER, "");
            }
        } catch (Exception e) {
            obj.set(H_FORECASTRUNSTATUS, "B");
            throw e;
        }

        // DPS Site
        try {
            String dspnumber = obj.getString("dspnumber");
            String lognumber = "";
            // dspnumber names the DPS Site scheme, run against the same data version; an empty log
            // number means no run was started.
            if (StringUtils.isNotBlank(dspnumber)) {
                //方案
                lognumber = (String) DispatchServiceHelper.invokeBizService("mmc", "mds",
                        "IMdsDPSSiteService", "runDPSSiteByDataVersion", new Object[]{dspnumber, dataVersionId});
                if ("".equals(lognumber)) {
                    obj.set("runstatus", "B");
                    obj.set("dpsrunstatus", "B");
                    obj.set(H_MRPEXP, ResManager.loadKDString("没有找到正确的DPS Site运算。", "BaseCalcRunningTask_15", "mmc-mrp-formplugin"));
                    obj.set("dsplog", lognumber);
                    SaveServiceHelper.update(obj);
                    return;
                }
                // "A" is set only once a log number exists, so a failed start never shows the
                // stage as running.
                obj.set("dpsrunstatus", "A");
                //日志
                obj.set("dsplog", lognumber);
                SaveServiceHelper.update(obj);
                log.warn(String.format("计划调度[%s]后台执行,DPS SITE[%s]", obj.getString("number"), lognumber));
                boolean flag = true;
                String status = "";
                while (flag) {
                    synchronized (worker_lock1) {
                        worker_lock1.wait(5000);
                    }
                    status = (String) DispatchServiceHelper.invokeBizService("mmc", "mds",
                            "IMdsDPSSiteService", "getStatus", new Object[]{lognumber});
                    // "C", "D" or "E" ends the wait. "C" is success and "D" or "E" fails below. An
                    // empty status ends the loop and then fails too, since both contains checks
                    // are true for "".
                    if ("CDE".contains(status)) {
                        flag = false;
                    }
                    if ("D".equals(BusinessDataServiceHelper.loadSingle(obj.getPkValue(), "mrp_plandispatch", "id,runstatus").getString("runstatus"))) {
                        obj.set("runstatus", "D");
                        obj.set("dpsrunstatus", "D");
                        SaveServiceHelper.update(obj);
                        this.stop();
                    }

                }
                if ("DE".contains(status)) {
                    obj.set("runstatus", "B");
                    obj.set("dpsrunstatus", "B");
                    obj.set("dsplog", lognumber);
                    obj.set(H_MRPEXP, String.format(ResManager.loadKDString("DPS Site运算失败,日志:%s", "BaseCalcRunningTask_16", "mmc-mrp-formplugin"), lognumber));
                    SaveServiceHelper.update(obj);
                    return;
                }
                obj.set("dpsrunstatus", "C");
                obj.set("dsplog", lognumber);
            } else {
                obj.set("dpsrunstatus", "");
                obj.set("dsplog", "");
            }
        } catch (Exception e) {
            obj.set("dpsrunstatus", "B");
            throw e;
        }


        try {
            String reqplanid = obj.getString("reqplanid");
            // reqplanid is a comma-separated list of demand plan ids. Unlike forecast plans, all
            // of them are started first and then polled together.
            if (StringUtils.isNotBlank(reqplanid)) {
                obj.set("reqplanrunstatus", "A");
                SaveServiceHelper.update(obj);
                String[] reqArr = reqplanid.split(",");
                List<String> li = new ArrayList<>(reqArr.length);
                for (int i = 0; i < reqArr.length; i++) {
                    String reqplanLogID = (String) DispatchServiceHelper.invokeBizService("mmc", "mds",
                            "IMdsCalculatingPlanService", "runCalculating", new Object[]{reqArr[i]});
                    li.add(reqplanLogID);
                    log.warn(String.format("计划调度[%s]后台执行,需求计划[%s]", obj.getString("number"), reqplanLogID));
                }
                if (li.size() == 0) {
                    obj.set("runstatus", "B");
                    obj.set("reqplanrunstatus", "B");
                    obj.set(H_MRPEXP, ResManager.loadKDString("获取需求计划计算日志失败。", "BaseCalcRunningTask_17", "mmc-mrp-formplugin"));
                    SaveServiceHelper.update(obj);
                    return;
                }
                // One stop check between starting the demand plans and polling them.
                if ("D".equals(
                        BusinessDataServiceHelper.loadSingle(obj.getPkValue(), "mrp_plandispatch", "id,runstatus").getString("runstatus"))) {
                    obj.set("runstatus", "D");
                    SaveServiceHelper.update(obj);
                    this.stop();
                }


                obj.set("forecastrunstatus", "C");
                // The joined log ids are saved so that checkIsRunData can query each demand plan's
                // status on a later trigger.
                obj.set("reqplanlog", String.join(",", li));
                obj.set(H_REQPLANRUNSTATUS, "A");

                SaveServiceHelper.update(obj);


                boolean flag = true;
                String reqPlanLogId = "";
                String status = "";
                while (flag) {
                    synchronized (worker_lock1) {
                        worker_lock1.wait(5000);
                    }
                    // The flag is cleared at the top of each round and set again by any log still
                    // unfinished, so the loop ends in the first round where every log is in a
                    // final state.
                    flag = false;
                    int n = li.size();
                    for (int i = 0; i < n; i++) {
                        status = (String) DispatchServiceHelper.invokeBizService("mmc", "mds",
                                "IMdsCalculatingPlanService", "getCalculatingStatus", new Object[]{li.get(i)});
                        // The poll goes on while any log has not reached "C", "D" or "E".
                        // reqPlanLogId names a log that failed ("D", "E", or "" for an unknown
                        // log), and stays empty when every log is done.
                        if (!"CDE".contains(status)) {
                            flag = true;
                        } else if ("DE".contains(status)) {
                            reqPlanLogId = li.get(i);
                        }
                    }
                    if ("D".equals(
                            BusinessDataServiceHelper.loadSingle(obj.getPkValue(), "mrp_plandispatch", "id,runstatus").getString("runstatus"))) {
                        obj.set("runstatus", "D");
                        obj.set(H_REQPLANRUNSTATUS, "D");
                        SaveServiceHelper.update(obj);
                        this.stop();
                    }
                }
                // reqPlanLogId is never reset, so a failure seen in any round fails the stage.
                // With logs [L1, L2] where L1 is "E" and L2 is "D", the message names L2, the last
                // failing log scanned.
                if (!"".equals(reqPlanLogId)) {
                    obj.set("runstatus", "B");
                    obj.set(H_REQPLANRUNSTATUS, "B");
                    obj.set(H_REQPLANLOG, String.join(",", li));
                    obj.set(H_MRPEXP, String.format(ResManager.loadKDString("需求计划运算失败,日志:%s", "BaseCalcRunningTask_18", "mmc-mrp-formplugin"), reqPlanLogId));
                    SaveServiceHelper.update(obj);
                    return;
                }
                obj.set(H_REQPLANRUNSTATUS, "C");
                obj.set(H_REQPLANLOG, String.join(",", li));
            } else {
                obj.set(H_REQPLANRUNSTATUS, "");
                obj.set(H_REQPLANLOG, "");

            }
        } catch (Exception e) {
            obj.set(H_REQPLANRUNSTATUS, "B");
            throw e;
        }


        try {
            String ecoSchemeNumber = obj.getString(H_ECOSCHEMENUMBER);
            String ecoSchemeId = obj.getString(H_ECOSCHEMEID);
            DynamicObject ecoPlanOrg = obj.getDynamicObject(H_ECOPLANORG);
            // This stage runs only when scheme number, scheme ids and plan org are all set. Each
            // comma-separated id must parse as a long; a bad one throws, marking the stage "B"
            // through the catch block.
            if (StringUtils.isNotBlank(ecoSchemeNumber) && StringUtils.isNotBlank(ecoSchemeId) && ecoPlanOrg != null) {
                obj.set(H_ECORUNSTATUS, "A");
                SaveServiceHelper.update(obj);
                String[] ecoSchemeIdArray = ecoSchemeId.split(",");
                List<String> li = new ArrayList<>(ecoSchemeIdArray.length);
                for (int i = 0; i < ecoSchemeIdArray.length; i++) {
                    // Each estimate starts with the plan org id and one scheme id, plus two empty
                    // string arguments, and returns the log number that is polled below.
                    String ecoRunLogNumber = (String) DispatchServiceHelper.invokeBizService("mmc", "pdm",
                            "IECNEstimateService", "startEcnEstimate", new Object[]{(Long) ecoPlanOrg.getPkValue(),
                                    Long.parseLong(ecoSchemeIdArray[i]), "", ""});
                    li.add(ecoRunLogNumber);
                    log.warn(String.format("计划调度[%s]后台执行,工程变更评估运算[%s]", obj.getString("number"), ecoRunLogNumber));
                }
                if (li.size() == 0) {
                    obj.set("runstatus", "B");
                    obj.set(H_ECORUNSTATUS, "B");
                    obj.set(H_MRPEXP, ResManager.loadKDString("获取工程变更评估运算日志失败。", "BaseCalcRunningTask_22", "mmc-mrp-formplugin"));
                    SaveServiceHelper.update(obj);
                    return;
                }
                if ("D".equals(
                        BusinessDataServiceHelper.loadSingle(obj.getPkValue(), "mrp_plandispatch", "id,runstatus").getString("runstatus"))) {
                    obj.set("runstatus", "D");
                    SaveServiceHelper.update(obj);
                    this.stop();
                }
                // Saved so that checkIsRunData can look up these log numbers on a later trigger.
                obj.set("ecorunlogid", String.join(",", li));
                obj.set(H_ECORUNSTATUS, "A");
                SaveServiceHelper.update(obj);
                boolean flag = true;
                String ecoRunLogNumber = "";
                String status = "";
                while (flag) {
                    synchronized (worker_lock1) {
                        worker_lock1.wait(5000);
                    }
                    flag = false;
                    int n = li.size();
                    for (int i = 0; i < n; i++) {
                        status = (String) DispatchServiceHelper.invokeBizService("mmc", "pdm",
                                "IECNEstimateService", "getEcnEstimateLogStatus", new Object[]{li.get(i)});
                        // This service uses different codes: the poll goes on while any log has
                        // not reached "A", "B" or "C". "B" and "C" are failures, so only "A" is
                        // success; ecoRunLogNumber names a failed log (or one with an unknown "").
                        if (!"ABC".contains(status)) {
                            flag = true;
                        } else if ("BC".contains(status)) {
                            ecoRunLogNumber = li.get(i);
                        }
                    }
                    if ("D".equals(
                            BusinessDataServiceHelper.loadSingle(obj.getPkValue(), "mrp_plandispatch", "id,runstatus").getString("runstatus"))) {
                        obj.set("runstatus", "D");
                        obj.set(H_ECORUNSTATUS, "D");
                        SaveServiceHelper.update(obj);
                        this.stop();
                    }
                }
                // As with demand plans, ecoRunLogNumber keeps the last failing log seen in any
                // round, and any non-empty value fails the stage.
                if (!"".equals(ecoRunLogNumber)) {
                    obj.set("runstatus", "B");
                    obj.set(H_ECORUNSTATUS, "B");
                    obj.set(H_ECORUNLOGID, String.join(",", li));
                    obj.set(H_MRPEXP, String.format(ResManager.loadKDString("工程变更评估运算失败,日志:%s", "BaseCalcRunningTask_23", "mmc-mrp-formplugin"), ecoRunLogNumber));
                    SaveServiceHelper.update(obj);
                    return;
                }
                obj.set(H_ECORUNSTATUS, "C");
                obj.set(H_ECORUNLOGID, String.join(",", li));
            } else {
                obj.set(H_ECORUNLOGID, "");
                obj.set(H_ECORUNSTATUS, "");
            }
        } catch (Exception e) {
            obj.set(H_ECORUNSTATUS, "B");
            throw e;
        }


        try {
            //计划组织
            DynamicObject planorg = obj.getDynamicObject(H_PLANORG);
            //计划方案
            DynamicObject plangram = obj.getDynamicObject(H_PLANGRAM);
            // The full plan program is loaded because its plan type, number, name, flags and
            // plantags are copied onto the new log.
            plangram = BusinessDataServiceHelper.loadSingle(plangram.getPkValue(), "mrp_planprogram");
            //是否包含最低层码
            Object isllc = obj.get(H_ISLLC);
            //计算是否进行BOM一致性检查
            Object isbomcheck = obj.get(H_ISBOMCHECK);
            //是否允许过去的开始日期
            Object isallowdateinpast = obj.get(H_ISALLOWDATEINPAST);
            //运算日志
            DynamicObject caculateLog = ORM.create().newDynamicObject(MRP_CACULATE_LOG);
            // The id is generated up front so that the wait loop can find the log record by id
            // once the MRP run has stored it.
            Long id = ORM.create().genLongId(MRP_CACULATE_LOG);
            caculateLog.set("id", id);
            caculateLog.set("createorg", planorg);
            caculateLog.set("useorg", planorg);
            caculateLog.set("runtype", "A");
            caculateLog.set("plantype", PlanModel.getPlanType(plangram));
            caculateLog.set("plangram", plangram.getLong("id"));
            caculateLog.set("programnumber", plangram.getString("number"));
            caculateLog.set("programname", plangram.getString("name"));
            caculateLog.set("plangramentity", "mrp_planprogram");
            caculateLog.set("clearstatus", "A");
            caculateLog.set("plandate", new Date());
            caculateLog.set("creator", RequestContext.get().getCurrUserId());
            caculateLog.set("operatmode", ResManager.loadKDString("全局计划", "BaseCalcRunningTask_19", "mmc-mrp-formplugin"));
            caculateLog.set("operatmodekey", "mrp_globalplan");
            // The log starts with calculatestatus "D". The loop below treats "A", "B" and "C" as
            // final, and checkIsRunData treats "D" as running.
            caculateLog.set("calculatestatus", "D");
            caculateLog.set("startdate", new Date());
            caculateLog.set("ctrlstrategy", "7");
            caculateLog.set("isllc", isllc);
            caculateLog.set("isbomcheck", isbomcheck);
            caculateLog.set("isallowdateinpast", isallowdateinpast);
            caculateLog.set("dataversion", dataVersionId);
            caculateLog.set("status", "C");
            caculateLog.set("enable", "1");
            caculateLog.set("iscommon", plangram.get(ISCOMMON));
            caculateLog.set("iscustomize", plangram.get(ISCUSTOMIZE));
            caculateLog.set("isselection", plangram.get(ISSELECTION));
            caculateLog.set("isnotsetup", plangram.get(ISNOTSETUP));
            //预先生成单号，校验是否存在MRP编码规则
            String number = CodeRuleServiceHelper.getNumber(MRP_CACULATE_LOG, caculateLog, obj.getDynamicObject(H_PLANORG).getPkValue().toString());
            String errorMsg = null;
            // Both checks may fail; the coding rule message is assigned second, so it replaces the
            // message about another run on the same plan program.
            if (GlobalPlanHelper.isExistMRPRunning(plangram.getLong("id"))) {
                errorMsg = ResManager.loadKDString("该计划方案存在正在运行的计划，请等待运算结束或终止运算后再进行计算。", "BaseCalcRunningTask_13", "mmc-mrp-formplugin");
            }
            if (StringUtils.isBlank(number))
                errorMsg = ResManager.loadKDString("MRP运算日志编码规则不存在。", "BaseCalcRunningTask_20", "mmc-mrp-formplugin");
            // On a refusal the record shows the run and MRP stage as failed, with an empty MRP
            // log, and the MRP run is never started.
            if (StringUtils.isNotBlank(errorMsg)) {
                obj.set(H_RUNSTATUS, "B");
                obj.set(H_MRPLOG, "");
                obj.set(H_MRPRUNSTATUS, "B");
                obj.set(H_MRPEXP, errorMsg);
                SaveServiceHelper.update(obj);
                return;
            }
            caculateLog.set("number", number);
            // 方案标签
            DynamicObjectCollection plantags = plangram.getDynamicObjectCollection("plantags");
            DynamicObjectCollection calctags = caculateLog.getDynamicObjectCollection("plantags");
            calctags.clear();
            for (DynamicObject tag : plantags) {
                DynamicObject cal = calctags.addNew();
                cal.set("fbasedataid", tag.get("fbasedataid"));
            }
            // Starts the global MRP run with the unsaved log object and the business plan id;
            // progress is then read back from the log record with the pre-generated id.
            DispatchServiceHelper.invokeBizService("mmc", "mrp", "IMRPRunnerApi", "mrpStarterByBizPlan", new Object[]{caculateLog, bizPlanId});
            log.warn(String.format("计划调度[%s]后台执行,全局计划[%s]", obj.getString("number"), number));
            //运算状态
            obj.set(H_MRPLOG, number);
            obj.set(H_MRPRUNSTATUS, "A");
            SaveServiceHelper.update(obj);
            boolean flag = true;
            DynamicObject logObj = null;
            while (flag) {
                synchronized (worker_lock1) {
                    worker_lock1.wait(5000);
                }
                // Until the run has stored the log record the loop keeps waiting. Then "A" ends it
                // as success, "B" or "C" as failure; an empty status also ends it and then fails.
                if (QueryServiceHelper.exists(MRP_CACULATE_LOG, id)) {
                    logObj = BusinessDataServiceHelper.loadSingle(id, MRP_CACULATE_LOG);
                    if ("ABC".contains(logObj.getString("calculatestatus"))) {
                        flag = false;
                    }
                }
                if ("D".equals(
                        BusinessDataServiceHelper.loadSingle(obj.getPkValue(), "mrp_plandispatch", "id,runstatus").getString("runstatus"))) {
                    obj.set("runstatus", "D");
                    obj.set(H_MRPRUNSTATUS, "D");
                    SaveServiceHelper.update(obj);
                    // On a user stop the MRP mutexes kept for the plan org are cleared as well,
                    // before stop() is called.
                    AbstractMRPRunner.clearMutexByPlanId(obj.getDynamicObject(H_PLANORG).getPkValue().toString());
                    this.stop();
                }
            }
            if (logObj != null && "BC".contains(logObj.getString("calculatestatus"))) {
                obj.set("runstatus", "B");
                obj.set(H_MRPRUNSTATUS, "B");
                SaveServiceHelper.update(obj);
                return;
            }
        } catch (Exception e) {
            obj.set(H_MRPRUNSTATUS, "B");
            throw e;
        }

        // Reached only when every configured stage succeeded, so the whole dispatch is marked
        // done.
        obj.set("runstatus", "C");
        obj.set(H_MRPRUNSTATUS, "C");
        SaveServiceHelper.update(obj);
    }

    /**
     * Resets every stage status and log field to empty (numeric log id to 0) and sets runstatus
     * "A". The save at the end makes the new run visible before any stage starts.
     */
    public void initRunMsg(DynamicObject obj) {
        obj.set("dataversionlog", "");
        obj.set("dataversionstatus", "");
        obj.set("forecastplanstatus", "");
        obj.set("forecastplanlog", "");
        obj.set("forecastplanlogno", "");
        obj.set(H_FORECASTLOGNUMBER, "");
        obj.set(H_RUNSTATUS, "A");
        obj.set(H_FORECASTLOG, 0L);

        obj.set("dsplog", "");
        obj.set("dpsrunstatus", "");

        obj.set(H_FORECASTRUNSTATUS, "");
        obj.set(H_REQPLANLOG, "");
        obj.set(H_REQPLANRUNSTATUS, "");
        obj.set(H_MRPLOG, "");
        obj.set(H_MRPRUNSTATUS, "");
        obj.set(H_MRPEXP, "");

        obj.set(H_ECORUNSTATUS, "");
        obj.set(H_ECORUNLOGID, "");

        SaveServiceHelper.update(obj);
    }

    /**
     * Returns true when any sub-run recorded on the dispatch still reports as running. Sub-runs
     * are only checked when jobid is set and a task of that job has status "BEGIN". Otherwise,
     * with a non-empty jobid, it disables the job's schedule and marks the job's tasks completed
     * before returning false.
     */
    public boolean checkIsRunData(DynamicObject obj) {
        //设置任务不再执行
        String jobId = obj.getString("jobid");
        // An empty jobid skips every check and side effect and returns false.
        if (!jobId.isEmpty()) {
            QFilter qf1 = new QFilter("job.id", "=", jobId);
            QFilter qf2 = new QFilter("status", "=", "BEGIN");
            // Sub-run states are consulted only while the scheduler still has a task of this job
            // in "BEGIN"; without one the job is shut down below.
            if (QueryServiceHelper.exists("sch_task", new QFilter[]{qf1, qf2})) {
                //数据同步
                if (obj.getBoolean("isrunning")) {
                    // When "isrunning" is set, the version's sync status is read; status "A" in
                    // its desc means a sync is still running.
                    Map<String, Object> ret = (Map<String, Object>) DispatchServiceHelper.invokeBizService("mpscmm", "msplan", "IMMCDataSyncService", "queryDataSyncActionStatus", new Object[]{obj.getDynamicObject("dataversion").getLong("id")});
                    if (ret.get("desc") != null) {
                        Map<String, Object> desc = (Map<String, Object>) ret.get("desc");
                        if ("A".equals(desc.get("status"))) {
                            return true;
                        }
                    }
                }

                //预测计划
                if (!"".equals(obj.getString("forecastplanlogno"))) {
                    String[] arr = obj.getString("forecastplanlogno").split(",");
                    for (int i = 0; i < arr.length; i++) {
                        String status = (String) DispatchServiceHelper.invokeBizService("mmc", "mds",
                                "IMdsForecastCalService", "getCalculatingStatus", new Object[]{arr[i]});
                        // Forecast status "B" is still calculating, as in the forecast poll.
                        if ("B".equals(status)) {
                            return true;
                        }
                    }
                }
                if (!"".equals(obj.getString("dsplog"))) {
                    //DPS Site
                    String lstatus = (String) DispatchServiceHelper.invokeBizService("mmc",
                            "mds", "IMdsDPSSiteService", "getStatus", new Object[]{obj.getString("dsplog")});
                    // DPS Site "B" is treated as still running; the DPS wait loop in innerExecute
                    // does not treat "B" as final either.
                    if ("B".equals(lstatus)) {
                        return true;
                    }
                }
                if (!"".equals(obj.getString("forecastlogid"))) {
                    //预测冲减
                    Long lstatus = (Long) DispatchServiceHelper.invokeBizService("mmc",
                            "mds", "IMdsFNSetoffService", "getStatus", new Object[]{obj.getLong("forecastlogid")});
                    // 2 or more is the same running threshold the setoff wait loop uses.
                    if (lstatus.compareTo(2L) >= 0) {
                        return true;
                    }
                }
                if (!"".equals(obj.getString("reqplanlog"))) {
                    //需求计划
                    boolean flag = false;
                    String[] arr = obj.getString("reqplanlog").split(",");
                    for (int i = 0; i < arr.length; i++) {
                        String status = (String) DispatchServiceHelper.invokeBizService("mmc", "mds",
                                "IMdsCalculatingPlanService", "getCalculatingStatus", new Object[]{arr[i]});
                        // Here an empty demand plan status counts as an active run.
                        if ("".equals(status)) {
                            flag = true;
                        }
                    }
                    if (flag) {
                        return true;
                    }
                }

                // Engineering change log numbers are looked up in the MRP calculation log entity,
                // and status "D" there counts as running.
                if (!"".equals(obj.getString("ecorunlogid"))) {
                    //工程变更评估运算
                    boolean flag = false;
                    String[] arr = obj.getString("ecorunlogid").split(",");
                    for (int i = 0; i < arr.length; i++) {
                        QFilter filter1 = new QFilter("number", "=", arr[i]);
                        QFilter filter2 = new QFilter("calculatestatus", "=", "D");
                        if (QueryServiceHelper.exists(MRP_CACULATE_LOG, new QFilter[]{filter1, filter2})) {
                            flag = true;
                        }
                    }
                    if (flag) {
                        return true;
                    }
                }

                // "D" is the calculatestatus the global MRP log is created with, so a log still in
                // "D" means that run has not finished.
                if (!"".equals(obj.getString(H_MRPLOG))) {
                    //全局计划
                    QFilter filter1 = new QFilter("number", "=", obj.getString(H_MRPLOG));
                    QFilter filter2 = new QFilter("calculatestatus", "=", "D");
                    if (QueryServiceHelper.exists(MRP_CACULATE_LOG, new QFilter[]{filter1, filter2})) {
                        return true;
                    }
                }
            }

            //禁用调度
            ScheduleManager scheduleManager = ServiceFactory.getService(ScheduleManager.class);
            // Reached when the job has no "BEGIN" task or none of its sub-runs is active: the
            // job's schedule is disabled.
            scheduleManager.disableSchedule(jobId);

            //更新Task状态
            DB.execute(DBRoute.of("sys"), "update T_SCH_TASK set fstatus = 'COMPLETED' where fjobid = ?", new Object[]{jobId});
        }
        // False both when the scheme has no job and after the job was shut down, which lets
        // checkRunable return the record.
        return false;
    }


}
