/*
 * Runs a production-line scheduling calculation from a form where the user picks a scheduling
 * organisation and a scheduling scheme. On the calculate operation, the scheme's data mutex is
 * checked first. Then a calculation log record is built, numbered by the organisation's code rule,
 * and passed in a PLSEnv to MRPRunner4Pls. After the run, this form closes and the log form opens.
 * When the code rule yields no number, the user is asked to confirm. On Yes, the confirm callback
 * checks the mutex again and numbers the log with the primary key of an unsaved draft log kept in
 * the page cache.
 */
package kd.mmc.mrp.formplugin.pls;

import java.io.IOException;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.mutex.MutexFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.mmc.mrp.controlnode.framework.runner.MRPRunner4Pls;
import kd.mmc.mrp.integrate.PLSEnv;

/**
 * 产线排程，包括排程方案选择\排程\查看日志
 *
 */
public class ProdLineShcedulingPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    private static final Log log = LogFactory.getLog(ProdLineShcedulingPlugin.class);
	private static final String MRP_PLS = "mrp_pls";
    private static final String SCHEDULING_ORG = "scheduling_org";
    private static final String SCHEDULING_SCHEME = "scheduling_scheme";
    private static final String START_CAL = "calculate";
    private static final String MRP_CACULATE_lOG = "mrp_caculate_log";
    private static final String MRP_PLS_lOG = "mrp_pls_log";
    private static final String MRP_PLS_SCHEME = "mrp_pls_scheme";
    private static final String MRP_MUTEX_GROUP_ID = "mmc.mrp";
    private static final String CACULATELOG_CACHE = "caculateLog_cache";
    private static final String CONFIRM_EXEC = "confirm_exec";
    private static final String ID = "id";
    private static final String PLANDATE = "plandate";
    
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The user id comes from the request context as a string and is parsed to a long for the
        // permission query.
        long userId = Long.parseLong(RequestContext.get().getUserId());
        // Fetches the organisations the user may use for the mrp_pls form in the "mrp" app, under
        // the permission item given by the literal.
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userId, BizAppServiceHelp.getAppIdByAppNumber("mrp"),
                MRP_PLS, "47150e89000000ac");
        List<Long> orgIds = result.getHasPermOrgs();
        // Default organisation: the current one if it is among the permitted ones, else the first
        // permitted one. If the list is empty but the user has all-org permission, the current one
        // is used. Otherwise the field stays empty.
        if (!orgIds.isEmpty()) {
            long orgid = RequestContext.get().getOrgId();
            if (orgIds.contains(orgid)) {
                getModel().setValue("scheduling_org", RequestContext.get().getOrgId());
            } else{
                getModel().setValue("scheduling_org", orgIds.get(0));
            }
        }else if (result.hasAllOrgPerm()) {
            getModel().setValue("scheduling_org", RequestContext.get().getOrgId());
        } 
    }

    @Override
    public void registerListener(EventObject e){
        super.registerListener(e);
        BasedataEdit schedulingScheme = getView().getControl("scheduling_scheme");
        // Both selectors are registered so that beforeF7Select can filter the scheme list and
        // widen the organisation list.
        schedulingScheme.addBeforeF7SelectListener(this);
        BasedataEdit org = getView().getControl("scheduling_org");
        org.addBeforeF7SelectListener(this);
    }
    
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e){
        Control con = (Control)e.getSource();
        String key = con.getKey();
        if(SCHEDULING_SCHEME.equals(key)){
            Object org = getModel().getValue(SCHEDULING_ORG);
            // The scheme list is filtered by organisation, so the scheme selector cannot open
            // until an organisation is entered.
            if(org == null){      
                getView().showErrorNotification(ResManager.loadKDString("请先录入排程组织。", "ProdLineShcedulingPlugin_0", "mmc-mrp-formplugin", new Object[0]));
                e.setCancel(true);
                return;
            }
            // The primary key of the organisation is cast to Long for the filter.
            Long orgId = (Long) ((DynamicObject)org).getPkValue();
            // Lists only schemes created by the chosen organisation, with status "C" and enable
            // "1".
            QFilter orgFilter = new QFilter("createorg.id", "=", orgId);
            QFilter statusFilter = new QFilter("status", "=", "C");
            QFilter enableFilter = new QFilter("enable", "=", "1");
            ListShowParameter param = (ListShowParameter) e.getFormShowParameter();
            param.getListFilterParameter().getQFilters().add(orgFilter);
            param.getListFilterParameter().getQFilters().add(statusFilter);
            param.getListFilterParameter().getQFilters().add(enableFilter);
        }else if(SCHEDULING_ORG.equals(key)){
          // The custom parameter isIncludeAllSub is set to TRUE on the organisation selector.
          e.getFormShowParameter().setCustomParam("isIncludeAllSub", Boolean.TRUE);
        }
    }
    
    @Override
    public void propertyChanged(PropertyChangedArgs e){
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if(SCHEDULING_ORG.equals(key)){
          // Schemes are tied to their creating organisation, so changing the organisation clears
          // any scheme chosen for the previous one.
          getModel().setValue(SCHEDULING_SCHEME, null);
        }
    }
    
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e){
        super.beforeDoOperation(e);
        FormOperate op = (FormOperate)e.getSource();
        String key = op.getOperateKey();
        if(START_CAL.equals(key)){
            // The loading mask is removed in the finally block, so it goes away even if
            // beforeCalculate throws.
            getView().showLoading(new LocaleString(ResManager.loadKDString("计算准备中，请稍等", "ProdLineShcedulingPlugin_1", "mmc-mrp-formplugin", new Object[0])));
            try {
                beforeCalculate(e);
            } finally {
                getView().hideLoading();
            }
        }
    }

    private void beforeCalculate(BeforeDoOperationEventArgs e){
      // Without a scheme the operation is cancelled with a message.
      DynamicObject schedulingScheme = (DynamicObject) getModel().getValue(SCHEDULING_SCHEME);
      if (schedulingScheme == null) {
          getView().showErrorNotification(ResManager.loadKDString("请先录入排程方案。", "ProdLineShcedulingPlugin_4", "mmc-mrp-formplugin", new Object[0]));
          e.setCancel(true);
          return;
      }
      String schedulingSchemeId = schedulingScheme.getPkValue().toString();
      Map<String, String> lockMap = null;
      // try-with-resources closes the mutex client after the lookup. A non-null lock map means the
      // scheme id is held in the "mmc.mrp" group for mrp_pls_scheme.
      try (DataMutex mutex = MutexFactory.createDataMutex()) {
          lockMap = mutex.getLockInfo(schedulingSchemeId, MRP_MUTEX_GROUP_ID, MRP_PLS_SCHEME);
      } catch (IOException ioException) {
          // On an IOException the lock map stays null, so the calculation goes on as if the scheme
          // were free.
          log.info("获取互斥锁异常");
      }
      if (null != lockMap) {
          getView()
                  .showErrorNotification(ResManager.loadKDString("该排程方案存在正在运行的计划，请等待运算结束或终止运算后再进行计算。", "ProdLineShcedulingPlugin_2", "mmc-mrp-formplugin", new Object[0]));
          e.setCancel(true);
          return;
      }
      // With a null number this draft log is not saved. It serves only as input to the code rule
      // and as the source of a fresh id.
      DynamicObject caculateLog = createNewLog(null);
      // The code rule for mrp_caculate_log is evaluated against the draft log, scoped to the
      // primary key of the scheduling organisation as a string.
      String number = CodeRuleServiceHelper.getNumber(MRP_CACULATE_lOG, caculateLog, ((DynamicObject) getModel().getValue(SCHEDULING_ORG)).getPkValue().toString());
      if(StringUtils.isBlank(number)){
          final ConfirmCallBackListener confirmCallBack = new ConfirmCallBackListener(CONFIRM_EXEC, this);
          String confirmMsg = String.format(ResManager.loadKDString("组织“%s”未找到运算日志编码规则，是否继续进行运算？如选择是，则采用系统内码作为运算日志编码。", "ProdLineShcedulingPlugin_3", "mmc-mrp-formplugin", new Object[0]), ((DynamicObject) getModel().getValue(SCHEDULING_ORG)).getString("name"));
          // The confirm answer arrives in a later callback, so the draft log's id is kept in the
          // page cache. There it becomes the log number if the user agrees.
          getPageCache().put(CACULATELOG_CACHE, caculateLog.getPkValue().toString());
          getView().showConfirm(confirmMsg, MessageBoxOptions.YesNo, confirmCallBack);
      }else {
          // Here the code rule gave a number, so the run starts at once without a confirm step.
          execSchedulingScheme(number);
      }
    }
    
    /**
     * 执行排程方案计算
     */
    private void execSchedulingScheme(String number){
    	// A non-null number makes createNewLog save the log. It gets a newly generated id, not the
    	// draft's.
    	DynamicObject caculateLog = createNewLog(number);
    	new MRPRunner4Pls().run(new PLSEnv(caculateLog));
    	// The pk of the saved log is passed on so the log form opens on that record.
    	showLogForm((Long) caculateLog.getPkValue());
    }
    
    /**
     * 创建新日志对象
     */
    private DynamicObject createNewLog(String number){
        // Callers check that a scheme is set before calling. This method reads it without a null
        // check.
        DynamicObject schedulingScheme = (DynamicObject)getModel().getValue(SCHEDULING_SCHEME);
        DynamicObject caculateLog = ORM.create().newDynamicObject(MRP_CACULATE_lOG);
        DynamicObject org = (DynamicObject)getModel().getValue(SCHEDULING_ORG);
        // Each call generates a new id, so two calls never share one log id.
        Long id = ORM.create().genLongId(MRP_CACULATE_lOG);
        caculateLog.set(ID, id);
        caculateLog.set("number", number);
        caculateLog.set("createorg", org);
        caculateLog.set("useorg", org);
        caculateLog.set("plantype", "MRP/PLS");
        caculateLog.set("plangram", schedulingScheme.getLong(ID));
        caculateLog.set("programname", schedulingScheme.getString("name"));
        caculateLog.set("programnumber", schedulingScheme.getString("number"));
        caculateLog.set("plangramentity", MRP_PLS_SCHEME);
        // The plan date is copied from the form field, whatever its value.
        caculateLog.set("plandate", getModel().getValue(PLANDATE));
        caculateLog.set("creator", RequestContext.get().getUserId());
        // The name and id of the current form are recorded as the operating mode.
        caculateLog.set("operatmode", getView().getFormShowParameter().getFormName());
        caculateLog.set("operatmodekey", getView().getFormShowParameter().getFormId());
        caculateLog.set("calculatestatus", "D");
        caculateLog.set("startdate", new Date());
        caculateLog.set("ctrlstrategy", "7");
        caculateLog.set("isllc", false);
        caculateLog.set("isbomcheck", false);
        caculateLog.set("isallowdateinpast", false);
        caculateLog.set("iscommon", false);
        caculateLog.set("iscustomize", false);
        caculateLog.set("isselection", false);
        caculateLog.set("isnotsetup", false);
        caculateLog.set("runtype", "P");
        // Only a numbered log is saved and its cache cleared. A null number leaves an in-memory
        // object that is never persisted.
        if(number != null){
            ORM.create().save(caculateLog);
            BaseDataServiceHelper.clearCache(caculateLog);
        }
        return caculateLog;
    }
    
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e){
        super.confirmCallBack(e);
        // Both a Yes answer and the CONFIRM_EXEC callback id are required, so other dialogs on
        // this form are ignored here.
        if (MessageBoxResult.Yes.equals(e.getResult()) && CONFIRM_EXEC.equals(e.getCallBackId())) {
            DynamicObject schedulingScheme = (DynamicObject)getModel().getValue(SCHEDULING_SCHEME);
            Map<String, String> lockMap = null;
            try (DataMutex mutex = MutexFactory.createDataMutex()) {
                // The lock is checked again because another run may have started while the dialog
                // was open.
                lockMap = mutex.getLockInfo(schedulingScheme.getPkValue().toString(), MRP_MUTEX_GROUP_ID, MRP_PLS_SCHEME);
            } catch (IOException ioException) {
                log.info("获取互斥锁异常");
            }
            if (null != lockMap) {
                getView()
                        .showErrorNotification(ResManager.loadKDString("该排程方案存在正在运行的计划，请等待运算结束或终止运算后再进行计算。", "ProdLineShcedulingPlugin_2", "mmc-mrp-formplugin", new Object[0]));
                return;
            }
            // The log is saved only once no other run holds the scheme.
            DynamicObject caculateLog = createNewLog(getPageCache().get(CACULATELOG_CACHE));
            
            caculateLog.set("plangram", schedulingScheme.getLong(ID));
            caculateLog.set("programname", schedulingScheme.getString("name"));
            caculateLog.set("programnumber", schedulingScheme.getString("number"));
            caculateLog.set("plangramentity", MRP_PLS_SCHEME);
            caculateLog.set("creator", RequestContext.get().getUserId());
            
            caculateLog.set("iscommon", false);
            caculateLog.set("iscustomize", false);
            caculateLog.set("isselection", false);
            caculateLog.set("isnotsetup", false);
            // The run gets the saved log wrapped in a PLSEnv, as in the path where the code rule
            // yields a number.
            new MRPRunner4Pls().run(new PLSEnv(caculateLog));
            showLogForm(caculateLog.getLong(ID));
        }
    }
    
    /**
     * 展示日志表单
     */
    private void showLogForm(Long id){
    	// This form is closed first, then the log form opens in a new main tab.
    	getView().close();
        BillShowParameter formShowParameter = new BillShowParameter();
        formShowParameter.setFormId(MRP_PLS_lOG);
        // Opens the mrp_pls_log bill in edit status on the given log id, which is also passed as
        // the custom parameter "id".
        formShowParameter.setStatus(OperationStatus.EDIT);
        formShowParameter.setPkId(id);
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setCustomParam("id", id);
        getView().showForm(formShowParameter);
    }

}
