/*
 * Runs the form where a user picks a planning org and a plan program and then starts an MRP
 * calculation. When a new form is created, the org is defaulted from the user's permissions, and
 * the org and plan program may then be replaced with the values from the last run kept in the
 * session cache. The F7 listeners narrow the org, plan program and plan scope lists. The
 * start-calculation operation is checked in beforeCalculate, which reserves a log number,
 * cross-checks the plan horizon against each org's calendar and may ask for confirmation;
 * runMRP4Global then saves the log, runs the engine, caches the selections and opens the log. The
 * page cache carries the reserved number across the confirm dialog, and an entity name of
 * mrp_cps_runner switches every entity and form id to its cps variant.
 */
package kd.mmc.mrp.formplugin.planexecute;

import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.mmc.mrp.business.helper.GlobalPlanHelper;
import kd.mmc.mrp.business.helper.PlanViewOrgHelper;
import kd.mmc.mrp.common.cache.GlobalPlanSessionCache;
import kd.mmc.mrp.common.util.DynamicObjDataUtil;
import kd.mmc.mrp.controlnode.framework.runner.MRPRunner4Config;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.integrate.MRPIntegrateFactory;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.model.date.OrgBasedCalendarModel;
import kd.mpscmm.msplan.mrp.business.helper.PlanScopeHelper;

