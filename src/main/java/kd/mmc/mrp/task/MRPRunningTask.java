/*
 * Scheduled job that starts a global plan calculation for a planning organization and a plan
 * program, each given by number in the job parameters org_number and plan_gram_number. It checks
 * that both parameters are present and both records exist. It then builds a new calculation log
 * holding run type A, the plan type, program details, start data and a copy of the program's plan
 * tags. The log number comes from the organization's code rule, and the run is refused if the
 * program already has a running calculation. The finished log is handed to the mrpStarter method
 * of the IMRPRunnerApi service, and each failed check raises a KDException with its own error
 * code.
 */
package kd.mmc.mrp.task;

import java.util.Date;
import java.util.Map;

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
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.mmc.mrp.business.helper.GlobalPlanHelper;

/**
 * MRP调度作业：按计划组织和计划方案发起全局计划运算
 */
public class MRPRunningTask extends AbstractTask {

	private static final String ISMPS = "ismps";
	private static final String ISMRP = "ismrp";
	private static final String ISREORDERPOINT = "isreorderpoint";

	/**
	 * 运算日志实体
	 */
	private static final String MRP_CACULATE_LOG = "mrp_caculate_log";

	/**
	 * 计划组织编码
	 */
	private static final String ORG_NUMBER = "org_number";

	/**
	 * 计划方案定义
	 */
	private static final String PLAN_GRAM_NUMBER = "plan_gram_number";

	/**
	 * 允许过去日期用料
	 */
	private static final String ISALLOWDATEINPAST = "isallowdateinpast";

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

		// Only key presence is checked, so a key mapped to null passes this test.
		if (!map.containsKey(ORG_NUMBER)) {
			throw new KDException(new ErrorCode("ORG_NUMBER_IS_EMPTY", String.format(
					ResManager.loadKDString("请填写调度作业->执行参数->自定义参数[%s](计划组织编码)。", "MRPRunningTask_0",
							"mmc-mrp-formplugin"),
					ORG_NUMBER)));
		}

		if (!map.containsKey(PLAN_GRAM_NUMBER)) {
			throw new KDException(new ErrorCode("PLAN_NUMBER_IS_EMPTY", String.format(
					ResManager.loadKDString("请填写调度作业->执行参数->自定义参数[%s](计划方案定义编码)。", "MRPRunningTask_1",
							"mmc-mrp-formplugin"),
					PLAN_GRAM_NUMBER)));
		}

		String orgNum = (String) map.get(ORG_NUMBER);
		String planNum = (String) map.get(PLAN_GRAM_NUMBER);
		// The optional flag defaults to false when the key is absent; a present value must be a
		// Boolean for the cast.
		boolean isallowdateinpast = (Boolean) map.getOrDefault(ISALLOWDATEINPAST, false);

		// 计划组织
		QFilter qFilterOrg = new QFilter("number", "=", orgNum);
		// Only the id is loaded, which is enough for the log's createorg reference and for the
		// code rule's organization key.
		DynamicObject planorg = BusinessDataServiceHelper.loadSingle("bos_org", "id", new QFilter[] { qFilterOrg });

		if (planorg == null) {
			throw new KDException(new ErrorCode("ORG_NUMBER_NOT_EXIST",
					String.format(ResManager.loadKDString("编码为:“%s”的计划组织不存在。", "MRPRunningTask_2", "mmc-mrp-formplugin"),
							orgNum)));
		}

		// 计划方案
		QFilter qFilter = new QFilter("number", "=", planNum);
		// This query only tests existence; the full program, with its flags and plan tags, is
		// loaded right after.
		DynamicObject plangram = QueryServiceHelper.queryOne("mrp_planprogram", "id", new QFilter[] { qFilter });

		if (plangram == null) {
			throw new KDException(new ErrorCode("PLAN_NUMBER_NOT_EXIST",
					String.format(ResManager.loadKDString("编码为:“%s”的计划方案定义不存在。", "MRPRunningTask_3",
							"mmc-mrp-formplugin"), planNum)));
		}

		plangram = BusinessDataServiceHelper.loadSingle(plangram.get("id"), "mrp_planprogram");

		// 生成运算日志
		DynamicObject caculateLog = ORM.create().newDynamicObject("mrp_caculate_log");
		// The id is assigned here because the log is never saved in this method; it goes to the
		// runner service in memory.
		Long id = ORM.create().genLongId("mrp_caculate_log");
		caculateLog.set("id", id);

