/*
 * A list plugin for plan dispatch records that checks, starts, releases, unreleases, stops and
 * unlocks the records selected in the list grid. beforeDoOperation checks the selection, and for
 * run now the data lock, and cancels the operation when a check fails; unlock does all its work
 * there. afterDoOperation acts only when the operation succeeded and sends each key to its own
 * path. Run now goes through afterDoRunNow and checkRunCondition. Release opens a modal settings
 * form, and closedCallBack takes its result into save, setCalSettings and runSgl. Stop calls
 * disableSingleJob for each selected row.
 */
package kd.mmc.mrp.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mutex.MutexFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mrp.common.util.CalSetingUtils;

public class PlanDispatchListPlugin extends AbstractListPlugin {
    /**
     * Key of the list grid control; every handler reads the current selection from it.
     */
    private static final String C_BILLLISTAP = "billlistap";
    /**
     * Operation keys compared against the form operation's key; "unlock" and STOP are matched the
     * same way.
     */
    private static final String O_RUNNOW = "runnow";
    private static final String O_RELEASE = "release";
    private static final String O_UNRELEASE = "unrelease";
    private static final String MRP_PLANDISPATCH = "mrp_plandispatch";
    private static final String MRP_CALSETTING = "mrp_calsetting";

    private static final String ISRELEASE = "isrelease";
    private static final String STATUS = "status";

    private static final String ENABLE = "enable";
    private static final String STOP = "stop";
    @Override
    public void registerListener(EventObject e) {

    }

