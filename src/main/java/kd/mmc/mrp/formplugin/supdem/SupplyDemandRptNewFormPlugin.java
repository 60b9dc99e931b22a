/*
 * Drives a supply and demand report form: it wires listeners, fills default filters from user
 * permissions and a session cache, validates each query, and enriches detail rows with source
 * organization and parent product text. After the detail query, afterQuery submits the day summary
 * report and shows the three totals that the query side left in a distributed cache under the
 * detail dataset id. Week and month summaries are submitted lazily from tabSelected, guarded by
 * page cache markers keyed by the random "instid" that afterBindData sets and that beforeQuery
 * clears. Hyperlinks open either the source bill or a detail report limited to the clicked day,
 * week or month. Trial-run mode ("isStatic") adds a required calculation-log filter.
 */
package kd.mmc.mrp.formplugin.supdem;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.IReportCache;
import kd.bos.entity.report.ReportCacheManager;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.report.ReportTaskParam;
import kd.bos.entity.report.ReportTaskResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.report.AbstractReportListModel;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.SearchEvent;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.events.TreeReportListEvent;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.filter.SearchListener;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.mmc.mrp.business.helper.PlanViewOrgHelper;
import kd.mmc.mrp.common.cache.SupplyDemandRptSessionCache;
import kd.mmc.mrp.common.util.DynamicObjDataUtil;
import kd.mmc.mrp.utils.MRPUtil;

/**
 * 供需汇总报表 插件
 */
public class SupplyDemandRptNewFormPlugin extends AbstractReportFormPlugin implements RowClickEventListener, HyperLinkClickListener, BeforeF7SelectListener, TabSelectListener, SearchListener {
	/**
	 * Form id of the range settings bill opened by the setting button; verifyQuery loads the same
	 * entity by its literal name.
	 */
	private static final String TB_RANGE = "mrp_supdem_rangenew";
	private static final String TB_QUERY = "mrp_supdem_rpt";
	/**
	 * The TYPE_ values are compared with a row's "srctype" and are also used directly as entity
	 * names in queries, so they must match entity numbers exactly.
	 */
	private static final String TYPE_XTYC = "mds_data";
	private static final String TYPE_SCZJQD = "pom_mftstock";
	private static final String TYPE_WWZJQD = "om_mftstock";
	private static final String TYPE_XSDD = "sm_salorder";
	private static final String TYPE_WWGD = "om_mftorder";
	private static final String TYPE_CGDD = "pm_purorderbill";

	/**
	 * Registration covers every control whose events this plugin handles; a listener left out here
	 * means the matching override below never fires for that control.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		Button setting = this.getControl("setting");
		setting.addClickListener(this);
		ReportList reportList = this.getControl("reportlistap");
		reportList.addRowClickListener(this);
		reportList.addHyperClickListener(this);
		// The summary entry is filled by code in setSumEntry, so users are kept from editing it.
		this.getView().setEnable(Boolean.FALSE, new String[]{"sumentry"});

		BasedataEdit supplyorg = this.getControl("filter_org");
		supplyorg.addBeforeF7SelectListener(this);

		BasedataEdit filter_planscope = this.getControl("filter_planscope");
		filter_planscope.addBeforeF7SelectListener(this);

		// Selecting a tab on this control triggers the lazy week or month query in tabSelected.
		Tab tab = this.getControl("statspage");
		tab.addTabSelectListener(this);

		BasedataEdit log = this.getControl("filter_log");
		log.addBeforeF7SelectListener(this);

		// 汇总报表事件监听
		reportList = this.getControl("daystatsap");
		// Day, week and month lists share one hyperLinkClick handler, which tells them apart by
		// the clicked field name.
		reportList.addHyperClickListener(this);
		reportList = this.getControl("weekstatsap");
		reportList.addHyperClickListener(this);
		reportList = this.getControl("monthstatsap");
		reportList.addHyperClickListener(this);

		// Needed so that search() below can keep the filter panel open after each search.
		ReportFilter filter = this.getControl("reportfilterap");
		filter.addSearchListener(this);
	}

	/**
	 * Re-expands the filter panel after a search so the conditions stay visible next to the
	 * results.
	 */
	@Override
	public void search(SearchEvent event) {
		ReportFilter filter = getControl("reportfilterap");
		filter.setCollapse(false);
	}

	/**
	 * Marks the result list as a tree report before the grid is built.
	 */
	@Override
	public void setTreeReportList(TreeReportListEvent event) {
		super.setTreeReportList(event);
		event.setTreeReportList(true);
	}

