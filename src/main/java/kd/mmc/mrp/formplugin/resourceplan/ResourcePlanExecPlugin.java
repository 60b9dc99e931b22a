/*
 * Drives the immediate-calculation form for resource planning. On a new form it preselects a
 * scheduling organization from the user's permitted organizations and the plan-view organizations;
 * changing that organization clears the chosen scheme. The exec operation checks the scheme and
 * organization and refuses to start while the scheme holds a running-calculation lock. It then
 * builds a calculation log numbered by the code rule, saves it, runs MRPRunner4Res on it and
 * replaces this form with the log bill.
 */
package kd.mmc.mrp.formplugin.resourceplan;

import java.io.IOException;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.mutex.MutexFactory;
import kd.bos.orm.ORM;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.mmc.mrp.business.helper.PlanViewOrgHelper;
import kd.mmc.mrp.controlnode.framework.runner.MRPRunner4Res;
import kd.mmc.mrp.integrate.RESEnv;
import kd.mmc.mrp.res.RESErrorMessageUtil;

public class ResourcePlanExecPlugin extends AbstractFormPlugin {

    private static final String SCHEDULING_ORG = "scheduling_org";
    private static final Log log = LogFactory.getLog(ResourcePlanExecPlugin.class);

    private static final String MRP_GLOBALPLAN = "mrp_globalplan";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The click listener is registered on btncalc, but click only defers to the superclass;
        // the calculation starts from the exec operation.
        Button calcButton = this.getControl("btncalc");
        calcButton.addClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        long userId = RequestContext.get().getCurrUserId();
        // Collects the orgs on which the current user holds the given permission item for
        // mrp_globalplan in the mrp app; the list can be empty while all-org permission is still
        // granted.
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userId, BizAppServiceHelp.getAppIdByAppNumber("mrp"), MRP_GLOBALPLAN, "47150e89000000ac");
        List<Long> orgIds= result.getHasPermOrgs();
        // 获取设定组织
        Set<Long> planViewOrgIds = PlanViewOrgHelper.getOrgIdsByPlanView();
        // 当前组织
        long orgid = RequestContext.get().getOrgId();
        // With all-org permission and an empty list, only the current org is set, and only if it
        // is in the plan-view set; otherwise the field stays empty.
        if (!orgIds.isEmpty()) {
            setOrgByPermission(orgid, orgIds, planViewOrgIds);
        }
        else if (result.hasAllOrgPerm()) {
            if (planViewOrgIds.contains(orgid)) {
                this.getModel().setValue(SCHEDULING_ORG, RequestContext.get().getOrgId());
            }
        }
    }

    /**
     * Called only with a non-empty orgIds, since get(0) needs it. E.g. current org 100, permitted
     * [200, 100]: plan-view {100} gives 100; plan-view {300} gives 200, the first permitted org.
     */
    public void setOrgByPermission(long orgid, List<Long> orgIds, Set<Long> planViewOrgIds) {
        if (orgIds.contains(orgid) && planViewOrgIds.contains(orgid)) {
            this.getModel().setValue(SCHEDULING_ORG, RequestContext.get().getOrgId());
        }
        else {
            this.getModel().setValue(SCHEDULING_ORG, orgIds.get(0));
        }

    }

    @Override
    public void click(EventObject e) {
        super.click(e);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Any change to the scheduling org empties scheduling_scheme, so a scheme must be chosen
        // after the org.
        if (SCHEDULING_ORG.equals(key)) {
            this.getModel().setValue("scheduling_scheme", null);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate op = (FormOperate)e.getSource();
        String key = op.getOperateKey();
        // 立即计算
        if ("exec".equals(key)) {
            // The loading mask is hidden in finally, so it comes down whether the checks cancel or
            // the calculation throws.
            this.getView().showLoading(
                new LocaleString(ResManager.loadKDString("计算准备中，请稍等。", "ResourcePlanExecPlugin_0", "mmc-mrp-formplugin", new Object[0])));
            try {
                beforeCalculate(e);
            }
            finally {
                this.getView().hideLoading();
            }
        }
    }

    /**
     * 计算之前的检查
     */
    private void beforeCalculate(BeforeDoOperationEventArgs e) {
        // Without a scheme or an org the operation is cancelled with a message.
        DynamicObject schedulingScheme = (DynamicObject)this.getModel().getValue("scheduling_scheme");
        if (schedulingScheme == null) {
            this.getView().showErrorNotification(
                ResManager.loadKDString("请先录入方案。", "ResourcePlanExecPlugin_2", "mmc-mrp-formplugin", new Object[0]));
            e.setCancel(true);
            return;
        }
        if (this.getModel().getValue(SCHEDULING_ORG) == null) {
            this.getView().showErrorNotification(
                ResManager.loadKDString("请先录入排程组织。", "ResourcePlanExecPlugin_3", "mmc-mrp-formplugin", new Object[0]));
            e.setCancel(true);
            return;
        }
        // The lock is looked up by the scheme's primary key under the mmc.mrp group, so the check
        // is per scheme.
        String schedulingSchemeId = schedulingScheme.getPkValue().toString();
        Map<String, String> lockMap = null;
        try (DataMutex mutex = MutexFactory.createDataMutex()) {
            lockMap = mutex.getLockInfo(schedulingSchemeId, "mmc.mrp", "ResourcePlanExec");
        }
        catch (IOException ioException) {
            log.info("获取互斥锁异常。");
        }
        // A non-null lock map means lock info exists for this scheme, which is taken as a
        // calculation already running.
        if (lockMap != null) {
            this.getView().showErrorNotification(
                ResManager.loadKDString("该方案存在正在运行的计划，请等待运算结束或终止运算后再进行计算。", "ResourcePlanExecPlugin_1", "mmc-mrp-formplugin", new Object[0]));
            e.setCancel(true);
            return;
        }
        // This first log is built with a null number, so createNewLog does not save it; it serves
        // only as input to the code rule and as an id fallback.
        DynamicObject caculateLog = this.createNewLog(null);
        // The number comes from the mrp_caculate_log code rule, evaluated for the scheduling org's
        // id.
        String number = CodeRuleServiceHelper.getNumber("mrp_caculate_log", caculateLog,
            ((DynamicObject)this.getModel().getValue(SCHEDULING_ORG)).getPkValue().toString());
        if (StringUtils.isBlank(number)) {
            // With no code-rule number, the draft log's generated id becomes the number.
            number = caculateLog.getString("id");
        }
        execSchedulingScheme(number);
    }

    private void execSchedulingScheme(String number) {
        // A second log is created with a fresh generated id and saved because number is non-null;
        // this saved log, not the draft, is what the runner and the log form use.
        DynamicObject caculateLog = this.createNewLog(number);
        // 计算类
        new MRPRunner4Res().run(new RESEnv(caculateLog));
        this.showLogForm((Long)caculateLog.getPkValue());
    }

    /**
     * 立即计算生成计算日志单
     */
    private DynamicObject createNewLog(String number) {
        DynamicObject schedulingScheme = (DynamicObject)this.getModel().getValue("scheduling_scheme");
        DynamicObject caculateLog = ORM.create().newDynamicObject("mrp_caculate_log");
        DynamicObject org = (DynamicObject)this.getModel().getValue(SCHEDULING_ORG);
        Long id = ORM.create().genLongId("mrp_caculate_log");
        caculateLog.set("id", id);
        caculateLog.set("number", number);
        caculateLog.set("createorg", org);
        caculateLog.set("useorg", org);
        caculateLog.set("status", "C");
        caculateLog.set("enable", "1");
        // plantype and operatmodekey both derive from the form id, so the log records which exec
        // form launched it.
        caculateLog.set("plantype", RESErrorMessageUtil.getExecMode(this.getView().getFormShowParameter().getFormId()));
        caculateLog.set("plangram", schedulingScheme.getLong("id"));
        caculateLog.set("programname", schedulingScheme.getString("name"));
        caculateLog.set("programnumber", schedulingScheme.getString("number"));
        caculateLog.set("plangramentity", "mrp_res_scheme");
        caculateLog.set("plandate", this.getModel().getValue("plandate"));
        caculateLog.set("creator", RequestContext.get().getUserId());
        caculateLog.set("operatmode", "RES");
        caculateLog.set("operatmodekey", this.getView().getFormShowParameter().getFormId());
        caculateLog.set("calculatestatus", "D");
        caculateLog.set("startdate", new Date());
        caculateLog.set("ctrlstrategy", "7");// 控制策略
        caculateLog.set("isllc", Boolean.FALSE);// 是否低位码运算
        caculateLog.set("isbomcheck", Boolean.FALSE);// 是否结构校验
        caculateLog.set("isallowdateinpast", Boolean.FALSE);// 是否允许过去时间供给或产生需求时间
        if ("mrp_resourceassess_exec".equalsIgnoreCase(this.getView().getFormShowParameter().getFormId())) {
            caculateLog.set("runtype", "I");
        }
        else {
            caculateLog.set("runtype", "H");
        }
        caculateLog.set("iscommon", Boolean.FALSE);// 是否常规运算
        caculateLog.set("iscustomize", Boolean.FALSE);// 是否选择款号运算
        caculateLog.set("isselection", Boolean.FALSE);
        caculateLog.set("isnotsetup", Boolean.FALSE);
        // Only a log with a number is persisted; its base-data cache entry is cleared right after
        // saving.
        if (number != null) {
            ORM.create().save(caculateLog);
            BaseDataServiceHelper.clearCache(caculateLog);
        }
        return caculateLog;
    }

    /**
     * 显示计算日志单
     */
    private void showLogForm(Long id) {
        // This form is closed first; its show parameter is still read afterwards for the caption
        // of the log tab.
        this.getView().close();
        BillShowParameter formShowParameter = new BillShowParameter();
        formShowParameter.setFormId("mrp_res_log");
        formShowParameter.setStatus(OperationStatus.EDIT);
        formShowParameter.setPkId(id);
        // The log opens in edit status in a new main tab, with its id passed both as pk and as the
        // custom parameter id.
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setCustomParam("id", id);
        formShowParameter.setCaption(this.getView().getFormShowParameter().getFormName());
        this.getView().showForm(formShowParameter);
    }

}