/**
 * 全局计划，mrp_globalplan，界面插件
 *
*/
public class GlobalPlanPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
	/**
	 * Also used as the session cache key under which runMRP4Global stores the selected org id and
	 * from which afterCreateNewData restores it.
	 */
	protected static final String ORG = "org"; // 计划方案界面上组织字段
	protected static final String PLANPROGRAM = "plangram"; // 计划方案界面上方案字段
	protected static final String ID = "id";
	/**
	 * Operation key for which beforeDoOperation runs beforeCalculate; any other operation passes
	 * through unchecked.
	 */
	protected static final String START_CAL = "startcaculate"; // 开始计算操作
	private static final String MRP_CACULATE_LOG = "mrp_caculate_log"; // 计算日志标识
	/**
	 * Action id that closedCallBack matches, ignoring case, to close this form when a child form
	 * with that id closes.
	 */
	private static final String FLEX_CACULATE_LOG = "flex_caculate_log"; // 计算日志回调标识
	private static final String NUMBER = "number"; // 编号
	private static final String ISLLC = "isllc";  // 启用低阶码计算
	private static final String BOMCHECK = "isbomcheck"; // BOM数据校验
	
	private static final String ALLOWDATE = "isallowdateinpast"; // 允许计划日期早于当前日期 
	private static final String PLANDATE = "plandate"; // 计划日期 
	private static final String PLANTYPE = "plantype"; //计划类型
	/**
	 * Callback id of the dialog from confirmCaculateLog; confirmCallBack starts the calculation
	 * only for this id when the answer is Yes.
	 */
	private static final String CONFIRM_EXEC = "confirm_exec"; //确认是否计算
	
	/**
	 * Page cache key for the log number reserved in beforeCalculate, which confirmCallBack reads
	 * back because the user's answer arrives in a later request.
	 */
	private static final String CACULATELOG_CACHE = "caculateLog_cache";
	
	private static final String ISCOMMON = "iscommon";	// 运营业务方案
	private static final String ISCUSTOMIZE = "iscustomize"; // 个性化方案
	private static final String ISSELECTION = "isselection"; //是否使用选项
	private static final String ISNOTSETUP = "isnotsetup"; //未启用控制策略的物料，是否参与计算
	private static final String CLEARSTATUS = "clearstatus"; //重算状态
	
	/**
	 * Page cache key holding "1" or "0", so that isEnablePlanScope asks PlanScopeHelper only once
	 * per page.
	 */
	private static final String IS_ENABLE_PLANSCOPE = "is_enable_planscope";
			
	/**
	 * 1.根据session缓存的组织id自动写入组织F7字段
	 * 2.根据session缓存的方案id自动写入方案F7字段
	 * 
	 * @param e 事件对象
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		// The permission default is set first; any valid cached values from the previous run then
		// overwrite it.
		super.afterCreateNewData(e);
		
		// 设置F7组织字段值为权限对应的组织
		setOrgByPermission();

		// 缓存字段处理，从Cache中获取组织信息
		String orgId = GlobalPlanSessionCache.getCache(ORG);
		// Both ids are strings, and either may be blank when nothing has been cached yet or
		// runMRP4Global stored "" for an empty field.
		String plan_gramId = GlobalPlanSessionCache.getCache(PLANPROGRAM);
		setOrgAndPlanGramByCache(orgId, plan_gramId);
		
		// The plan scope field is shown only when the plan-scope switch is on; the switch is read
		// once and kept in the page cache.
		if(this.isEnablePlanScope()){
			getView().setVisible(Boolean.TRUE, new String[]{"planscope"});
		}else{
			getView().setVisible(Boolean.FALSE, new String[]{"planscope"});
		}
	}
	
	/**
	 * 利用缓存组织和计划方案数据，设置有效的组织id和方案id
	 * 
	 * @param orgId          组织id
	 * @param plan_gramId 计划方案id
	 */
	protected void setOrgAndPlanGramByCache(String orgId, String plan_gramId) {
		// A non-blank cached org id must parse as a long, because Long.valueOf throws otherwise.
		// The org is restored only if it still exists in bos_org, and the plan program is
		// considered only after that succeeds, which keeps it tied to a restored org. The plan
		// program must be enabled in the entity given by getPlanProgram.
		if (StringUtils.isNotBlank(orgId) &&
			GlobalPlanHelper.isExistF7Value("bos_org", Long.valueOf(orgId))) {
			getModel().setValue(ORG, Long.valueOf(orgId));
			if (StringUtils.isNotBlank(plan_gramId) &&
				GlobalPlanHelper.isEnableF7Value(getPlanProgram(), Long.valueOf(plan_gramId))) {
					getModel().setValue(PLANPROGRAM, Long.valueOf(plan_gramId));
			}
		}
	}
	
	/**
	 * 根据权限多个情况下，默认设置默认的组织
	 * 
	 */
	public void setOrgByPermission() {
		// Asks the permission service for the orgs this user may use on this form, looked up by
		// the form's app number (or "mrp" when the form has none) and by the form id.
		long userId = RequestContext.get().getCurrUserId();
		String appId = StringUtils.isBlank(getView().getFormShowParameter().getAppId()) ? "mrp" : getView().getFormShowParameter().getAppId();
		HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userId, BizAppServiceHelp.getAppIdByAppNumber(appId), getView().getFormShowParameter().getFormId(), "47150e89000000ac");
		List<Long> orgIds = result.getHasPermOrgs();
		Set<Long> planViewOrgIds = PlanViewOrgHelper.getOrgIdsByPlanView();
		long orgid = RequestContext.get().getOrgId();
		
		// Three outcomes: an explicit org list goes to the overload; all-org permission with an
		// empty list keeps the current org only if it is in the plan view; otherwise the org field
		// is left empty.
		if (!orgIds.isEmpty()) {

			setOrgByPermission(orgid, orgIds, planViewOrgIds);
			
		} else if (result.hasAllOrgPerm()) {
	
			// 用全部数据权限，只存在计划视角的组织可用
			if (planViewOrgIds.contains(orgid)) {
				getModel().setValue(ORG, Long.valueOf(RequestContext.get().getOrgId()));
			
			}
		}
		
	}

	/**
	 * Requires a non-empty orgIds list, since the fallback reads element 0. Example: current org
	 * 100, permitted [200, 100], plan view {100} gives 100; with plan view {200} the second test
	 * fails and 200 is chosen. The fallback does not check the plan view.
	 */
	public void setOrgByPermission(long orgid, List<Long> orgIds, Set<Long> planViewOrgIds) {
		if (orgIds.contains(orgid) && planViewOrgIds.contains(orgid)) {
			// 当前组织有权限且在计划视角内，取当前组织
			getModel().setValue(ORG, Long.valueOf(RequestContext.get().getOrgId()));
			
		} else {
			// 否则取第一个有权限的组织
			getModel().setValue(ORG, orgIds.get(0));
		}
	}
	
	/**
	 * 注册监听事件
	 * 
	 */
	@Override
	public void registerListener(EventObject e) {
		// Controls are null-checked because a form layout may lack any of these fields; all three
		// registered fields are handled in beforeF7Select.
		super.registerListener(e);
		BasedataEdit planprogram = (BasedataEdit) getView().getControl(PLANPROGRAM);
		if(planprogram != null) {
			planprogram.addBeforeF7SelectListener(this);
		}
		BasedataEdit org = (BasedataEdit) getView().getControl(ORG);
		if(org != null) {
			org.addBeforeF7SelectListener(this);
		}
		
		//计算范围过滤
		BasedataEdit planscope = (BasedataEdit)getView().getControl("planscope");
		if(planscope != null){
			planscope.addBeforeF7SelectListener(this);
		}
	}
	
	/**
	 * F7查询之前的弹出过程
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		/*
		 * 对计划方案和业务组织进行数据过滤和控制
		 */
		Control con = (Control) e.getSource();
		// The key of the F7 control chooses which list filter applies.
		String key = con.getKey();
		if (PLANPROGRAM.equals(key)) {			
			// checkOrgIsNull has already shown an error when it returns -1, so the lookup is
			// cancelled without a further message.
			Long orgId = checkOrgIsNull();
			if(orgId != -1L) {				
				// Only plan programs created by the selected org, with status C and enable 1, and
				// whose type is not B, are listed.
				QFilter orgFilter = new QFilter("createorg.id", "=", orgId);		
				QFilter statusFilter = new QFilter("status", "=", "C");
				QFilter enableFilter = new QFilter("enable", "=", "1");
				QFilter typeFilter = new QFilter("type", "!=", "B");
				
				ListShowParameter param = (ListShowParameter) e.getFormShowParameter();
				param.getListFilterParameter().getQFilters().add(orgFilter);
				param.getListFilterParameter().getQFilters().add(statusFilter);
				param.getListFilterParameter().getQFilters().add(enableFilter);
				param.getListFilterParameter().getQFilters().add(typeFilter);
			}else {
				e.setCancel(true);	
			}
		} else if(ORG.equals(key)) {
			// The org list is limited to orgs in the plan view, and the isIncludeAllSub custom
			// parameter is passed to the list.
			ListShowParameter param = (ListShowParameter) e.getFormShowParameter();
			param.setCustomParam("isIncludeAllSub", Boolean.TRUE);
			QFilter idFilter = new QFilter("id", "in", PlanViewOrgHelper.getOrgIdsByPlanView());
			param.getListFilterParameter().getQFilters().add(idFilter);
		} else if("planscope".equals(key)){
			ListShowParameter param = (ListShowParameter) e.getFormShowParameter();
			// Plan scopes are limited to those named on the chosen plan program's org entries;
			// with no plan program chosen, the id set stays empty.
			DynamicObject planprogram = DynamicObjDataUtil.getDataModelDynamicObjectData(getModel(), PLANPROGRAM);
			Set<Long> ids = new HashSet<Long>(4);
			if(planprogram != null){
				// The bound plan program may be loaded without its org entry collection, so the
				// full object is fetched from the cache by its key and entity name before the
				// entries are read.
				if(!planprogram.containsProperty("orgentryentity")){
					planprogram = BusinessDataServiceHelper.loadSingleFromCache(planprogram.getPkValue(),planprogram.getDynamicObjectType().getName());
				}
				DynamicObjectCollection orgcoll = planprogram.getDynamicObjectCollection("orgentryentity");
				for(DynamicObject orgc : orgcoll){
					DynamicObject planscope = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(orgc,"entryplanscope");
					if(planscope != null){
						ids.add(planscope.getLong("id"));
					}
				}
			}			
			QFilter idFilter = new QFilter("id", "in", ids);
			param.getListFilterParameter().getQFilters().add(idFilter);
		}
	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		FormOperate op = (FormOperate) e.getSource();
		// A null source gives an empty key, so no pre-calculation check runs.
		String key = op != null ? op.getOperateKey() : "";
		if (key.equals(START_CAL)) // 计算前验证逻辑
			beforeCalculate(e);
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
	}
	
	/**
	 * 计算前逻辑验证
	 * 1.组织是否为空；
	 * 2.计划方案是否为空；
	 * 3.计划方案是否正在计算；
	 * 4.自动获取计算日志单据编号；
	 * @param e
	 */
	private void beforeCalculate(BeforeDoOperationEventArgs e) {
		// The org is read here but only tested after the plan program and running-plan checks; a
		// missing org cancels without a message.
		DynamicObject org = DynamicObjDataUtil.getDataModelDynamicObjectData(getModel(), ORG);
		DynamicObject plangram = DynamicObjDataUtil.getDataModelDynamicObjectData(getModel(), PLANPROGRAM); 
		
		if (plangram == null) {
			getView().showTipNotification(ResManager.loadKDString("请填写计划方案。", "GlobalPlanPlugin_15", "mmc-mrp-formplugin", new Object[0]));
			e.setCancel(true);
			return;
		}
		
		// 判断改方案的其它计划运算是否还在进行中
		Long planId = DynamicObjDataUtil.getDynamicObjectPK(plangram);
		// Only one calculation per plan program may run at a time, so a running one cancels this
		// start.
		if (GlobalPlanHelper.isExistMRPRunning(planId)) {
			getView().showErrorNotification(ResManager.loadKDString("该计划方案存在正在运行的计划，请等待运算结束或终止运算后再进行计算。", "GlobalPlanPlugin_12", "mmc-mrp-formplugin", new Object[0]));
			e.setCancel(true);
			return;
		} else {
			if (org != null) { // 创建日志并获取日志编号
				// Builds an unsaved log with a null number purely so the code rule can read its
				// field values; the saved log is built again in runMRP4Global.
				DynamicObject caculateLog = createNewLog(null);
				String number = CodeRuleServiceHelper.getNumber(MRP_CACULATE_LOG, caculateLog, org.getPkValue().toString());
				// The number is cached before the blank check, so that confirmCallBack can read it
				// if execGlobalPlan ends by opening the confirm dialog.
				getPageCache().put(CACULATELOG_CACHE, number);
				if (StringUtils.isBlank(number)) {
					getView().showTipNotification(ResManager.loadKDString("运算日志编码规则不存在。", "GlobalPlanPlugin_16", "mmc-mrp-formplugin", new Object[0]));
					e.setCancel(true);
				} else {
					getView().showLoading(new LocaleString(ResManager.loadKDString("计算准备中，请稍等。", "GlobalPlanPlugin_14", "mmc-mrp-formplugin", new Object[0])));
					
					// The finally block hides the loading mask even when execGlobalPlan throws.
					try {
						execGlobalPlan(number, plangram);
					} finally {
						getView().hideLoading();
					}
					
				}
			} else {
				e.setCancel(true);
			}
		}
	}
	
	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		super.confirmCallBack(e);
		// Any other answer or callback id does nothing, and the reserved number is left unused.
		if (e.getResult() == MessageBoxResult.Yes) {
			if(CONFIRM_EXEC.equals(e.getCallBackId())){
				String number = getPageCache().get(CACULATELOG_CACHE);
				runMRP4Global(number);
			}
		}
	}
	
	/**
	 * Loads the full plan program for its horizon in days (planoutlook) and its org entries. For
	 * every demand org that has a non-empty calendar, it adds the horizon to the form's plan date,
	 * which must not be null. Example: with a horizon of 90 days and a calendar that ends 60 days
	 * after the plan date, that org's name is collected.
	 */
	private void execGlobalPlan(String number, DynamicObject plangram) {
		// 判断计划时间范围等信息是否符合条件
		DynamicObject plan = BusinessDataServiceHelper.loadSingle(Long.valueOf(plangram.getLong("id")), getPlanProgram());
		int planOutLook = plan.getInt("planoutlook");
		DynamicObjectCollection orgcoll = plan.getDynamicObjectCollection("orgentryentity");	
		Iterator<DynamicObject> its = orgcoll.iterator();
		StringBuilder calOrgName = new StringBuilder(); 
		while (its.hasNext()) {
			DynamicObject dyn = its.next();
			if (dyn.getDynamicObject("entrydemandorg") != null){
				DynamicObject org = dyn.getDynamicObject("entrydemandorg");
				String orgid = org.getString("id");
				String name = org.getString("name");
				OrgBasedCalendarModel cUtil =  new OrgBasedCalendarModel(orgid);
				if (!cUtil.isEmpty()){
					Calendar  calendar  = Calendar.getInstance();
					calendar.setTime((Date)getModel().getValue("plandate"));
					calendar.add(Calendar.DATE, planOutLook);
					if (calendar.getTime().after(cUtil.getMaxDate().getDate().getTime())) {// 计划日期+计划展望期超过计划日历最大日期的组织
						// Names are joined with a full-width comma to match the message text.
						if (calOrgName.length() > 0) calOrgName.append('，');
						calOrgName.append(name);
					}
				}
			}
		}
		// Any over-horizon org defers the run until the user confirms; otherwise the calculation
		// starts at once with the reserved number.
		if (calOrgName.length() > 0) {
			confirmCaculateLog(calOrgName);
		} else {
			runMRP4Global(number);
		}
	}
	
	public void confirmCaculateLog(StringBuilder calOrgName) {
		// The listener returns the answer to this plugin's confirmCallBack with the CONFIRM_EXEC
		// id.
		ConfirmCallBackListener confirmCallBack = new ConfirmCallBackListener(CONFIRM_EXEC, this);
		StringBuilder str = new StringBuilder();
		if (calOrgName.length() > 0) {
			str.append(String.format(ResManager.loadKDString("组织“%s”存在计算结束日期大于计划日历最大日期，是否继续进行运算？如选择是，则计算结束日期取计划日历的最大日期。", "GlobalPlanPlugin_13", "mmc-mrp-formplugin", new Object[0]),
					calOrgName.toString()));  
		}
		confirmCallBack.setView(this.getView());
		this.getView().showConfirm(str.toString(), MessageBoxOptions.YesNo, confirmCallBack);
	}
	
	/**
	 * 启动计算算法
	 * 
	 */
	protected void runMRP4Global(String number) {
		// Passing a non-null number makes createNewLog save the log and give it an id before the
		// run environment is built from it.
		DynamicObject caculateLog = createNewLog(number);
		IMRPEnvProvider env = createEnv(caculateLog);
		new MRPRunner4Config().run(env);
	
		DynamicObject org = DynamicObjDataUtil.getDataModelDynamicObjectData(getModel(), ORG);
		DynamicObject plangram = DynamicObjDataUtil.getDataModelDynamicObjectData(getModel(), PLANPROGRAM);
		
		// 将org和plangram加入到Cache中保存
		GlobalPlanSessionCache.putCache(ORG, (org == null ? "" : org.getString("id")));
		GlobalPlanSessionCache.putCache(PLANPROGRAM, (plangram == null? "" : plangram.getString("id")));
		
		// Shown last, because showLogForm closes this view.
		showLogForm(caculateLog.getLong("id"));
	}
	
	/** The run environment for the log; a form variant may give its own. */
	protected IMRPEnvProvider createEnv(DynamicObject caculateLog) {
		return MRPIntegrateFactory.createMRPEnv(caculateLog);
	}
	
	/**
	 * 创建新的计算结果运算日志MRP单据
	 * 
	 * @return 生成新的日志
	 */
	protected DynamicObject createNewLog(String number) {
		// Without a plan program, a bare unsaved log with no id or number is returned.
		DynamicObject plangram = (DynamicObject) getModel().getValue(PLANPROGRAM);
		DynamicObject caculateLog = ORM.create().newDynamicObject(MRP_CACULATE_LOG);
		if (plangram == null) {
			return caculateLog; // 必须录入计划方案
		}
		DynamicObject org = (DynamicObject) getModel().getValue(ORG);
		String plantype = PlanModel.getPlanType(plangram);
		// 创建实体表新的主键
		Long id = ORM.create().genLongId(MRP_CACULATE_LOG);
		caculateLog.set(ID, id);
		caculateLog.set(NUMBER, number); // 编号
		caculateLog.set("createorg", org); // 创建组织
		caculateLog.set("useorg", org); // 使用组织
		// Run type and plan type record the purpose of the run: A or B from getRunType, and the
		// plan type read from the plan program.
		caculateLog.set("runtype", getRunType()); //运算目的
		caculateLog.set("plantype", plantype);//计划类型
		caculateLog.set(CLEARSTATUS, 'A'); // 初始重算状态
		caculateLog.set("status", 'C'); // 初始审核状态
		caculateLog.set("enable", '1'); // 初始使用状态
		caculateLog.set("plangram", plangram.getLong(ID)); // 计划方案
		caculateLog.set("programnumber", plangram.getString(NUMBER)); // 方案编号
		caculateLog.set("programname", plangram.getString("name")); // 方案名称
		caculateLog.set("plandate", getModel().getValue(PLANDATE)); // 计划日期
		caculateLog.set(ISCOMMON, plangram.get(ISCOMMON)); //是否运营业务方案
		caculateLog.set(ISCUSTOMIZE, plangram.get(ISCUSTOMIZE)); //是否个性方案
		caculateLog.set(ISSELECTION, plangram.get(ISSELECTION)); //是否使用选型
		caculateLog.set(ISNOTSETUP, plangram.get(ISNOTSETUP)); //是否参与运算
		caculateLog.set("creator", RequestContext.get().getCurrUserId()); //创建人
		// Form name and form id record which screen started the run.
		caculateLog.set("operatmode", getView().getFormShowParameter().getFormName());
		caculateLog.set("operatmodekey", getView().getFormShowParameter().getFormId());
		caculateLog.set("calculatestatus", "D");
		caculateLog.set("startdate", new Date());
		// The three run switches below are copied from this form, not from the plan program.
		caculateLog.set("ctrlstrategy", "7"); // 初始控制策略
		caculateLog.set(ISLLC, getModel().getValue(ISLLC));
		caculateLog.set(BOMCHECK, getModel().getValue(BOMCHECK));
		caculateLog.set(ALLOWDATE, getModel().getValue(ALLOWDATE));
		caculateLog.set("plangramentity", getPlanProgram());
		
		
		// 标签
		DynamicObject plan = BusinessDataServiceHelper.loadSingle(Long.valueOf(plangram.getLong("id")), getPlanProgram(),"plantags");
		DynamicObjectCollection plantags = plan.getDynamicObjectCollection("plantags");			 
		DynamicObjectCollection calctags = caculateLog.getDynamicObjectCollection("plantags");

		calctags.clear();
		for (DynamicObject tag : plantags) {
			DynamicObject cal = calctags.addNew();
			cal.set("fbasedataid", tag.get("fbasedataid"));
		}
		
		// The data version is optional; when it is empty, the log's field is left unset.
		if (getModel().getValue("dataversion") != null) {
			DynamicObject dataVersion = (DynamicObject) getModel().getValue("dataversion");
			caculateLog.set("dataversion", dataVersion.getLong("id"));
		}
		// Only forms whose entity has a planscope field write it, with 0 meaning no scope chosen.
		if(this.getModel().getDataEntity().containsProperty("planscope")){
			DynamicObject planscope = (DynamicObject) getModel().getValue("planscope");
			caculateLog.set("planscope", (planscope==null ? 0L:planscope.getLong("id")));
		}
		
		// 有编号时保存日志单据
		if (number != null) {			
			// Saving happens only when a number is given, followed by a cache clear for the saved
			// object.
			ORM.create().save(caculateLog);
			BaseDataServiceHelper.clearCache(caculateLog);
		} 
		
		return caculateLog;
	}
		
	/**
	 * 界面刷新，显示指定ID的LogForm界面
	 * 
	 * @param id 
	 */
	protected void showLogForm(long id) {
		// This form closes first; the log then opens in edit mode in a new main tab, and its id is
		// sent both as the primary key and as a custom parameter.
		getView().close();
		// 显示用户指定单据描述界面
		BillShowParameter formShowParameter = new BillShowParameter();
        String formId = "mrp_caculate_log";
        MainEntityType mt = getModel().getDataEntityType();
        // The cps runner entity shows its own log form instead of mrp_caculate_log.
        if ("mrp_cps_runner".equals(mt.getName())) {
        	formId = "mrp_cps_calc_log";
        }
 		formShowParameter.setFormId(formId);
	 	formShowParameter.setStatus(OperationStatus.EDIT);
	 	formShowParameter.setPkId(id);
	 	formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
	 	formShowParameter.setCustomParam(ID, id);
	 	getView().showForm(formShowParameter);
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		if (StringUtils.equalsIgnoreCase(e.getActionId(), FLEX_CACULATE_LOG)) {
			getView().close();
		}
	}
	
	/**
	 * Returns the chosen org's id, or shows an error and returns -1 as the "no org" value that
	 * beforeF7Select tests.
	 */
	public Long checkOrgIsNull() {
		if(getModel().getValue(ORG) != null) {
			DynamicObject org = (DynamicObject) getModel().getValue(ORG);
			return org.getLong(ID);
		}
		else {
			getView().showErrorNotification(ResManager.loadKDString("请先录入计划组织。", "GlobalPlanPlugin_17", "mmc-mrp-formplugin", new Object[0]));
			return -1L;
		}	
	}

	/**
	 * 字段值修改后，触发下级字段联动变化或者验证
	 * 
	 * @param e 字段变化事件的描述对象
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);

		String key = e.getProperty().getName();
		// Changing the org empties the plan program, since plan programs are filtered by creating
		// org.
		if (ORG.equals(key)) {
			getModel().setValue(PLANPROGRAM, null);
		} else if (PLANPROGRAM.equals(key) && getModel().getValue(PLANPROGRAM) != null) {
			boolean isOld = false;
			// An empty previous value counts as not reserving. Example: going from an empty plan
			// program or a non-reserving one to a program whose isreserve is true shows the tip,
			// but only on mrp_globalplan.
			if(e.getChangeSet()[0].getOldValue() != null) {
				DynamicObject oldPlanProgram = (DynamicObject)e.getChangeSet()[0].getOldValue();
				isOld = oldPlanProgram.getBoolean("isreserve");
			}
			boolean isreserve = ((DynamicObject)getModel().getValue(PLANPROGRAM)).getBoolean("isreserve");
			String formId = getView().getFormShowParameter().getFormId();
			
			// 原方案未考虑预留而新方案考虑预留时，全局计划提示不支持快照模式
			if (!isOld && isreserve && "mrp_globalplan".equals(formId)) {
				getView().showTipNotification(ResManager.loadKDString("MRP计算已考虑预留，不支持快照模式。", "GlobalPlanPlugin_18", "mmc-mrp-formplugin", new Object[0]));
			}  
		} 
		
		// Any plan program change, including one to empty, clears the plan scope, because the
		// scopes offered depend on the program's org entries.
		if(PLANPROGRAM.equals(key) && this.getModel().getDataEntity().containsProperty("planscope")){
			//如果修改计划方案，则将计算范围置空
			getModel().setValue("planscope", null);
		}
	}
	
	/**
	 * Plan program entity id: mrp_cps_planpro for the cps runner, otherwise mrp_planprogram.
	 */
	protected String getPlanProgram() {
		MainEntityType mt = getModel().getDataEntityType();
		String planProgram = "mrp_planprogram";
        if ("mrp_cps_runner".equals(mt.getName())) {
        	planProgram = "mrp_cps_planpro";
        }
		return planProgram;
	}
	
	/**
	 * Run purpose code stored on the log: B for the cps runner, otherwise A.
	 */
	protected String getRunType() {
		MainEntityType mt = getModel().getDataEntityType();
		String runType = "A";
        if ("mrp_cps_runner".equals(mt.getName())) {
        	runType = "B";
        }
		return runType;
	}
	
	/**
	 * Demand-bill selection form id: mrp_cps_seldemandbill for the cps runner, otherwise
	 * mrp_selectdemandbill.
	 */
	protected String getSelectBillId() {
		MainEntityType mt = getModel().getDataEntityType();
		String formId = "mrp_selectdemandbill";
        if ("mrp_cps_runner".equals(mt.getName())) {
        	formId = "mrp_cps_seldemandbill";
        }
		return formId;
	}
	
	protected boolean isEnablePlanScope(){
		// A blank cache entry means the switch has not been read yet on this page; it is stored as
		// "1" or "0".
		String cache = this.getPageCache().get(IS_ENABLE_PLANSCOPE);
		if(StringUtils.isBlank(cache)){
			cache = PlanScopeHelper.isEnablePlanScope() ? "1":"0";
			this.getPageCache().put(IS_ENABLE_PLANSCOPE, cache);
		}
		return "1".equals(cache);
	}
	
}
