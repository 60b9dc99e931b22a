/*
 * Runs a kitting analysis for one planning organization and one kitting plan definition, both
 * given by number in the job parameters. innerExecute checks the parameters and resolves the org
 * and the mrp_cps_planpro plan. It then builds a calculation log from the plan's settings and
 * dimension tags and saves it. It wraps the log in a KDCloudCPSEnv and initialises the cached data
 * and plan model. If the plan has wipbillfields set, it narrows the enabled demand and supply
 * sources from the plan's entries. Finally it runs MRPRunner4SPlan. execute drops the log, while
 * innerExecute returns it to its callers.
 */
package kd.mmc.mrp.task;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.mmc.mrp.business.helper.GlobalPlanHelper;
import kd.mmc.mrp.controlnode.framework.runner.MRPRunner4SPlan;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.integrate.KDCloudCPSEnv;
import kd.mmc.mrp.integrate.entity.CacheDatas;
import kd.mmc.mrp.integrate.entity.PlanModel;

/**
 * 齐套实时运算
 */
public class CPSRunningTask extends AbstractTask {
	/**
	 * These are the custom job-parameter keys holding the planning organization number and the
	 * plan definition number.
	 */
	private static final String ORG_NUMBER = "org_number";
	private static final String PLAN_GRAM_NUMBER = "plan_gram_number";

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> paramMap) throws KDException {
		// 参数： { org_number： 编码, plan_gram_number: 编码}
		innerExecute(paramMap);
	}

	/**
	 * Each failure throws a KDException with its own error code before the log is saved. Those
	 * failures are a missing key, an unknown org or plan, no code rule, or a plan already running.
	 */
	protected DynamicObject innerExecute(Map<String, Object> paramMap) {
		// 确认参数无误
		if (!paramMap.containsKey(ORG_NUMBER)) {
			throw new KDException(new ErrorCode("ORG_NUMBER_IS_EMPTY",
					String.format(ResManager.loadKDString("请填写调度作业->执行参数->自定义参数[%s](计划组织编码)。",
							"CPSRunningTask_0", "mmc-mrp-formplugin", new Object[0]), ORG_NUMBER)));
		}
		if (!paramMap.containsKey(PLAN_GRAM_NUMBER)) {
			throw new KDException(new ErrorCode("PLAN_NUMBER_IS_EMPTY",
					String.format(ResManager.loadKDString("请填写调度作业->执行参数->自定义参数[%s](计划方案定义编码)。",
							"CPSRunningTask_1", "mmc-mrp-formplugin", new Object[0]), PLAN_GRAM_NUMBER)));
		}

		// Both values must be Strings, because a value of any other type fails the cast.
		String orgNum = (String) paramMap.get(ORG_NUMBER);
		String planNum = (String) paramMap.get(PLAN_GRAM_NUMBER);

		// 根据组织编码,查询组织信息
		QFilter qFilterOrg = new QFilter("number", "=", orgNum);
		DynamicObject planorg = BusinessDataServiceHelper.loadSingle("bos_org", "id", new QFilter[] { qFilterOrg });
		if (planorg == null) {
			throw new KDException(new ErrorCode("ORG_NUMBER_NOT_EXIST",
					String.format(ResManager.loadKDString("编码为:“%s”的计划组织不存在。", "CPSRunningTask_2",
							"mmc-mrp-formplugin", new Object[0]), orgNum)));
		}

		// 根据方案定义编码，查询方案定义
		QFilter qFilter = new QFilter("number", "=", planNum);
		DynamicObject plangram = QueryServiceHelper.queryOne("mrp_cps_planpro", "id", new QFilter[] { qFilter });
		if (plangram == null) {
			throw new KDException(new ErrorCode("PLAN_NUMBER_NOT_EXIST",
					String.format(ResManager.loadKDString("编码为:“%s”的齐套计划方案定义不存在。", "CPSRunningTask_3",
							"mmc-mrp-formplugin", new Object[0]), planNum)));
		}
		// The first query only finds the id. The full bill is loaded here so its tag collection
		// and entry collections are available below.
		plangram = BusinessDataServiceHelper.loadSingle(plangram.get("id"), "mrp_cps_planpro");

		// 造一个运算日志实体,传入分析过程
		DynamicObject caculateLog = ORM.create().newDynamicObject("mrp_caculate_log");

		// The full org object is loaded by the same number and filled into createorg and useorg.
		DynamicObject org = BusinessDataServiceHelper.loadSingle("bos_org",
				new QFilter[] { new QFilter("number", "=", paramMap.get("org_number")) });
		String plantype = PlanModel.getPlanType(plangram);// 获取计划类型

		// The id is generated up front so the log carries its key before it is saved.
		Long id = ORM.create().genLongId("mrp_caculate_log");
		// The log number comes from the code rule for mrp_caculate_log, keyed by the planning
		// org's primary key. A blank result aborts the run.
		String number = CodeRuleServiceHelper.getNumber("mrp_caculate_log", caculateLog, planorg.getPkValue().toString());
		if (StringUtils.isBlank(number)) {
			throw new KDException(new ErrorCode("CAL_LOG_NUMBER_NOT_EXIST",
					ResManager.loadKDString("运算日志编码规则不存在。", "CPSRunningTask_4", "mmc-mrp-formplugin",
							new Object[0])));
		}
		caculateLog.set("id", id);
		caculateLog.set("number", number);
		caculateLog.set("createorg", org);
		caculateLog.set("useorg", org);
		// Run type "B" with clearstatus 'A' is what CPSClearDataTask's filters select, so logs
		// from this task become eligible for its clean-up.
		caculateLog.set("runtype", "B");
		caculateLog.set("plantype", plantype);// 计划类型
		caculateLog.set("clearstatus", 'A');
		caculateLog.set("status", 'C');
		caculateLog.set("enable", '1');
		caculateLog.set("plangram", plangram.getLong("id"));
		caculateLog.set("programnumber", plangram.getString("number"));
		caculateLog.set("programname", plangram.getString("name"));
		caculateLog.set("plandate", new Date());
		caculateLog.set("iscommon", plangram.get("iscommon"));
		caculateLog.set("iscustomize", plangram.get("iscustomize"));
		caculateLog.set("isselection", plangram.get("isselection"));
		caculateLog.set("isnotsetup", plangram.get("isnotsetup"));
		caculateLog.set("creator", RequestContext.get().getCurrUserId());
		caculateLog.set("operatmode",
				ResManager.loadKDString("齐套分析", "CPSRunningTask_5", "mmc-mrp-formplugin", new Object[0]));
		caculateLog.set("operatmodekey", "mrp_cps_runner");
		caculateLog.set("calculatestatus", "D");
		caculateLog.set("startdate", new Date());
		caculateLog.set("ctrlstrategy", "7");
		caculateLog.set("isllc", false);
		caculateLog.set("isbomcheck", false);
		caculateLog.set("isallowdateinpast", false);
		caculateLog.set("plangramentity", "mrp_cps_planpro");

		// 拷贝维度数据到运算日志
		DynamicObjectCollection plantags = plangram.getDynamicObjectCollection("plantags");
		// The log's tag collection is emptied, then one row is added per plan tag, copying only
		// fbasedataid.
		DynamicObjectCollection calctags = caculateLog.getDynamicObjectCollection("plantags");
		calctags.clear();
		for (DynamicObject tag : plantags) {
			DynamicObject cal = calctags.addNew();
			cal.set("fbasedataid", tag.get("fbasedataid"));
		}

		// 判断当前计划方案是否有计划正在运行中
		if (GlobalPlanHelper.isExistMRPRunning(plangram.getLong("id"))) {
			throw new KDException(new ErrorCode("PLAN_NUMBER_IS_RUNING",
					ResManager.loadKDString("该计划方案存在正在运行的计划，请等待运算结束或终止运算后再进行计算。", "MRPRunningTask_6",
							"mmc-mrp-formplugin", new Object[0])));
		}

		if (number != null) {
			ORM.create().save(caculateLog);
			BaseDataServiceHelper.clearCache(caculateLog);
		}

		// The cache and plan model come from the environment and are initialised here. The range
		// settings below change the plan model's enabled sets after this init.
		IMRPEnvProvider env =
				new KDCloudCPSEnv(caculateLog);
		
		// 缓存数据
		CacheDatas cache = (CacheDatas) env.getService(CacheDatas.class);
		cache.init();
		// 缓存运算模型
		PlanModel planModel = (PlanModel) env.getService(PlanModel.class);
		planModel.init();
		
		//齐套范围设置
		if (plangram.getDynamicObject("wipbillfields") != null) {
			// Each demand bill is paired with a supply bill: pom_mftstock with pom_mftorder,
			// om_mftstock with om_mftorder, mrp_planorder with itself, and om_componentlist with
			// pm_om_purorderbill. requireMap starts each supply bill at false.
			List<String> requireBills = Arrays.asList("pom_mftstock", "om_mftstock", "mrp_planorder", "om_componentlist");
			List<String> supplyBills = Arrays.asList("pom_mftorder", "om_mftorder", "mrp_planorder", "pm_om_purorderbill");
			Map<String, Boolean> requireMap = new HashMap<>(4);
			requireMap.put("pom_mftorder", false);
			requireMap.put("om_mftorder", false);
			requireMap.put("mrp_planorder", false);
			requireMap.put("pm_om_purorderbill", false);
			DynamicObjectCollection col = plangram.getDynamicObjectCollection("entryentity");
			// For a listed demand source with entryismrpoperat set, its resource register leaves
			// the enabled requires. It is stored as custom parameter
			// "cps_resourceregister_<entity>", and the paired supply bill is marked true. For
			// example, an om_componentlist entry marks pm_om_purorderbill.
			col.forEach(entry -> {
				String entity = entry.getString("entrydemandsrc.id");
				if (requireBills.contains(entity)) {
					HashSet<String> enabledRequires = planModel.getEnabledRequires();
					if (entry.getBoolean("entryismrpoperat")) {
						enabledRequires.remove(entry.getString("resourceregister.id"));
						env.putCustomParams("cps_resourceregister_" + entry.getString("entrydemandsrc.id"), entry.getString("resourceregister.id"));
						switch (entity) {
							case "pom_mftstock":
								requireMap.put("pom_mftorder", true);
								break;
							case "om_mftstock":
								requireMap.put("om_mftorder", true);
								break;
							case "mrp_planorder":
								requireMap.put("mrp_planorder", true);
								break;
							case "om_componentlist":
								requireMap.put("pm_om_purorderbill", true);
								break;
							default:
								break;
						}
					}
				}
			});
			col = plangram.getDynamicObjectCollection("scentryentity");
			// A supply entry counts only if its paired demand bill was marked above. Its resource
			// register is then added to the enabled supplies. When entryisscmrpoperat is false,
			// "is_use_<entity>" is set to "1". requireMap has a key for each of the four supply
			// bills, so get never returns null here.
			col.forEach(entry -> {
				String entity = entry.getString("entrysupplyres.id");
				if (supplyBills.contains(entity)) {
					if (requireMap.get(entity)) {
						planModel.getEnabledSupplys().add(entry.getString("resourceregisters.id"));
						if (!entry.getBoolean("entryisscmrpoperat")) {
							env.putCustomParams("is_use_" + entry.getString("entrysupplyres.id"), "1");
						}
					}
				}
			});
		}
		// 开始运算
		Set<String> mIds = new HashSet<>(16);
		// Empty containers are handed to the runner, and the run uses the environment built above.
		Map<Long, List<Object[]>> resultMap = new HashMap<>(8);
		new MRPRunner4SPlan(resultMap, mIds).run(env);
		
		// Returns the saved log, whose id and number identify this run.
		return caculateLog;
	}
}