		caculateLog.set("createorg", planorg);
		// Run type A is the value MRPClearDataTask selects when purging old run data.
		caculateLog.set("runtype", "A");
		caculateLog.set("plantype", getPlanType(plangram));

		caculateLog.set("plangram", plangram.getLong("id"));
		caculateLog.set("programnumber", plangram.getString("number"));
		caculateLog.set("programname", plangram.getString("name"));
		caculateLog.set("plandate", new Date());
		caculateLog.set("creator", requestContext.getCurrUserId());
		caculateLog.set("operatmode", ResManager.loadKDString("全局计划", "MRPRunningTask_4", "mmc-mrp-formplugin"));
		caculateLog.set("operatmodekey", "mrp_globalplan");
		caculateLog.set("calculatestatus", "D");
		caculateLog.set("startdate", new Date());
		caculateLog.set("ctrlstrategy", "7");
		caculateLog.set(ISALLOWDATEINPAST, isallowdateinpast);
		caculateLog.set("plangramentity", "mrp_planprogram");

		// Clear status A is not B, so the log stays selectable by MRPClearDataTask once it is old
		// enough.
		caculateLog.set("clearstatus","A");

		// The code rule is resolved per planning organization, using its primary key as a string;
		// a blank result refuses the run.
		String number = CodeRuleServiceHelper.getNumber("mrp_caculate_log", caculateLog, planorg.getPkValue().toString());
		if (StringUtils.isBlank(number)) {
			throw new KDException(new ErrorCode("CAL_LOG_NUMBER_NOT_EXIST", ResManager.loadKDString("运算日志编码规则不存在。", "MRPRunningTask_5",
					"mmc-mrp-formplugin")));
		}

		// 判断当前计划方案是否有正在运算的计划
		boolean isExistMRPRunning = GlobalPlanHelper.isExistMRPRunning(plangram.getLong("id"));

		// Only one calculation per plan program may run at a time.
		if (isExistMRPRunning) {
			throw new KDException(new ErrorCode("PLAN_NUMBER_IS_RUNING",
					ResManager.loadKDString("该计划方案存在正在运行的计划，请等待运算结束或终止运算后再进行计算。", "MRPRunningTask_6",
							"mmc-mrp-formplugin")));
		}

		// The number is set on the log only after the running check passes.
		caculateLog.set("number", number);

		/*
		 * 运算标签
		 */
		DynamicObjectCollection plantags = plangram.getDynamicObjectCollection("plantags");
		// The log's tag rows are emptied, then rebuilt as new rows pointing at the same base data
		// ids as the program's tags.
		DynamicObjectCollection calctags = caculateLog.getDynamicObjectCollection("plantags");
		calctags.clear();

		for (DynamicObject tag : plantags) {
			DynamicObject cal = calctags.addNew();
			cal.set("fbasedataid", tag.get("fbasedataid"));
		}

		// Hands the unsaved log to the runner service, where the calculation itself takes place.
		DispatchServiceHelper.invokeBizService("mmc", "mrp", "IMRPRunnerApi", "mrpStarter",
				new Object[] { caculateLog });
	}

	/**
	 * Builds a slash-joined label of the enabled plan kinds in the order MRP, MPS, reorder point,
	 * adding a slash only when something precedes it. Example: ismrp false with ismps and
	 * isreorderpoint true gives MPS followed by the slash-prefixed reorder-point text; all three
	 * false give an empty builder.
	 */
	private StringBuilder getPlanType(DynamicObject plangram) {
		Boolean ismrp = plangram.getBoolean("ismrp");
		Boolean ismps = plangram.getBoolean("ismps");
		Boolean isreorderpoint = plangram.getBoolean("isreorderpoint");
		// 计划类型
		StringBuilder plantype = new StringBuilder();
		if (ismrp) {
			plantype.append("MRP");
		}
		if (ismps && !"".equals(plantype.toString())) {
			plantype.append("/MPS");
		} else if (ismps && "".equals(plantype.toString())) {
			plantype.append("MPS");
		}
		if (isreorderpoint && !"".equals(plantype.toString())) {
			plantype.append(ResManager.loadKDString("/再订货点", "MRPRunningTask_7", "mmc-mrp-formplugin"));
		} else if (isreorderpoint && "".equals(plantype.toString())) {
			plantype.append(ResManager.loadKDString("再订货点", "MRPRunningTask_8", "mmc-mrp-formplugin"));
		}
		return plantype;
	}

}