	/**
	 * 需求组织、计划范围、计划运算号过滤，无效的数据不显示
	 *
	 * @param e
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		BasedataEdit base = (BasedataEdit) e.getSource();
		ListShowParameter formShowParameter = (ListShowParameter) e.getFormShowParameter();
		// Organization picker: only organizations inside the plan-view scope are offered, with
		// subordinates included.
		if (StringUtils.equalsIgnoreCase(base.getKey(), "filter_org")) {
			ListFilterParameter filterParameter = formShowParameter.getListFilterParameter();
			formShowParameter.setCustomParam("isIncludeAllSub", Boolean.TRUE);
			QFilter idFilter = new QFilter("id", QCP.in, PlanViewOrgHelper.getOrgIdsByPlanView());
			filterParameter.getQFilters().add(idFilter);
		} else if (StringUtils.equalsIgnoreCase(base.getKey(), "filter_planscope")) {
			ListFilterParameter filterParameter = formShowParameter.getListFilterParameter();
			// Allowed plan scopes are the organization's default scope plus the material's own
			// scopes; when no default exists, getOrgPlanScope contributes 0 to the set.
			Set<Long> ids = new HashSet<>(4);
			ids.add(this.getOrgPlanScope());
			DynamicObject material = DynamicObjDataUtil.getDataModelDynamicObjectData(this.getModel(), "filter_material");
			DynamicObject org = DynamicObjDataUtil.getDataModelDynamicObjectData(this.getModel(), "filter_org");
			// Material scopes are added only when both material and organization are chosen, since
			// the lookup filters on both.
			if (material != null && org != null) {
				ids.addAll(this.getMaterialPlanScope(material, org));
			}
			QFilter idFilter = new QFilter("id", QCP.in, ids);
			filterParameter.getQFilters().add(idFilter);
		} else if ("filter_log".equals(base.getKey())) {

			// Log picker: only trial-run logs with calculate status "A", not in clear status 'B'
			// and run in the "mrp_globalplan" mode are listed; afterCreateNewData picks its
			// default with the same four conditions.
			QFilter qf1 = new QFilter("runtype", QCP.equals, "A");//试算
			qf1.and("calculatestatus", QCP.equals, "A");//“成功”状态的数据；
			qf1.and("clearstatus", QCP.not_equals, 'B');//排除执行日志在“已清理”状态的数据
			qf1.and("operatmodekey", QCP.equals, "mrp_globalplan");//操作模式为 MRP计算
			final Set<Long> ids = new HashSet<>(16);
			DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "mrp_caculate_log", "id,number", new QFilter[]{qf1}, null);
			// try/finally closes the dataset even if reading a row throws.
			try {
				dataSet.forEach(row -> ids.add(row.getLong("id")));
			} finally {
				if (dataSet != null) {
					dataSet.close();
				}
			}
			// The show-used and show-approved options are turned off so the list is narrowed by
			// the id filter below.
			formShowParameter.setShowUsed(false);
			formShowParameter.setShowApproved(false);
			formShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", QCP.in, ids));
		}
	}

	/**
	 * 获取物料的计划范围
	 *
	 * @param material
	 * @param org
	 * @return
	 */
	private Set<Long> getMaterialPlanScope(DynamicObject material, DynamicObject org) {
		// Collects plan scope ids from enabled material plan scope records whose entry is in use,
		// for this material and creating organization; duplicates collapse in the set and no match
		// gives an empty set.
		Set<Long> ids = new HashSet<>(4);
		QFilter qFilterMaterial = new QFilter("material", QCP.equals, material.getLong("id"));
		QFilter qFilterOrg = new QFilter("createorg", QCP.equals, org.getLong("id"));
		QFilter qFilterEnable = new QFilter("enable", QCP.equals, "1");
		QFilter qFilterUse = new QFilter("entrymatplanscop.start_useing", QCP.equals, true);
		DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getSimpleName(), "msplan_matplanscop", "entrymatplanscop.planscope planscope", new QFilter[]{qFilterMaterial, qFilterOrg, qFilterEnable, qFilterUse}, null);
		try {
			// The aliased planscope column is the only selected field, so index 0 reads it.
			for (Row row : dataSet) {
				ids.add(row.getLong(0));
			}
		}finally {
			if (dataSet != null) {
				dataSet.close();
			}
		}
		return ids;
	}

	/**
	 * Fills default organization, plan scope and, in trial-run mode, the latest calculation log
	 * when the form data is created.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		// 设置默认组织
		long userId = RequestContext.get().getCurrUserId();

		//根据表单获取appid
		String appId = StringUtils.isBlank(this.getView().getFormShowParameter().getAppId()) ? "mrp" : this.getView().getFormShowParameter().getAppId();
		// 查找用户拥有物料查询权限的组织
		HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userId, BizAppServiceHelp.getAppIdByAppNumber(appId), this.getView().getFormShowParameter().getFormId(), "47150e89000000ac");
		List<Long> orgIds = result.getHasPermOrgs();
		// 主业务组织范围
		Set<Long> planViewOrgIds = PlanViewOrgHelper.getOrgIdsByPlanView();

		// 取会话缓存中上次查询的筛选数据
		String filter_org = SupplyDemandRptSessionCache.getCache("filter_org");
		String filter_planscope = SupplyDemandRptSessionCache.getCache("filter_planscope");
		// The current organization is the default; the session cache overrides it only when both
		// cached values exist, e.g. cached "100" and "200" give orgid 100 and planScopeId 200.
		long orgid = RequestContext.get().getOrgId();
		Long planScopeId = 0L;
		if (filter_org != null && filter_planscope != null) {
			// Cached values are the id strings written by afterQuery, so they parse as longs.
			orgid = Long.parseLong(filter_org);
			planScopeId = Long.parseLong(filter_planscope);
		}

		// With an explicit permission list the organization must be in that list and in the
		// plan-view scope; with all-organization permission only the plan-view check applies;
		// otherwise no default is set.
		if (!orgIds.isEmpty()) {
			// 用户拥有当前组织查询权限
			if (orgIds.contains(orgid) && planViewOrgIds.contains(orgid)) {
				// filter_org is set before the plan scope because getOrgPlanScope reads the
				// organization back from the model; a cached scope id above 0 takes priority over
				// that default.
				this.getModel().setValue("filter_org", orgid);
				// 设置默认计划范围
				this.getModel().setValue("filter_planscope", planScopeId > 0 ? planScopeId : this.getOrgPlanScope());
			}
		} else if (result.hasAllOrgPerm()) {
			if (planViewOrgIds.contains(orgid)) {
				// 用户拥有全组织查询权限
				this.getModel().setValue("filter_org", orgid);
				// 设置默认计划范围
				this.getModel().setValue("filter_planscope", planScopeId > 0 ? planScopeId : this.getOrgPlanScope());
			}
		}

		// 是否为试算
		if (this.isStatic()) {
			// Trial-run mode: same filter as the log picker, sorted by start date descending and
			// limited to one row so the newest log becomes the default.
			QFilter qf1 = new QFilter("runtype", QCP.equals, "A");//试算
			qf1.and("calculatestatus", QCP.equals, "A");//“成功”状态的数据；
			qf1.and("clearstatus", QCP.not_equals, 'B');//排除执行日志在“已清理”状态的数据
			qf1.and("operatmodekey", QCP.equals, "mrp_globalplan");//操作模式为 MRP计算

			DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "mrp_caculate_log", "id,number", new QFilter[]{qf1}, "startdate desc", 1);
			try {
				// No matching log leaves filter_log empty, and verifyQuery then stops the query in
				// trial-run mode.
				if (dataSet.hasNext()) {
					Row row = dataSet.next();
					//默认选中第一条
					getModel().setValue("filter_log", row.get("id"));
				}
			} finally {
				if (dataSet != null) {
					dataSet.close();
				}
			}
		} else {
			// Outside trial-run mode the log filter has no use, so it is hidden.
			getView().setVisible(Boolean.FALSE, new String[]{"filter_log"});
		}

	}

	// 私有方法
	// 根据当前组织获取默认计划范围
	private Long getOrgPlanScope() {
		// Returns 0 when no organization is chosen; callers treat 0 as "no default scope".
		DynamicObject org = DynamicObjDataUtil.getDataModelDynamicObjectData(this.getModel(), "filter_org");
		if (org != null) {
			Long planScope = 0L;
			QFilter qFilterOrg = new QFilter("createorg", "=", org.getLong("id"));
			QFilter qFilterType = new QFilter("type", "=", "A");
			QFilter qFilter = new QFilter("effectuate_type", "=", "A");

			// Takes one type "A" plan scope created by the organization; with no sort, any single
			// match may be returned.
			DataSet dataSet = QueryServiceHelper.queryDataSet(
					this.getClass().getSimpleName()
					, "msplan_planscope"
					, "id"
					, new QFilter[]{
							qFilterOrg,
							qFilterType},
					null,
					1);
			try {
				if (dataSet.hasNext()) {
					Row row = dataSet.next();
					planScope = row.getLong(0);
				}
			}finally {
				if (dataSet != null) {
					dataSet.close();
				}
			}

			// The scope is returned only when a warehouse record of effectuate type "A" points to
			// it; otherwise 0. If no scope row was found, the check runs with 0.
			if (QueryServiceHelper.exists("msplan_planscope_whs", new QFilter[]{qFilter, new QFilter("planscope", QCP.equals, planScope)})) {
				return planScope;
			} else {
				return 0L;
			}
		}
		return 0L;
	}

	/**
	 * 供需下钻结果唯一key
	 *
	 */
	private static class SumSrcOrg {
		/**
		 * Grouping key for material rows: equals and hashCode cover all ten fields, so rows that
		 * differ in any dimension or in source organization text stay separate; orgNumber holds
		 * "number name" text.
		 */
		Long mt, configuredcode, tracknumber, auxproperty, project, planscope, warehouse, unit, config;
		String orgNumber;

		/**
		 * Parameter order (unit, config, planscope, warehouse) differs from field declaration
		 * order, so callers must pass values in constructor order, as fillSum does.
		 */
		SumSrcOrg(Long mt, Long configuredcode, Long tracknumber, Long auxproperty, Long project, Long unit, Long config, Long planscope, Long warehouse, String orgNumber) {
			this.mt = mt;
			this.configuredcode = configuredcode;
			this.tracknumber = tracknumber;
			this.project = project;
			this.auxproperty = auxproperty;
			this.unit = unit;
			this.config = config;
			this.planscope = planscope;
			this.warehouse = warehouse;
			this.orgNumber = orgNumber;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			SumSrcOrg sumSrcOrg = (SumSrcOrg) o;
			return Objects.equals(mt, sumSrcOrg.mt)
					&& Objects.equals(configuredcode, sumSrcOrg.configuredcode)
					&& Objects.equals(tracknumber, sumSrcOrg.tracknumber)
					&& Objects.equals(project, sumSrcOrg.project)
					&& Objects.equals(planscope, sumSrcOrg.planscope)
					&& Objects.equals(warehouse, sumSrcOrg.warehouse)
					&& Objects.equals(auxproperty, sumSrcOrg.auxproperty)
					&& Objects.equals(unit, sumSrcOrg.unit)
					&& Objects.equals(config, sumSrcOrg.config)
					&& Objects.equals(orgNumber, sumSrcOrg.orgNumber);
		}

		@Override
		public int hashCode() {
			return Objects.hash(mt, configuredcode, tracknumber, project, planscope, warehouse, auxproperty, unit, config, orgNumber);
		}
	}

	/**
	 * 供需下钻结果
	 *
	 */
	private static class QTY {
		/**
		 * Starts at zero and ignores null additions, so a key whose rows all carry null quantities
		 * sums to 0.
		 */
		BigDecimal qty = BigDecimal.ZERO;

		void add(BigDecimal add) {
			if (add != null) {
				qty = qty.add(add);
			}
		}
	}

	/**
	 * Looks up the clicked row in the report model and passes its "material_id" to fillSum; a row
	 * index with no data is ignored.
	 */
	@Override
	public void entryRowClick(RowClickEvent evt) {
		int idx = evt.getRow();
		ReportList reportList = (ReportList) evt.getSource();
		AbstractReportListModel reportModel = (AbstractReportListModel) reportList.getReportModel();

		DynamicObject dyn = reportModel.getRowData(idx);
		if (dyn != null) {
			long mid = dyn.getLong("material_id");
			fillSum(mid);
		}
	}

	private void fillSum(long mid) {
		boolean flag = true;
		if (flag) return;
		// 下钻功能开发完善
		ReportList reportList = this.getControl("reportlistap");
		AbstractReportListModel reportModel = (AbstractReportListModel) reportList.getReportModel();
		ReportTaskResult result = reportModel.getReportTaskResult();
		String resultId = result.getResultId();
		// Reads the whole cached result of the detail list by its result id.
		CachedDataSet cacheDataSet = Algo.getCacheDataSet(resultId);
		List<Row> list = cacheDataSet.getList(0, cacheDataSet.getRowCount());
		// A material id of 0 falls back to the first cached row's material.
		if (mid == 0L && list.size() > 0) {
			Long material = list.get(0).getLong("material");
			mid = material == null ? 0 : material;
		}
		long mmid = mid;
		List<Row> material = list.stream().filter(x -> {
			long mt = x.getLong("material") == null ? 0L : x.getLong("material");
			return mmid == mt;
		}).collect(Collectors.toList());
		list.clear(); //释放
		Map<Tuple<String, String>, Set<Long>> srcOrgMap = new HashMap<>(32);
		Set<Long> orgIds = new HashSet<>(32);
		// First pass: rows whose source type has a partner field register their bill id for a name
		// lookup; the rest collect their own "org" id instead.
		for (Row r : material) {
			Long billId = r.getLong("billid");
			String type = r.getString("srctype");
			boolean added = addToSrcOrgMap(srcOrgMap, type, billId);
			if (!added) {
				orgIds.add(r.getLong("org")); // 无来源单据的供应商/客户，则取虚拟组织
			}
		}
		Map<String, Map<Long, String>> srcNameMap = getSrcNameMap(srcOrgMap);
		Map<Long, String> orgNameMap = getOrgMap(orgIds);
		Map<SumSrcOrg, QTY> sumMap = new LinkedHashMap<>(32);
		for (Row r : material) {
			// 按物料及各维度、来源组织进行汇总
			Long mt = r.getLong("material");
			Long cc = r.getLong("configuredcode");
			Long tn = r.getLong("tracknumber");
			Long ap = r.getLong("auxproperty");
			Long pj = r.getLong("project");
			Long ps = r.getLong("planscope");
			Long warehouse = r.getLong("warehouse");
			Long unit = r.getLong("unit");
			Long config = r.getLong("config");
			Long billId = r.getLong("billid");
			String type = r.getString("srctype");
			Long org = r.getLong("org");
			BigDecimal qty = r.getBigDecimal("qty");
			String orgName;
			// Source types without a partner mapping have no entry in srcNameMap, so the row's
			// organization name is used.
			Map<Long, String> map = srcNameMap.get(type);
			if (map == null) {
				orgName = orgNameMap.get(org); // 取虚拟组织
			} else {
				orgName = map.get(billId);
			}
			SumSrcOrg sumSrcOrg = new SumSrcOrg(mt, cc, tn, ap, pj, unit, config, ps, warehouse, orgName);
			// LinkedHashMap keeps first-seen key order, which setSumEntry relies on for its
			// running balance.
			sumMap.computeIfAbsent(sumSrcOrg, k -> new QTY()).add(qty);
		}
		setSumEntry(sumMap);
	}

	/**
	 * 汇总下钻到供应组织及数量汇总
	 *
	 * @param sumMap
	 */
	private void setSumEntry(Map<SumSrcOrg, QTY> sumMap) {
		// Existing rows are removed first, so an empty map leaves the entry blank.
		this.getModel().deleteEntryData("sumentry");
		if (sumMap.isEmpty()) return;

		// These two flags decide whether project and track number take part in the running balance
		// grouping below.
		boolean istracknumber = (Boolean) this.getModel().getValue("istracknumber");
		boolean isproject = (Boolean) this.getModel().getValue("isproject");
		// One entry row is created per key; the i < length guard keeps writes within the rows
		// actually created.
		int[] sumentries = this.getModel().batchCreateNewEntryRow("sumentry", sumMap.size());
		int length = sumentries.length;
		DynamicObjectCollection cols = this.getModel().getEntryEntity("sumentry");
		int i = 0;
		BigDecimal left = BigDecimal.ZERO;
		// Running balance state: "left" carries on while consecutive keys share configured code,
		// auxiliary property, plan scope and, when enabled, project and track number; a change
		// resets it.
		Long lastConfig = 0L, lastauxproperty = 0L, lastProject = 0L, lastTrack = 0L, lastPlanScope = 0L;
		for (Map.Entry<SumSrcOrg, QTY> entry : sumMap.entrySet()) {
			if (i < length) {
				SumSrcOrg key = entry.getKey();
				QTY value = entry.getValue();
				DynamicObject dyn = cols.get(i++);
				dyn.set("sum_material_id", key.mt);// 物料
				dyn.set("sum_configuredcode_id", key.configuredcode);// 配置号
				dyn.set("sum_tracknumber_id", key.tracknumber);// 跟踪号(项目/跟踪号)
				dyn.set("sum_auxproperty_id", key.auxproperty);// 辅助属性
				dyn.set("sum_project_id", key.project);// 项目(项目/跟踪号)
				dyn.set("sum_planscope_id", key.planscope);// 计划范围
				dyn.set("sum_warehouse_id", key.warehouse);// 仓库
				dyn.set("sum_config_id", key.config);// 配置
				dyn.set("sum_srcorg", key.orgNumber);// 来源组织(编码+名称)
				dyn.set("sum_unit_id", key.unit);
				dyn.set("sum_qty", value.qty);
				// Example: quantities 5 then -3 with equal dimensions give balances 5 and 2; a
				// following row with a new configured code and quantity 4 restarts at 4. Starting
				// values of 0 change nothing, since 0 plus the first quantity equals a reset.
				if (Objects.equals(lastConfig, key.configuredcode)
						&& Objects.equals(lastauxproperty, key.auxproperty)
						&& (!isproject || Objects.equals(lastProject, key.project))
						&& (!istracknumber || Objects.equals(lastTrack, key.tracknumber))
						&& Objects.equals(lastPlanScope, key.planscope)) {
					left = left.add(value.qty);
				} else {
					left = value.qty;
					lastConfig = key.configuredcode;
					lastauxproperty = key.auxproperty;
					lastProject = key.project;
					lastTrack = key.tracknumber;
					lastPlanScope = key.planscope;
				}
				dyn.set("sum_leftqty", left);// 当期结余
			}
		}
		this.getView().updateView("sumentry");
	}

	private Map<Long, String> getOrgMap(Set<Long> orgIds) {
		Map<Long, String> idMap = new HashMap<>(32);
		// Builds "number name" text per organization id; ids with no organization row are simply
		// absent from the map.
		DataSet ds = QueryServiceHelper.queryDataSet("SupplyDemandRptFormPlugin.putOrgMap", "bos_org", "id,name,number", new QFilter[]{new QFilter("id", QCP.in, orgIds)}, null);
		try {
			for (Row d : ds) {
				// String.join writes a null number or name as the text "null".
				String join = String.join(" ", d.getString("number"), d.getString("name"));
				idMap.put(d.getLong("id"), join);
			}
		} finally {
			if (ds != null) {
				ds.close();
			}
		}
		return idMap;
	}

	@Override
	public void click(EventObject evt) {
		Object source = evt.getSource();
		if (source instanceof Button) {
			Button bt = (Button) source;
			String key = bt.getKey();
			// Without edit permission the click does nothing and no message is shown.
			if ("setting".equals(key) && this.editPerm()) {
				// Range settings are treated as a single record: the first row found is edited,
				// otherwise a new one is created.
				DynamicObject queryOne = QueryServiceHelper.queryOne(TB_RANGE, "id", null);
				if (queryOne == null) {
					this.showCreate();
				} else {
					this.showEdit(queryOne.getLong("id"));
				}
			}
		}
	}

	private boolean editPerm() {
		// Checks the current user's permission on the report entity with fixed app and permission
		// item ids.
		return PermissionServiceHelper.checkPermission(
				RequestContext.get().getCurrUserId(),
				"0MBBBZ1L5IAW",
				TB_QUERY,
				"1WTPJUI3R1+2");
	}

	private void showEdit(long id) {
		BillShowParameter param = getParam();
		param.setStatus(OperationStatus.EDIT);
		param.setPkId(id);
		this.getView().showForm(param);
	}

	/**
	 * Shared base for create and edit: the range bill opens modally with access rights granted by
	 * this caller.
	 */
	private BillShowParameter getParam() {
		BillShowParameter param = new BillShowParameter();
		param.setFormId(TB_RANGE);
		param.getOpenStyle().setShowType(ShowType.Modal);
		param.setHasRight(true);
		return param;
	}

	private void showCreate() {
		BillShowParameter param = getParam();
		param.setStatus(OperationStatus.ADDNEW);
		this.getView().showForm(param);
	}

	/**
	 * Resets summary state and display, and passes mode flags to the query side before each detail
	 * query.
	 */
	@Override
	public void beforeQuery(ReportQueryParam queryParam) {

		String instId = String.valueOf(this.getModel().getValue("instid"));
		IPageCache cache = this.getPageCache();
		// 清除周、月汇总报表的已查询标记
		cache.remove(instId + "weekstatsap" + "_query");
		cache.remove(instId + "monthstatsap" + "_query");

		// Each new query returns the form to the detail tab with the "show sums" button visible.
		this.getView().setVisible(false, new String[]{"showdetails"});
		this.getView().setVisible(true, new String[]{"showsums"});
		this.getView().setVisible(false, new String[]{"sumtab"});
		this.getView().setVisible(true, new String[]{"detailtab"});
		Tab tab = this.getControl("tabap");
		tab.activeTab("detailtab");

		Map<String, Object> cusParams = queryParam.getCustomParam();
		// When the parameter has no custom map, a new one is created and installed through
		// getQueryParam before the flags are written.
		if (cusParams == null) {
			this.getQueryParam().setCustomParam(cusParams = new HashMap<>());
		}
		cusParams.put("isStatic", this.isStatic());
		// "isRefresh" is true only during this query; afterQuery sets it back to false.
		cusParams.put("isRefresh", true);
		cusParams.put("pageid", this.getView().getPageId());

		// 默认展开查询过滤器
		ReportFilter filter = this.getControl("reportfilterap");
		filter.setCollapse(false);
	}

	/**
	 * 供需汇总报表查询事件处理：执行日汇总报表查询，并显示供应、需求、缺少量合计
	 *
	 * @param queryParam
	 */
	@Override
	public void afterQuery(ReportQueryParam queryParam) {

		// The day summary is submitted first; doSubRptQuery also writes "detail_dataset_id" into
		// queryParam, which the next lines read.
		this.doSubRptQuery("daystatsap", queryParam);

		IDataModel model = this.getModel();
		DynamicObjectCollection sumRows = model.getEntryEntity("daysumentity");
		// The totals are written into the first row of the day sum entry.
		DynamicObject sumRow = sumRows.get(0);

		String cacheId = String.valueOf(queryParam.getCustomParam().get("detail_dataset_id"));

		// 显示结果：供应量、需求量、缺少量
		DistributeSessionlessCache sumCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
		// The query side is expected to have stored three decimal strings under the dataset id
		// with these suffixes.
		sumRow.set("requiresum", new BigDecimal((String) sumCache.get(cacheId + "_requireSum")));
		sumRow.set("supplysum", new BigDecimal((String) sumCache.get(cacheId + "_supplySum")));
		sumRow.set("reducesum", new BigDecimal((String) sumCache.get(cacheId + "_reduceSum")));

		Map<String, Object> cusParams = queryParam.getCustomParam();
		// The parameter is stored with "isRefresh" false under the page id, so later week and
		// month queries reuse it without a refresh.
		cusParams.put("isRefresh", false);
		IReportCache cache = ReportCacheManager.getInstance().getCache();
		cache.setReportQueryParam(this.getView().getPageId(), queryParam);

		// 查询成功，缓存基础资料编号，以供下次使用
		DynamicObject filter_material = (DynamicObject) this.getModel().getValue("filter_material");
		DynamicObject filter_org = (DynamicObject) this.getModel().getValue("filter_org");
		DynamicObject filter_planscope = (DynamicObject) this.getModel().getValue("filter_planscope");
		// Organization and plan scope are cached for the session only when material, organization
		// and scope are all set; afterCreateNewData restores them next time.
		if (filter_material != null && filter_org != null && filter_planscope != null) {
			SupplyDemandRptSessionCache.putCache("filter_org", filter_org.getString("id"));
			SupplyDemandRptSessionCache.putCache("filter_planscope", filter_planscope.getString("id"));
		}
	}

	/**
	 * 提交汇总报表的查询任务，并标记该报表已查询
	 *
	 * @param ctrlId
	 * @param queryParam
	 */
	private void doSubRptQuery(String ctrlId, ReportQueryParam queryParam) {
		IReportCache cache = ReportCacheManager.getInstance().getCache();
		ReportList srcRpt = this.getControl(ctrlId);
		String pageId = this.getView().getPageId();

		// 传入明细数据集的缓存ID，供汇总报表计算
		DistributeSessionlessCache sumCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
		// The detail dataset id stored per page id in the distributed cache is copied into the
		// shared query parameter, so the summary reports aggregate the same detail rows.
		queryParam.getCustomParam().put("detail_dataset_id", sumCache.get("detail_dataset_id" + pageId));

		ReportTaskParam tp = new ReportTaskParam();
		tp.setReportName(ctrlId);
		tp.setOtherParam(queryParam);
		// The task parameter is registered under page id and control id before the task is
		// submitted.
		cache.setReportTaskParam(pageId, ctrlId, tp);
		srcRpt.submitTask(queryParam, String.valueOf(this.getModel().getValue("instid")));

		IPageCache pageCache = this.getPageCache();
		String instId = String.valueOf(this.getModel().getValue("instid"));
		// The marker keyed by instid and control id is what tabSelected checks to avoid a second
		// query.
		pageCache.put(instId + ctrlId + "_query", "1");
	}

	/**
	 * Each data bind gets a fresh random instid, so page cache markers from an earlier bind no
	 * longer match and week and month will be queried again.
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		this.getModel().setValue("instid", UUID.randomUUID().toString());
		this.getView().updateView("instid");
	}

	/**
	 * Removes cache entries tied to this page and instance and drops the cached detail dataset
	 * before the form closes.
	 */
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		String instId;
		// If the model can no longer be read, the error is shown and no cleanup is done.
		try {
			instId = String.valueOf(this.getModel().getValue("instid")) + ".";
		} catch (Throwable ex) {
			this.getView().showMessage(ex.getMessage());
			return;
		}
		DistributeSessionlessCache globalCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
		globalCache.remove(instId + "queryArgs");
		globalCache.remove("detail_dataset_id" + this.getView().getPageId());

		// 删除供需明细查询的缓存数据
		String cacheId = String.valueOf(this.getQueryParam().getCustomParam().get("detail_dataset_id"));
		// The cached dataset is found through the id that doSubRptQuery put into the query
		// parameter.
		Algo.removeCacheDataSet(cacheId);
	}

	/**
	 * The two no-op display operations only switch the active tab; afterDoOperation changes which
	 * tab and button are visible.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		Object source = args.getSource();
		if (source instanceof Donothing) {
			String key = ((Donothing) source).getOperateKey();
			Tab tab = this.getControl("tabap");
			if ("displayswitch".equals(key)) {
				tab.activeTab("detailtab");
			} else if ("displayswitch2".equals(key)) {
				tab.activeTab("sumtab");
			}
			this.getView().updateView("tabap");
		}
	}

	/**
	 * Shows one tab and the button leading to the other: "displayswitch" shows details with the
	 * "show sums" button, "displayswitch2" the reverse.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String key = afterDoOperationEventArgs.getOperateKey();
		if ("displayswitch".equals(key)) {
			this.getView().setVisible(false, new String[]{"showdetails"});
			this.getView().setVisible(true, new String[]{"showsums"});
			this.getView().setVisible(false, new String[]{"sumtab"});
			this.getView().setVisible(true, new String[]{"detailtab"});
			this.getView().updateView("detailtab");
		} else if ("displayswitch2".equals(key)) {
			this.getView().setVisible(true, new String[]{"showdetails"});
			this.getView().setVisible(false, new String[]{"showsums"});
			this.getView().setVisible(true, new String[]{"sumtab"});
			this.getView().setVisible(false, new String[]{"detailtab"});
			this.getView().updateView("sumtab");
		}
	}

	/**
	 * Two passes over the page's rows: the first collects bill ids per source type, the second
	 * writes "parentnumber" and "srcorg" from the lookups made in between.
	 */
	@Override
	public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
		Map<String, Set<Long>> pnumberMap = new HashMap<>(32);
		Map<Tuple<String, String>, Set<Long>> srcOrgMap = new HashMap<>(32);
		for (DynamicObject row : rowData) {
			String srcType = row.getString("srctype");
			long billId = row.getLong("billid");
			// Only production and outsourcing stock-list rows get a parent number, read from the
			// bill's product number.
			if (TYPE_SCZJQD.equals(srcType) || TYPE_WWZJQD.equals(srcType)) {
				pnumberMap.computeIfAbsent(srcType, k -> new HashSet<>(8)).add(billId);
			}
			addToSrcOrgMap(srcOrgMap, srcType, billId);
		}
		Map<String, Map<Long, String>> idParentMap = new HashMap<>(32);
		for (Map.Entry<String, Set<Long>> entry : pnumberMap.entrySet()) {
			String key = entry.getKey();
			Set<Long> value = entry.getValue();
			// One query per source type, with all of that type's bill ids in a single IN filter.
			DataSet ds = QueryServiceHelper.queryDataSet("SupplyDemandRptFormPlugin.processRowData", key, "id,productid.number", new QFilter[]{new QFilter("id", QCP.in, value)}, null);
			try {
				Map<Long, String> idToParentMap = new HashMap<>();
				for (Row d : ds) {
					idToParentMap.put(d.getLong("id"), d.getString("productid.number"));
				}
				idParentMap.put(key, idToParentMap);
			} finally {
				if (ds != null) {
					ds.close();
				}
			}
		}
		Map<String, Map<Long, String>> srcMap = this.getSrcNameMap(srcOrgMap);
		for (DynamicObject row : rowData) {
			String srcType = row.getString("srctype");
			long billId = row.getLong("billid");
			// Rows of other source types have no parent map, so "parentnumber" is left untouched.
			Map<Long, String> idPMap = idParentMap.get(srcType);
			if (idPMap != null) {
				String pnumber = idPMap.get(billId);
				row.set("parentnumber", pnumber);
			}
			Map<Long, String> map = srcMap.get(srcType);
			// Rows whose source type has a partner field show the supplier or customer of the
			// source bill; a bill id missing from the map sets null.
			if (map != null) {
				// 来源组织编码+名称
				String srcOrg = map.get(billId);
				row.set("srcorg", srcOrg);
			}else {
				// Otherwise the row's own organization is used; null values and the literal text
				// "null" become empty, so number "null" with name "X" gives " X".
				String srcNumber = row.getString("org.number");
				String srcName = row.getString("org.name");
				srcNumber = srcNumber == null ? "" : srcNumber;
				srcNumber = srcNumber.trim().equalsIgnoreCase("null") ? "" : srcNumber;
				srcName = srcName == null ? "" : srcName;
				srcName = srcName.trim().equalsIgnoreCase("null") ? "" : srcName;
				row.set("srcorg", String.join(" ", srcNumber, srcName));
			}
		}

	}

	/**
	 * Runs one query per (type, select) pair and returns "number name" text per bill id grouped by
	 * type; each type has a single select string, so put never replaces another pair's result.
	 */
	private Map<String, Map<Long, String>> getSrcNameMap(Map<Tuple<String, String>, Set<Long>> srcOrgMap) {
		Map<String, Map<Long, String>> srcMap = new HashMap<>(32);
		for (Map.Entry<Tuple<String, String>, Set<Long>> entry : srcOrgMap.entrySet()) {
			Tuple<String, String> t = entry.getKey();
			String key = t.t1;
			String sel = t.t2;
			Set<Long> value = entry.getValue();
			DataSet ds = QueryServiceHelper.queryDataSet("SupplyDemandRptFormPlugin.srcMap", key, sel, new QFilter[]{new QFilter("id", QCP.in, value)}, null);
			try {
				Map<Long, String> idMap = new HashMap<>();
				for (Row d : ds) {
					// Entry-level partner fields can return several rows per bill id; the last row
					// read for an id wins.
					String join = String.join(" ", d.getString("number"), d.getString("name"));
					idMap.put(d.getLong("id"), join);
				}
				srcMap.put(key, idMap);
			} finally {
				if (ds != null) {
					ds.close();
				}
			}
		}

		return srcMap;
	}

	/**
	 * srcType must be non-null, because switch on a null String throws. Types without a partner
	 * field, such as stock lists and forecast data, return false and are not registered.
	 */
	private boolean addToSrcOrgMap(Map<Tuple<String, String>, Set<Long>> srcOrgMap, String srcType, long billId) {
		String sel = null;
		switch (srcType) {
			case TYPE_WWZJQD:
				sel = "orderentryid.supplier";
				break;
			case TYPE_XSDD:
				sel = "customer";
				break;
			case TYPE_WWGD:
				sel = "treeentryentity.supplier";
				break;
			case TYPE_CGDD:
				sel = "supplier";
				break;
		}
		if (sel != null) {
			// Example for purchase orders: "(supplier.name) as name,(supplier.number) as
			// number,id"; the aliases are the column names getSrcNameMap reads.
			sel = "(" + sel + ".name) as name,(" + sel + ".number) as number,id";
			Tuple<String, String> t = new Tuple<>(srcType, sel);
			srcOrgMap.computeIfAbsent(t, k -> new HashSet<>(8)).add(billId);
		}
		return sel != null;
	}

	/**
	 * Value equality lets equal (type, select) pairs share one id set in srcOrgMap.
	 */
	private static class Tuple<T1, T2> {
		final T1 t1;
		final T2 t2;

		Tuple(T1 t1, T2 t2) {
			this.t1 = t1;
			this.t2 = t2;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			Tuple<?, ?> tuple = (Tuple<?, ?>) o;
			return Objects.equals(t1, tuple.t1) &&
					Objects.equals(t2, tuple.t2);
		}

		@Override
		public int hashCode() {
			return Objects.hash(t1, t2);
		}
	}

	@Override
	public boolean verifyQuery(ReportQueryParam queryParam) {
		// Checks run in order and the first failure shows a tip and returns false, so only one
		// message appears per attempt.
		FilterInfo filter = queryParam.getFilter();
		DynamicObject org = filter.getDynamicObject("filter_org");
		if (org == null) {
			this.getView().showTipNotification(
					ResManager.loadKDString("需求组织不能为空。", "SupplyDemandRptFormPlugin_3", "mmc-mrp-formplugin",
							new Object[0]));
			return false;
		}
		// "keymaterial" is the multi-select list that materialChanged fills from the single
		// material field; more than 100 entries are refused.
		FilterItemInfo material = filter.getFilterItem("keymaterial");
		List<DynamicObject> value = (List) material.getValue();
		if (value == null || value.isEmpty()) {
			this.getView().showTipNotification(
					ResManager.loadKDString("物料不能为空。", "SupplyDemandRptFormPlugin_0", "mmc-mrp-formplugin",
							new Object[0]));
			return false;
		}
		if (value.size() > 100) {
			this.getView().showTipNotification(
					ResManager.loadKDString("最多可选100个物料。", "SupplyDemandRptFormPlugin_1", "mmc-mrp-formplugin",
							new Object[0]));
			return false;
		}

		// The range record id comes from the app parameter of the demand organization; a missing
		// value converts to 0, which finds no record and stops the query.
		AppParam appParam = new AppParam("0MBBBZ1L5IAW", org.getLong("id"));
		Map<String, Object> mrpParam = SystemParamServiceHelper.loadAppParameterFromCache(appParam);
		Long supdem_range_id = MRPUtil.convert(mrpParam.get("supdem_range_id"), 0L);
		DynamicObject dyn = BusinessDataServiceHelper.loadSingle("mrp_supdem_rangenew", "mrpplan,bizplan", new QFilter[]{new QFilter("id", QCP.equals, supdem_range_id)});
		if (dyn == null || dyn.get("mrpplan") == null || dyn.get("bizplan") == null) {
			this.getView().showTipNotification(
					ResManager.loadKDString("“计划方案”，“业务方案”为空，请在“系统参数-制造云-物料需求计划”下进行供需范围设置。", "SupplyDemandRptFormPlugin_2", "mmc-mrp-formplugin",
							new Object[0]));
			return false;
		}

		// 试算时，“计划运算号”不能为空
		if (this.isStatic() && filter.getDynamicObject("filter_log") == null) {
			this.getView().showTipNotification(
					ResManager.loadKDString("计划运算号不能为空。", "SupplyDemandRptFormPlugin_10", "mmc-mrp-formplugin",
							new Object[0]));
			return false;
		}
		return true;
	}

	/**
	 * Mirrors the single material field into the "keymaterial" collection used by verifyQuery: the
	 * collection is cleared and, for a non-null value, one entry is added; other properties are
	 * ignored.
	 */
	private void materialChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		if (!"filter_material".equals(name)) {
			return;
		}
		for (ChangeData changeSet : e.getChangeSet()) {
			DynamicObject newValue = (DynamicObject) changeSet.getNewValue();
			DynamicObjectCollection keymaterial = (DynamicObjectCollection) this.getModel().getValue("keymaterial");
			keymaterial.clear();
			if (newValue != null) {
				DynamicObject key = keymaterial.addNew();
				key.set("fbasedataid", newValue);
			}
		}

	}

	/**
	 * Fills inner cooperation type (0 becomes null) and plan type for the chosen scope. Scope type
	 * "A" reads the audited material plan visible to the organization; other types read the
	 * material plan scope entry for this scope.
	 */
	private void planScopeChanged(String name) {
		if (!"filter_planscope".equals(name)) {
			return;
		}
		DynamicObject filter_material = (DynamicObject) this.getModel().getValue("filter_material");
		DynamicObject filter_org = (DynamicObject) this.getModel().getValue("filter_org");
		DynamicObject filter_planscope = (DynamicObject) this.getModel().getValue("filter_planscope");
		if (filter_material != null && filter_org != null && filter_planscope != null) {
			String psType = filter_planscope.getString("type");
			if (!"A".equals(psType)) {
				// 从物料计划范围中获取计划类型、上游主体
				DynamicObjectCollection entrys = QueryServiceHelper.query("msplan_matplanscop", "entrymatplanscop.plantype, entrymatplanscop.planscope, entrymatplanscop.inter_assist_type", new QFilter[]{new QFilter("planscope.id", QCP.equals, filter_planscope.getLong("id")), new QFilter("createorg.id", QCP.equals, filter_org.getLong("id")), new QFilter("material.id", QCP.equals, filter_material.getLong("id"))});

				// The first entry whose scope equals the chosen one wins; with no match, both
				// fields keep their values.
				for (int i = 0; i < entrys.size(); ++i) {
					DynamicObject entry = entrys.get(i);
					if (entry.getLong("entrymatplanscop.planscope") == filter_planscope.getLong("id")) {
						Long innerCopTypeId = entry.getLong("entrymatplanscop.inter_assist_type");
						this.getModel().setValue("innercoptype", innerCopTypeId > 0L ? innerCopTypeId : null);
						this.getModel().setValue("psplantype", entry.getString("entrymatplanscop.plantype"));
						return;
					}
				}
			} else {
				DynamicObject planInfo = QueryServiceHelper.queryOne("mpdm_materialplan", "id, inter_assist_type, planmode", new QFilter[]{new QFilter("masterid.id", QCP.equals, filter_material.getLong("id")), new QFilter("status", QCP.equals, "C"), BaseDataServiceHelper.getBaseDataFilter("mpdm_materialplan", filter_org.getLong("id"))});
				// With no audited material plan, an error is shown and both derived fields keep
				// their previous values.
				if (planInfo == null) {
					this.getView().showErrorNotification(ResManager.loadKDString("未找到物料计划信息。", "MaterialPlanInfoNotFound_0", "mmc-mrp-formplugin", new Object[0]));
					return;
				}

				Long innerCopTypeId = planInfo.getLong("inter_assist_type");
				this.getModel().setValue("innercoptype", innerCopTypeId > 0L ? innerCopTypeId : null);
				this.getModel().setValue("psplantype", planInfo.getString("planmode"));
			}
		}

	}

	/**
	 * On organization or material change: re-checks the plan scope and recomputes the
	 * manufacturing strategy and its project and track number flags.
	 */
	private void resetDisplay(String name) {
		if (!"filter_material".equals(name) && !"filter_org".equals(name)) {
			return;
		}

		DynamicObject filter_material = (DynamicObject) getModel().getValue("filter_material");
		DynamicObject filter_org = (DynamicObject) getModel().getValue("filter_org");
		DynamicObject filter_planscope = (DynamicObject) this.getModel().getValue("filter_planscope");

		// 【计划范围】在 修改需求组织及物料后，判断是否还能选择：在物料计划范围内或者在默认计划范围内，则可以选择，否则清空该字段
		boolean isClearPlanScope = true;
		// The scope stays only if it is still among the material's scopes or the organization
		// default; then planScopeChanged refreshes the derived fields. Otherwise it is cleared
		// along with those fields.
		if (filter_org != null && filter_planscope != null) {
			Set<Long> ids = new HashSet<>(4);
			if (filter_material != null) {
				ids.addAll(getMaterialPlanScope(filter_material, filter_org));
			}
			ids.add(getOrgPlanScope());
			if (!ids.contains(filter_planscope.getLong("id"))) {
				this.getModel().setValue("filter_planscope", null);
			} else {
				this.planScopeChanged("filter_planscope");
				isClearPlanScope = false;
			}
		} else {
			this.getModel().setValue("filter_planscope", null);
		}

		if (isClearPlanScope) {
			this.getModel().setValue("innercoptype", null);
			this.getModel().setValue("psplantype", null);
		}

		// 选择物料后，根据需求组织查询制造策略，展示该策略中使用的跟踪号维度，未使用，不可采用，可编辑。
		boolean istracknumber = false;
		boolean isproject = false;
		DynamicObject manustrategy = null;
		if (filter_material != null && filter_org != null) {
			QFilter qFilterUseOrg = BaseDataServiceHelper.getBaseDataFilter("bd_materialinventoryinfo", filter_org.getLong("id"));
			QFilter statusFilter = new QFilter("status", QCP.equals, "C");
			statusFilter.and(new QFilter("enable", QCP.equals, "1"));
			QFilter mFilter = new QFilter("masterid", QCP.equals, filter_material.getLong("id"));
			QFilter[] filters = {statusFilter, mFilter, qFilterUseOrg};
			String select = "id,createorg,masterid,manustrategy";
			Long manustrategyId = 0L;
			DataSet dataSet = QueryServiceHelper.queryDataSet(
					this.getClass().getSimpleName(),
					"bd_materialinventoryinfo",
					select,
					filters,
					"id desc");
			try {
				// 优先取需求组织自身创建的库存信息
				while (dataSet.hasNext()) {
					Row row = dataSet.next();
					long createorg = row.getLong("createorg");
					manustrategyId = row.getLong("manustrategy");

					if (createorg == filter_org.getLong("id")) {
						break;
					}
				}
			} finally {
				if (dataSet != null) {
					dataSet.close();
				}
			}

			// 策略中勾选了“是否启用项目维度”或“是否启用跟踪号维度”
			long traceDim = 1297144009797647360L;//跟踪号维度
			long projectDim = 1297144125837025280L;//项目维度
			// A strategy id of 0 leaves both flags false and the strategy field null.
			if (manustrategyId > 0) {
				manustrategy = BusinessDataServiceHelper.loadSingle(manustrategyId, "bd_manustrategy");
				DynamicObjectCollection traceway = manustrategy.getDynamicObjectCollection("traceway");
				// Each selected tracking dimension is compared with the two fixed dimension ids;
				// both flags can be true.
				for (DynamicObject trace : traceway) {
					long id = trace.getLong("fbasedataid.id");

					if (id == traceDim) {
						istracknumber = true;
					}
					if (id == projectDim) {
						isproject = true;
					}
				}
			}
		}
		this.getModel().setValue("manustrategy", manustrategy);
		this.getModel().setValue("istracknumber", istracknumber);
		this.getModel().setValue("isproject", isproject);

	}

	/**
	 * 过滤条件变更：同步物料、计划范围、制造策略维度及采购组、采购员
	 *
	 * @param e
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String name = e.getProperty().getName();

		// 是否为试算
		if (this.isStatic()) {
			// Order matters: keymaterial is synced first, resetDisplay may itself call
			// planScopeChanged, and planScopeChanged then handles direct plan scope edits,
			// returning early for other names.
			this.materialChanged(e);
			this.resetDisplay(name);
			this.planScopeChanged(name);
		} else {
			this.materialChanged(e);
			this.resetDisplay(name);
			this.planScopeChanged(name);
		}

		if ("filter_org".equals(name) || "filter_material".equals(name)) {
			DynamicObject filter_material = (DynamicObject) this.getModel().getValue("filter_material");
			DynamicObject filter_org = (DynamicObject) this.getModel().getValue("filter_org");
			if (filter_material != null && filter_org != null) {
				Long purchaseOrgId = 0L;
				// A purchase-enabled organization is its own purchase organization; otherwise the
				// first organization returned by the relation lookup is used, or 0 if none.
				if (filter_org.getBoolean("fispurchase")) {
					purchaseOrgId = filter_org.getLong("id");
				} else {
					List<Long> purchaseOrgIds = OrgUnitServiceHelper.getAllToOrg("", "02", filter_org.getLong("id"), true);
					if (CollectionUtils.isNotEmpty(purchaseOrgIds)) {
						purchaseOrgId = purchaseOrgIds.get(0);
					}
				}
				Set<Long> materialNumberSet = new HashSet<>();
				Long materialId = filter_material.getLong("id");
				materialNumberSet.add(materialId);
				// The remote purchase service returns, per material id, a map holding
				// "operatorgroup" and "operator"; an empty or null result clears both fields.
				Map<Long, Map<String, Object>> retData = (Map) DispatchServiceHelper.invokeService("kd.scmc.pm.servicehelper", "pm", "PurApplyService", "getMaterialFitOperatorNew", new Object[]{purchaseOrgId, materialNumberSet});
				if (retData != null && !retData.isEmpty()) {
					this.getModel().setValue("purchasegroup", ((Map) retData.get(materialId)).get("operatorgroup"));
					this.getModel().setValue("purchaseperson", ((Map) retData.get(materialId)).get("operator"));
				} else {
					this.getModel().setValue("purchasegroup", null);
					this.getModel().setValue("purchaseperson", null);
				}
			} else {
				this.getModel().setValue("purchasegroup", null);
				this.getModel().setValue("purchaseperson", null);
			}

			// 试算时需求组织清空，则同时清空计划运算号
			if (this.isStatic() && "filter_org".equals(name) && this.getModel().getValue("filter_org") == null) {
				// A cleared organization also clears the log, since the log picker and verifyQuery
				// depend on trial-run context.
				this.getModel().setValue("filter_log", null);
			}
		}

	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent e) {
		// "billtag" opens the source bill; any other hyperlink field opens the detail report for
		// the clicked period.
		String key = e.getFieldName();
		if ("billtag".equals(key)) {
			Map<String, Object> para = new HashMap<>();
			String entity = e.getRowData().getString("srctype");
			// Confirms the bill still exists; a deleted bill shows a tip with the source type and
			// nothing opens.
			DynamicObject obj = QueryServiceHelper.queryOne(entity, "id", new QFilter[]{new QFilter("id", QCP.equals, Long.valueOf(e.getRowData().getString("billid")))});
			if (obj == null) {
				this.getView().showTipNotification(String.format(
						ResManager.loadKDString("%s数据已被删除。", "SupplyDemandDetailFormPlugin_0", "mmc-mrp-formplugin",
								new Object[0]),
						e.getRowData().getString("srctype")));
				return;
			}
			// Forecast data rows are redirected by getMDSData to the plan data form; other types
			// open their own entity by id.
			if (TYPE_XTYC.equals(entity)) {
				getMDSData(obj.getString("id"), para);
			} else {
				para.put("formId", entity);
				para.put("pkId", obj.getString("id"));
			}

			FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
			showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			showParameter.setStatus(OperationStatus.VIEW);
			this.getView().showForm(showParameter);
		} else {// 打开供需明细
			Map<String, Object> cusParams = new HashMap<>();
			cusParams.put("formId", "mrp_supdem_query_detail");
			// The detail report reuses the cached detail dataset of this query instead of querying
			// again.
			String cacheId = String.valueOf(this.getQueryParam().getCustomParam().get("detail_dataset_id"));
			cusParams.put("detail_dataset_id", cacheId);
			cusParams.put("isStatic", this.isStatic());
			Calendar cal = Calendar.getInstance();
			DynamicObject row = e.getRowData();
			String title = ResManager.loadKDString("供需明细（%1$s），日期：%2$s ~ %3$s",
					"SupplyDemandRptFormPlugin_5", "mmc-mrp-formplugin",
					new Object[0]);
			String type = "unknown"; // 日、周、月
			String from = "", to = "";
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			// 跟踪号、项目默认为0
			Long track = 0L, project = 0L;
			// A day link covers exactly that day, so start and end carry the same timestamp.
			if ("displayday".equals(key)) {
				Date date = (Date) row.get("day");
				cusParams.put("startdate", date.getTime());
				cusParams.put("enddate", date.getTime());
				from = to = sdf.format(date);
				type = ResManager.loadKDString("天", "SupplyDemandRptFormPlugin_6", "mmc-mrp-formplugin",
						new Object[0]);

				// The track or project cell may hold an object or a raw id; any other value leaves
				// the default 0.
				Object tmp = row.get("daytrack");
				if (tmp instanceof DynamicObject) {
					track = ((DynamicObject) tmp).getLong("id");
				} else if (tmp instanceof Long) {
					track = (Long) tmp;
				}
				tmp = row.get("dayproject");
				if (tmp instanceof DynamicObject) {
					project = ((DynamicObject) tmp).getLong("id");
				} else if (tmp instanceof Long) {
					project = (Long) tmp;
				}
			} else if ("displayweek".equals(key)) {
				Date date = (Date) row.get("week");
				cal.setTime(date);
				from = sdf.format(date);
				cusParams.put("startdate", date.getTime());
				// End is one week later minus one day, so a week starting on the 1st ends on the
				// 7th.
				cal.add(Calendar.WEEK_OF_YEAR, 1);
				cal.add(Calendar.DAY_OF_YEAR, -1);
				to = sdf.format(cal.getTime());
				cusParams.put("enddate", cal.getTime().getTime());
				type = ResManager.loadKDString("周", "SupplyDemandRptFormPlugin_7", "mmc-mrp-formplugin",
						new Object[0]);

				Object tmp = row.get("weektrack");
				if (tmp instanceof DynamicObject) {
					track = ((DynamicObject) tmp).getLong("id");
				} else if (tmp instanceof Long) {
					track = (Long) tmp;
				}
				tmp = row.get("weekproject");
				if (tmp instanceof DynamicObject) {
					project = ((DynamicObject) tmp).getLong("id");
				} else if (tmp instanceof Long) {
					project = (Long) tmp;
				}
			} else if ("displaymonth".equals(key)) {
				Date date = (Date) row.get("month");
				cal.setTime(date);
				from = sdf.format(date);
				cusParams.put("startdate", date.getTime());
				// End is one month later minus one day, so a month starting on the 1st ends on the
				// month's last day.
				cal.add(Calendar.MONTH, 1);
				cal.add(Calendar.DAY_OF_YEAR, -1);
				to = sdf.format(cal.getTime());
				cusParams.put("enddate", cal.getTime().getTime());
				type = ResManager.loadKDString("月", "SupplyDemandRptFormPlugin_8", "mmc-mrp-formplugin",
						new Object[0]);

				Object tmp = row.get("monthtrack");
				if (tmp instanceof DynamicObject) {
					track = ((DynamicObject) tmp).getLong("id");
				} else if (tmp instanceof Long) {
					track = (Long) tmp;
				}
				tmp = row.get("monthproject");
				if (tmp instanceof DynamicObject) {
					project = ((DynamicObject) tmp).getLong("id");
				} else if (tmp instanceof Long) {
					project = (Long) tmp;
				}
			}
			cusParams.put("project", project);
			cusParams.put("tracknumber", track);
			cusParams.put("innercoptype", this.getModel().getValue("innercoptype"));
			// The title pattern takes the period kind, start and end in that order.
			title = String.format(title, type, from, to);
			ReportShowParameter showParameter = new ReportShowParameter();
			ReportQueryParam param = new ReportQueryParam();
			param.setCustomParam(cusParams);
			// The detail report is opened with the same filter as the current query.
			param.setFilter(getView().getQueryParam().getFilter());
			showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			showParameter.setFormId("mrp_supdem_query_detail");
			showParameter.setCaption(title);
			showParameter.setQueryParam(param);
			this.getView().showForm(showParameter);
		}
	}

	/**
	 * Resolves the form and record to open for a forecast data row: "vertype" "0" and "1" pick two
	 * forms and any other value a third, then the first plan data record with the same "fcvrnnum"
	 * replaces the id. With no data row, the form id stays empty and the lookup uses 0.
	 */
	public static void getMDSData(String id, Map<String, Object> para) {
		Long cvrNumId = 0L;
		String formId = "";
		String newId = id;
		String algoKey = SupplyDemandRptNewFormPlugin.class.getSimpleName();
		DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, "mds_data", "id,fcvrnnum,fcvrnnum.vertype vertype", new QFilter[]{new QFilter("id", QCP.equals, Long.valueOf(id))}, null, 1);
		try {
			if (dataSet.hasNext()) {
				Row row = dataSet.next();
				cvrNumId = row.getLong("fcvrnnum");
				String vertype = row.getString("vertype");
				if ("0".equals(vertype)) {
					formId = "mds_forecastplandata";
				} else if ("1".equals(vertype)) {
					formId = "mds_mdsplandata";
				} else {
					formId = "mds_dpsplandata";
				}
			}
		} finally {
			if (dataSet != null) {
				dataSet.close();
			}
		}

		// When no plan data record shares the version, the original id is kept.
		DataSet dataSet1 = QueryServiceHelper.queryDataSet(algoKey, "mds_plandata", "id", new QFilter[]{new QFilter("fcvrnnum", QCP.equals, cvrNumId)}, null, 1);
		try {
			if (dataSet1.hasNext()) {
				Row row1 = dataSet1.next();
				newId = row1.getString("id");
			}
		}finally {
			if (dataSet1 != null) {
				dataSet1.close();
			}
		}

		para.put("pkId", newId);
		para.put("formId", formId);
	}

	/**
	 * Week and month reports run at most once per instance until beforeQuery clears their markers;
	 * the day tab needs no handling because afterQuery already submits it.
	 */
	@Override
	public void tabSelected(TabSelectEvent evt) {
		String key = evt.getTabKey();
		IPageCache cache = this.getPageCache();
		String instId = String.valueOf(this.getModel().getValue("instid"));
		// 查询周、月报表
		if ("weektab".equals(key) && cache.get(instId + "weekstatsap" + "_query") == null) {
			doSubRptQuery("weekstatsap", this.getView().getQueryParam());
		} else if ("monthtab".equals(key) && cache.get(instId + "monthstatsap" + "_query") == null) {
			doSubRptQuery("monthstatsap", this.getView().getQueryParam());
		}
	}

	@Override
	public void setSortAndFilter(List<SortAndFilterEvent> allColumns) {
		// Only columns named here get a column filter; all other columns keep their default.
		Set<String> filterKeys = new HashSet<>(16);
		filterKeys.add("rowtype");
		filterKeys.add("billdate");
		filterKeys.add("config");
		filterKeys.add("qty");
		filterKeys.add("leftqty");
		filterKeys.add("onworkqty");
		filterKeys.add("pickedqty");
		filterKeys.add("billtag");
		filterKeys.add("supplier");
		filterKeys.add("customer");
		filterKeys.add("material");
		filterKeys.add("materialname");
		filterKeys.add("unit");
		filterKeys.add("configuredcode");
		filterKeys.add("tracknumber");
		filterKeys.add("project");
		filterKeys.add("matattr");
		filterKeys.add("useorg");
		filterKeys.add("planscope");
		filterKeys.add("warehouse");
		filterKeys.add("parentnumber");
		filterKeys.add("billnumber");
		filterKeys.add("srctype");
		filterKeys.add("billstatusfield");
		filterKeys.add("relevancebill");
		for (SortAndFilterEvent evt : allColumns) {
			if (filterKeys.contains(evt.getColumnName())) {
				evt.setFilter(true);
			}
		}
	}

	/**
	 * Only the text "true" in any case gives true; a missing parameter becomes the string "null"
	 * and so false.
	 */
	private boolean isStatic() {
		Object data = this.getView().getFormShowParameter().getCustomParam("isStatic");
		Boolean isStatic = Boolean.valueOf(String.valueOf(data));
		return isStatic == null ? false : isStatic.booleanValue();
	}

}