    /**
     * Setting cancel on the args stops the platform from running the operation, so
     * afterDoOperation gets no successful result for it.
     */
    public void showErrorNotification(String tips, BeforeDoOperationEventArgs args) {
        this.getView().showErrorNotification(tips);
        args.setCancel(true);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // The event source is the form operation, and its key chooses which of the checks below
        // apply.
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        BillList billList = this.getView().getControl(C_BILLLISTAP);
        ListSelectedRowCollection selects = billList.getSelectedRows();
        // Collects one message per selected record that unlock skips.
        StringBuilder error = new StringBuilder();
        if (O_RUNNOW.equals(operateKey)) {
            // Run now acts on exactly one record; any other selection (none or several) cancels
            // the operation before it runs.
            if (selects.size() != 1) {
                showErrorNotification(
                        ResManager.loadKDString(
                                "请只选中1条需要运行的数据。",
                                "PlanDispatchListPlugin_22",
                                "mmc-mrp-formplugin",
                                new Object[0]
                        ),
                        args
                );
            } else {
                // Looks up lock info for the record's primary key in the "mmc.mrp" group; a
                // non-null map means a lock is held, so run now is cancelled.
                Map<String, String> lockMap = MutexFactory.createDataMutex().getLockInfo(selects.get(0).getPrimaryKeyValue().toString(), "mmc.mrp", MRP_PLANDISPATCH);
                if (lockMap != null) {
                    showErrorNotification(
                            ResManager.loadKDString(
                                    "该计划调度存在正在运行的计划，请等待运算结束或终止运算后再进行计算。",
                                    "PlanDispatchListPlugin_12",
                                    "mmc-mrp-formplugin",
                                    new Object[0]
                            ),
                            args
                    );
                }
            }
        } else if (O_RELEASE.equals(operateKey)) {
            // Release opens a settings form for a single record, so any other selection (none or
            // several) cancels it.
            if (selects.size() != 1) {
                showErrorNotification(
                        ResManager.loadKDString(
                                "请只选中1条需要运行的数据。",
                                "PlanDispatchListPlugin_22",
                                "mmc-mrp-formplugin",
                                new Object[0]
                        ),
                        args
                );
            }
        }  else if("unlock".equals(operateKey)){
            // Each selected record is loaded with only id, number and runstatus; a record with
            // runstatus "A" is reported and keeps its lock, and any other record has its "edit"
            // mutex released.
            for (int i = 0; i < selects.size(); i++) {
                DynamicObject obj = BusinessDataServiceHelper.loadSingle(selects.get(i).getPrimaryKeyValue(), MRP_PLANDISPATCH, "id,number,runstatus");
                if ("A".equals(obj.getString("runstatus"))) {
                    // %1$s takes the record number and %2$s a newline, so each blocked record's
                    // message gets its own line.
                    error.append(String.format(
                            ResManager.loadKDString(
                                    "调度计划“%1$s”状态为运行中，请先终止计划。%2$s",
                                    "PlanDispatchListPlugin_13",
                                    "mmc-mrp-formplugin",
                                    new Object[0]
                            ),
                            obj.getString("number"),
                            "\n"
                            ));
                } else {
                    MutexFactory.createDataMutex().release(selects.get(i).getPrimaryKeyValue().toString(), MRP_PLANDISPATCH, "edit");
                }
            }
            // If even one record was blocked, only the collected errors are shown, although the
            // other records in the selection were already released.
            if(error.length() != 0){
                this.getView().showMessage(error.toString());
            }
            else{
                this.getView().showSuccessNotification(
                        ResManager.loadKDString(
                                "释放成功",
                                "PlanDispatchListPlugin_14",
                                "mmc-mrp-formplugin",
                                new Object[0]
                        )
                );
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        String key = e.getOperateKey();
        OperationResult result = e.getOperationResult();
        // A null operation result counts as failure, and every branch below needs success.
        boolean isSuccess = result != null && result.isSuccess();
        BillList billList = this.getView().getControl(C_BILLLISTAP);
        ListSelectedRowCollection selects = billList.getSelectedRows();
        StringBuilder error = new StringBuilder();
        if (isSuccess && O_RUNNOW.equals(key)) {
            afterDoRunNow(e, selects);
        } else if (O_RELEASE.equals(key) && isSuccess) {
            // Uses the first selected row; beforeDoOperation has already cancelled release unless
            // exactly one row is selected.
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(selects.get(0).getPrimaryKeyValue(), MRP_PLANDISPATCH);
            // The settings form gets the record's id and status as parameters, set when the show
            // parameter is created.
            Map<String, Object> para = new HashMap<>();
            para.put("formId", MRP_CALSETTING);
            para.put("id", obj.getPkValue());
            para.put("bstatus", obj.getString("status"));
            FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);//在创建FormShowParameter实例时就设置参数
            // The action id "release" sends the modal form's return data to closedCallBack.
            showParameter.setCloseCallBack(new CloseCallBack(this, O_RELEASE));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);//设置打开方式
            this.getView().showForm(showParameter);
        } else if (isSuccess && O_UNRELEASE.equals(key)) {
            // Records with isrelease true get the flag cleared, the release undone and log and
            // status cleared, and are then updated; records never released add an error line,
            // joined by CRLF.
            for (int i = 0; i < selects.size(); i++) {
                ListSelectedRow row = selects.get(i);
                DynamicObject obj = BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(), MRP_PLANDISPATCH);
                String billno = obj.getString("number");
                if (obj.getBoolean(ISRELEASE)) {
                    obj.set("isrelease", Boolean.FALSE);
                    CalSetingUtils.unrelease(obj);
                    CalSetingUtils.clearLogAndStatus(obj, true);
                    SaveServiceHelper.update(obj);
                } else {
                    if (error.length() > 0) {
                        error.append("\r\n");
                    }
                    error.append(String.format(
                            ResManager.loadKDString(
                                    "%s: 未发布数据不允许取消发布。",
                                    "PlanDispatchListPlugin_15",
                                    "mmc-mrp-formplugin",
                                    new Object[0]
                            ),
                            billno
                    ));
                }
            }
            // The list is refreshed before the result message, so rows that changed show their new
            // state even when other rows failed.
            this.getView().invokeOperation("refresh");
            if (error.length() > 0) {
                this.getView().showMessage(
                        ResManager.loadKDString(
                                "取消发布失败。",
                                "PlanDispatchListPlugin_16",
                                "mmc-mrp-formplugin",
                                new Object[0]
                        ),
                        error.toString(),
                        MessageTypes.Default
                );
            } else {
                this.getView().showSuccessNotification(
                        ResManager.loadKDString(
                                "取消发布成功。",
                                "PlanDispatchListPlugin_17",
                                "mmc-mrp-formplugin",
                                new Object[0]
                        )
                );
            }
        } else if (isSuccess && STOP.equals(key)) {
            // Each selected record is stopped on its own; disableSingleJob appends its reason to
            // error when it refuses, and its boolean result is not used here.
            for (int i = 0; i < selects.size(); i++) {
                ListSelectedRow row = selects.get(i);
                DynamicObject obj = BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(), MRP_PLANDISPATCH);
                disableSingleJob(obj, error);
            }
            this.getView().invokeOperation("refresh");
            if (error.length() > 0) {
                this.getView().showMessage(
                        ResManager.loadKDString(
                                "终止存在失败",
                                "PlanDispatchListPlugin_18",
                                "mmc-mrp-formplugin",
                                new Object[0]
                        ),
                        error.toString(),
                        MessageTypes.Default
                );
            } else {
                this.getView().showSuccessNotification(
                        ResManager.loadKDString(
                                "终止成功。",
                                "PlanDispatchListPlugin_23",
                                "mmc-mrp-formplugin",
                                new Object[0]
                        )
                );
            }
        }
    }

    //立即运行后续操作
    public void afterDoRunNow(AfterDoOperationEventArgs e, ListSelectedRowCollection selects) {
        // When the record has a job id and that job has a task in status BEGIN, checkRunCondition
        // must pass or nothing runs. The job's schedule is then disabled and its BEGIN tasks
        // marked COMPLETED before the immediate run. An empty job id goes straight to the run.
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(selects.get(0).getPrimaryKeyValue(), MRP_PLANDISPATCH);
        String jobId = obj.getString("jobid");
        if (!jobId.isEmpty()) {
            QFilter qf1 = new QFilter("job.id", "=", jobId);
            QFilter qf2 = new QFilter("status", "=", "BEGIN");
            // For example, a job with one BEGIN task in sch_task is checked first, while a job
            // whose tasks are all finished skips the check.
            if (QueryServiceHelper.exists("sch_task", new QFilter[]{qf1, qf2})) {
                if (!checkRunCondition(obj)) {
                    return;
                }
            }

            ScheduleManager scheduleManager =ServiceFactory.getService(ScheduleManager.class);
            scheduleManager.disableSchedule(jobId);

            // Writes to the "sys" route directly so that task rows left in BEGIN for this job no
            // longer count as running; disableSingleJob runs the same statement.
            DB.execute(DBRoute.of("sys"), "update T_SCH_TASK set fstatus = 'COMPLETED' where fjobid = ? and fstatus = 'BEGIN'", new Object[]{jobId});
        }

        runImediatly(obj);
        this.getView().invokeOperation("refresh");
    }

    //重复立即运行判断
    public boolean checkRunCondition(DynamicObject obj) {
        // Runs a fixed chain of checks on the record, in this order: data version sync (only when
        // isrunning is set), forecast plan logs, forecast setoff, DPS site, requirement plan logs
        // and the MRP log. The first check that finds work in progress shows a tip and returns
        // false; true means none did.
        if (obj.getBoolean("isrunning")) {
            DynamicObject version = obj.getDynamicObject("dataversion");
            // With no data version, id 0 is sent to the sync status service.
            Long versionId = version == null ? 0 : version.getLong("id");
            // Asks the msplan service for the sync state of the data version; a "desc" map whose
            // status is "A" counts as still syncing.
            Map<String, Object> ret = (Map) DispatchServiceHelper.invokeBizService(
                    "mpscmm",
                    "msplan",
                    "IMMCDataSyncService",
                    "queryDataSyncActionStatus",
                    new Object[]{versionId}
            );
            if (ret.get("desc") != null) {
                Map<String, Object> desc = (Map) ret.get("desc");
                if ("A".equals(desc.get(STATUS))) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString(
                                    "数据版本正在同步中。",
                                    "PlanDispatchListPlugin_19",
                                    "mmc-mrp-formplugin",
                                    new Object[0]
                            )
                    );
                    return false;
                }
            }
        }

        // Holds comma-separated log numbers; status "B" for any one of them counts as still
        // calculating.
        if (!"".equals(obj.getString("forecastplanlogno"))) {
            // Every log number is queried even after one returns "B", because the flag is set and
            // the loop goes on.
            boolean flag = false;
            String[] arr = obj.getString("forecastplanlogno").split(",");
            for (int i = 0; i < arr.length; i++) {
                String status = (String) DispatchServiceHelper.invokeBizService(
                        "mmc",
                        "mds",
                        "IMdsForecastCalService",
                        "getCalculatingStatus",
                        new Object[]{arr[i]}
                );
                if ("B".equals(status)) {
                    flag = true;
                }
            }
            if (flag) {
                this.getView().showTipNotification(
                        ResManager.loadKDString(
                                "预测计划运算正在执行中。",
                                "PlanDispatchListPlugin_24",
                                "mmc-mrp-formplugin",
                                new Object[0]
                        )
                );
                return false;
            }
        }

        if (!"".equals(obj.getString("forecastlogid"))) {
            // The setoff service returns a numeric status; any value of 2 or more blocks the run,
            // so 1 passes and 2 or 3 block it.
            Long lstatus = (Long) DispatchServiceHelper.invokeBizService(
                    "mmc",
                    "mds",
                    "IMdsFNSetoffService",
                    "getStatus",
                    new Object[]{obj.getLong("forecastlogid")}
            );
            if (lstatus.compareTo(Long.valueOf(2)) >= 0) {
                this.getView().showTipNotification(
                        ResManager.loadKDString(
                                "预测冲减正在执行中。",
                                "PlanDispatchListPlugin_25",
                                "mmc-mrp-formplugin",
                                new Object[0]
                        )
                );
                return false;
            }
        }

        // A single DPS site log id; status "B" from the service blocks the run.
        if (!"".equals(obj.getString("dsplog"))) {
            String lstatus = (String) DispatchServiceHelper.invokeBizService(
                    "mmc",
                    "mds",
                    "IMdsDPSSiteService",
                    "getStatus",
                    new Object[]{obj.getString("dsplog")}
            );
            if ("B".equals(lstatus)) {
                this.getView().showTipNotification(
                        ResManager.loadKDString(
                                "DPS Site正在执行中。",
                                "PlanDispatchListPlugin_26",
                                "mmc-mrp-formplugin",
                                new Object[0]
                        )
                );
                return false;
            }
        }

        // One empty status among the comma-separated requirement plan logs blocks the run.
        if (!"".equals(obj.getString("reqplanlog"))) {
            boolean flag = false;
            String[] arr = obj.getString("reqplanlog").split(",");
            for (int i = 0; i < arr.length; i++) {
                String status = (String) DispatchServiceHelper.invokeBizService(
                        "mmc",
                        "mds",
                        "IMdsCalculatingPlanService",
                        "getCalculatingStatus",
                        new Object[]{arr[i]}
                );
                if ("".equals(status)) {
                    flag = true;
                }
            }
            if (flag) {
                this.getView().showTipNotification(
                        ResManager.loadKDString(
                                "需求计划运算正在执行中。",
                                "PlanDispatchListPlugin_27",
                                "mmc-mrp-formplugin",
                                new Object[0]
                        )
                );
                return false;
            }
        }

        // Blocks the run if a calculation log with this number exists in status "D".
        if (!"".equals(obj.getString("mrplog"))) {
            QFilter filter1 = new QFilter("number", "=", obj.getString("mrplog"));
            QFilter filter2 = new QFilter("calculatestatus", "=", "D");
            if (QueryServiceHelper.exists("mrp_caculate_log", new QFilter[]{filter1, filter2})) {
                this.getView().showTipNotification(
                        ResManager.loadKDString(
                                "MRP计算正在执行中。",
                                "PlanDispatchListPlugin_28",
                                "mmc-mrp-formplugin",
                                new Object[0]
                        )
                );
                return false;
            }
        }

        return true;
    }

    /**
     * Delegates the immediate run for the record's primary key, passing the view along.
     */
    public void runImediatly(DynamicObject obj) {
        CalSetingUtils.runImediatly(obj.getPkValue(), this.getView());
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent c) {
        // Only the callback from the release settings form is handled. Null or empty return data
        // leaves everything unchanged, and only op 0 saves.
        String actionId = c.getActionId();
        if (O_RELEASE.equals(actionId)) {
            Map<String, Object> csettings = (Map<String, Object>) c.getReturnData();
            if (null == csettings || csettings.isEmpty()) {
                return;
            }
            Integer action = (Integer) csettings.get("op");
            switch (action) {
                case 0:
                    // Records in the page cache that the last settings action was a save.
                    getPageCache().put("op", "save");
                    save(csettings);
                    break;
            }
        }

    }

    private void save(Map<String, Object> csetting) {
        // For each selected record, settings are applied, saved and run one after another; the
        // refresh and the success notice happen inside the loop, once per record.
        DynamicObject[] selectedData = CalSetingUtils.selectedData(this.getView());
        for (DynamicObject o : selectedData) {
            saveAndRun(o, csetting);
            this.getView().invokeOperation("refresh");
            this.getView().showSuccessNotification(
                    ResManager.loadKDString(
                            "发布成功。",
                            "PlanDispatchListPlugin_29",
                            "mmc-mrp-formplugin",
                            new Object[0]
                    )
            );
        }
    }

    /**
     * The settings must be set before the save so they are stored, and the single run starts only
     * after the save.
     */
    public void saveAndRun(DynamicObject o, Map<String, Object> csetting) {
        setCalSettings(o, csetting);
        SaveServiceHelper.save(new DynamicObject[]{o});
        runSgl(o);
    }

    //发布设置
    public void setCalSettings(DynamicObject o, Map<String, Object> csetting) {
        // Copies the scheduling values from the settings map. Then exactly one of daysofweek and
        // daysofmon gets an expression built from the map, and the other is set to an empty
        // string.
        o.set("runningtype", csetting.get("runningtype"));
        o.set("predtime", csetting.get("predtime"));
        o.set("losedate", csetting.get("losedate"));
        o.set("repeattype", csetting.get("repeattype"));
        o.set("repeat", csetting.get("repeat"));
        o.set("plan", csetting.get("plan"));
        if (CalSetingUtils.isWeek(csetting)) {
            o.set("daysofweek", CalSetingUtils.createExp("daysofweek", csetting));
            o.set("daysofmon", "");
        } else {
            o.set("daysofmon", CalSetingUtils.createExp("daysofmon", csetting));
            o.set("daysofweek", "");
        }
    }

    public void runSgl(DynamicObject o) {
        CalSetingUtils.runSgl(o);
    }


    /**
     * Refuses, appending a message to error and returning false, when runstatus is not "A" or
     * there is no job id. Otherwise it marks the job's BEGIN tasks COMPLETED, sets runstatus to
     * "D" and updates the record.
     */
    public boolean disableSingleJob(DynamicObject obj, StringBuilder error) {
        String jobId = obj.getString("jobid");
        String billno = obj.getString("number");
        String status = obj.getString("runstatus");
        if (!"A".equals(status)) {
            if (error.length() > 0) {
                error.append("\r\n");
            }
            String msg = ResManager.loadKDString(
                    "运行状态不为运行中，不允许终止运算。",
                    "PlanDispatchListPlugin_20",
                    "mmc-mrp-formplugin",
                    new Object[0]
            );
            error.append(msg);
            return false;
        }
        if (jobId.isEmpty()) {
            if (error.length() > 0) {
                error.append("\r\n");
            }
            error.append(String.format(
                    ResManager.loadKDString(
                            "%s: 未找到后台调度任务。",
                            "PlanDispatchListPlugin_21",
                            "mmc-mrp-formplugin",
                            new Object[0]
                    ),
                    billno
            ));
            return false;
        }

        DB.execute(DBRoute.of("sys"), "update T_SCH_TASK set fstatus = 'COMPLETED' where fjobid = ? and fstatus = 'BEGIN'", new Object[]{jobId});
        obj.set("runstatus", "D");
        // Each stage status moves from "A" to "D" only if it is "A" now; every other value stays
        // as it is.
        if ("A".equals(obj.getString("dataversionstatus"))) {
            obj.set("dataversionstatus", "D");
        }

        if ("A".equals(obj.getString("forecastplanstatus"))) {
            obj.set("forecastplanstatus", "D");
        }

        if ("A".equals(obj.getString("forecastrunstatus"))) {
            obj.set("forecastrunstatus", "D");
        }

        if ("A".equals(obj.getString("dpsrunstatus"))) {
            obj.set("dpsrunstatus", "D");
        }

        if ("A".equals(obj.getString("reqplanrunstatus"))) {
            obj.set("reqplanrunstatus", "D");
        }

        if ("A".equals(obj.getString("mrprunstatus"))) {
            obj.set("mrprunstatus", "D");
        }

        SaveServiceHelper.update(obj);
        return true;
    }
}
