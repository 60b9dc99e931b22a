/*
 * Builds the organization filter for the initialization list, checks an init request against
 * existing data, and then runs it. filterContainerInit rebuilds the first common filter column
 * whose field starts with "org" from enabled plan-view organizations the user may access, and
 * picks a default. beforeDoOperation scans the selected rows, drops rows that must not run, and
 * stores the calculation-plan id and remaining ids in the page cache. If any row needs a warning,
 * it cancels the operation and asks for confirmation. invokeInitOp reads that cache, so it must
 * run after beforeDoOperation. It is reached from afterDoOperation on a successful init, or from
 * confirmCallBack on a yes.
 */
package kd.mmc.mrp.formplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.mmc.mrp.business.helper.MRPInitHelper;
import kd.mmc.mrp.business.helper.PlanViewOrgHelper;
import kd.mmc.mrp.common.enums.InitContextEnum;

/**
 * 运算方案初始化
 */
public class MRPInitDataList extends AbstractListPlugin {
	private static final String INIT_CONFIG = "init_config"; // 按钮的标识key
	private static final String INIT = "init"; // 按钮的标识key
	private static final String REFRESH = "refresh"; // 按钮的标识key
	private static final String MRP_INITDATA = "mrp_initdata";// 初始化实体ID
	/**
	 * Page cache keys that carry state from beforeDoOperation to invokeInitOp across the
	 * confirmation round trip.
	 */
	private static final String CALC_PLAN_ID = "calcPlanId";
	private static final String INIT_IDS = "init_ids";

	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
		// Holds the pks of the organizations offered in the combo, so the current organization can
		// be matched against them when choosing a default.
		List<Object> orgPks = new ArrayList<>(16);
		for (FilterColumn filterColumn : args.getFilterContainerInitEvent().getCommonFilterColumns()) {
			CommonFilterColumn columnFilter = (CommonFilterColumn) filterColumn;
            // Only the first matching column is rebuilt, because the break at the end of the body
            // leaves the loop after it.
            if (!columnFilter.getFieldName().startsWith("org")) {
                continue;
            }

            // 根据计划视图配置信息动态设置组织下拉框
            Set<Long> orgIds = PlanViewOrgHelper.getOrgIdsByPlanView();
            // 获取当前用户ID
            Long uid = RequestContext.get().getCurrUserId();
            // 获取用户有权限的组织
            HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(uid,
                    BizAppServiceHelp.getAppIdByAppNumber("mrp"), MRP_INITDATA,
                    "47150e89000000ac");
            // Existing items are cleared before rebuilding, so only organizations passing every
            // filter below remain.
            columnFilter.getComboItems().clear();
            List<ComboItem> comboItems = new ArrayList<>(16);
            List<QFilter> qfilters = new ArrayList<>(3);
            QFilter permFilter = null;
            // A user with rights on all organizations gets no id filter here, so only the enabled
            // and plan-view filters apply.
            if (!result.hasAllOrgPerm()) {
                permFilter = new QFilter("id", "in", result.getHasPermOrgs());
                qfilters.add(permFilter);
            }
            QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
            QFilter pkFilter = new QFilter("id", "in", orgIds);
            qfilters.add(enableFilter);
            qfilters.add(pkFilter);
            Map<Object, DynamicObject> orgMap = BusinessDataServiceHelper.loadFromCache("bos_org",
                    qfilters.toArray(new QFilter[0]));
            // 设置过滤组织的下拉框
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("bos_org");
            DynamicObjectCollection orgColl = new DynamicObjectCollection(mainEntityType, null);
            // A null cache result leaves the collection empty, which yields no combo items and the
            // default of 0 below.
            if (orgMap != null) {
                orgColl.addAll(orgMap.values());
            }
            for (DynamicObject org : orgColl) {
                Object orgPk = org.getPkValue();
                orgPks.add(orgPk);
                comboItems.add(new ComboItem(new LocaleString(org.getLocaleString("name").toString()), orgPk.toString()));
            }
            // 用户有权限的组织列表
            columnFilter.setComboItems(comboItems);

            // 当前组织若在可选组织内，则取当前组织，否则取首个
            List<Object> defaultOrg = new ArrayList<>();
            long currentOrgId = RequestContext.get().getOrgId();
            // Pks are compared as Long values parsed from their string form. For example, with
            // current org 100 and items 100 and 200 the default is 100; with current org 300 it
            // falls back to the first item.
            boolean match = orgPks.stream().map((orgPkValue) -> Long.valueOf(orgPkValue.toString())).anyMatch((orgIdValue) -> orgIdValue.equals(currentOrgId));
            if (!ObjectUtils.isEmpty(orgColl)) {
                defaultOrg.add(match ? String.valueOf(currentOrgId) : String.valueOf(orgColl.get(0).getPkValue()));
            } else {
                // With no organizations available, the default is 0, the same value checkUseOrg
                // rejects as no organization chosen.
                defaultOrg.add(String.valueOf(0));
            }
            //设置默认值
            columnFilter.setDefaultValues(defaultOrg);
            break;
			
		}
	}

	@Override
	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
		super.filterContainerBeforeF7Select(args);
		String field = args.getFieldName();
        // Any F7 on a field whose name contains "org" is limited to plan-view organizations; user
        // permissions are not added to this filter.
        if (field != null && field.contains("org")) {
            Set<Long> orgIds = PlanViewOrgHelper.getOrgIdsByPlanView();
            QFilter orgFilter = new QFilter("id", "in", orgIds);
            args.addCustomQFilter(orgFilter);
        }
		
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);

		FormOperate op = (FormOperate) args.getSource();
		String key = op.getOperateKey();
		IListView listView = (IListView) getView();
		List<Long> selectedMainOrgIds = listView.getSelectedMainOrgIds();
		ListSelectedRowCollection selectedRows = listView.getSelectedRows();

		// Only operations of type donothing are gated by the organization check; when it fails,
		// checkUseOrg has already shown a tip and cancelled.
		if (StringUtils.equalsIgnoreCase(op.getType(), "donothing") && !checkUseOrg(selectedMainOrgIds, args)) {
			return;
		}

		// The first selected main organization is the one every existence check below runs
		// against.
		Long useOrgId = selectedMainOrgIds.get(0);
		if (StringUtils.equalsIgnoreCase(key, INIT)) {
			StringBuilder msg = new StringBuilder(), grossMsg = new StringBuilder(), calcMsg = new StringBuilder();
			// The list is mutable, because rows are removed from it as they are excluded, and the
			// result is what gets cached.
			List<Long> ids = getPkValues(selectedRows);
			QFilter qFilter = new QFilter("id", "in", ids);
			Long calcId = 0L, mtoId = 0L;
			boolean hasMto = false;
			QFilter globalFilter = new QFilter("entryentity.runtype", "=", "mrp_globalplan");
			QFilter simulationFilter = new QFilter("entryentity.runtype", "=",
					"mrp_simulation");
			QFilter selectPlanFilter = new QFilter("entryentity.runtype", "=",
					"mrp_selectbillplan");
			QFilter selectMaterialFilter = new QFilter("entryentity.runtype", "=",
					"mrp_selectmaterialplan");
			QFilter qtFilter = new QFilter("entryentity.runtype", "=",
					"mrp_cps_runner");
			// 判断毛需求初始化的值是否存在数据，存在则不允许初始化。
			try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), MRP_INITDATA,
					"id,inittype,initstatus", new QFilter[] { qFilter }, null);) {
				while (dataSet.hasNext()) {
					Row row = dataSet.next();
					String inittype = row.getString("inittype");
					String initstatus = row.getString("initstatus");
					Long id = row.getLong("id");
					InitContextEnum initContextEnum = InitContextEnum.fromName(inittype);
					// For algorithm-module rows, collects the run types that already have audited,
					// enabled calculation-plan config for the organization. If any exist, the
					// warning is added and this row's id becomes calcId; if several such rows
					// qualify, the last one read wins.
					if (initContextEnum == InitContextEnum.AlgoModule
							|| initContextEnum == InitContextEnum.QTAlgoModule) {
						StringBuilder type = new StringBuilder();
						if (initContextEnum == InitContextEnum.AlgoModule) {
							appendCalcTypeMsg(type, useOrgId, globalFilter,
									ResManager.loadKDString("【全局计划】", "MRPInitDataList_7",
											"mmc-mrp-formplugin", new Object[0]));
							appendCalcTypeMsg(type, useOrgId, simulationFilter,
									ResManager.loadKDString("【模拟计划】", "MRPInitDataList_8",
											"mmc-mrp-formplugin", new Object[0]));
							appendCalcTypeMsg(type, useOrgId, selectPlanFilter,
									ResManager.loadKDString("【选单计划】", "MRPInitDataList_9",
											"mmc-mrp-formplugin", new Object[0]));
							appendCalcTypeMsg(type, useOrgId, selectMaterialFilter,
									ResManager.loadKDString("【选料计划】", "MRPInitDataList_10",
											"mmc-mrp-formplugin", new Object[0]));
						} else {
							appendCalcTypeMsg(type, useOrgId, qtFilter,
									ResManager.loadKDString("【齐套分析】", "MRPInitDataList_11",
											"mmc-mrp-formplugin", new Object[0]));
						}
						if (type.length() > 0) {
							calcMsg.append(String.format(
									ResManager.loadKDString(
											"计算方案配置存在运行方式为%1$s，且已审核、可用的数据，不进行初始化操作。%2$s算法模型中业务方案配置、算法注册配置已初始化，是否继续进行初始化？如选择是，则覆盖已有数据。",
											"MRPInitDataList_0", "mmc-mrp-formplugin", new Object[0]),
									type.toString(), "\r\n"));
							calcId = id;
						}
					} else if (initContextEnum == InitContextEnum.GrossDemand
							&& checkIsExist("mrp_grossdemand_define", useOrgId, false, null)) {
						grossMsg.append(ResManager.loadKDString("毛需求定义存在可用的数据，不进行初始化操作。",
								"MRPInitDataList_1", "mmc-mrp-formplugin", new Object[0]));
						ids.remove(id);
					} else if (initContextEnum == InitContextEnum.MTOStrategy) {
						hasMto = true;
						mtoId = id;
					} else if (StringUtils.equals(initstatus, "1")) {
						if (msg.length() > 0) {
							msg.append('，');
						}
						msg.append(inittype);
					}
				}
			}
			// When no ids remain, the gross-demand message is shown and the operation is
			// cancelled, with no confirmation offered.
			if (ids.isEmpty()) {
				this.getView().showMessage(grossMsg.toString());
				args.setCancel(true);
				return;
			}
			// Removing the MTO id after the empty check can leave ids empty; invokeInitOp then
			// returns early without initializing, refreshing or notifying.
			if (hasMto) {
				this.getView().showTipNotification(ResManager.loadKDString("制造策略不进行初始化操作，忽略该初始化项。",
						"MRPInitDataList_2", "mmc-mrp-formplugin", new Object[0]));
				ids.remove(mtoId);
			}

			// Both values are cached before any confirmation, so the afterDoOperation path and the
			// confirm path read the same data. calcId stays 0 when no algorithm row found existing
			// config.
			this.getPageCache().put(CALC_PLAN_ID, calcId.toString());
			this.getPageCache().put(INIT_IDS, SerializationUtils.toJsonString(ids));
			// Any warning cancels the operation and asks instead. With no warning, the operation
			// proceeds and afterDoOperation calls invokeInitOp.
			if (msg.length() > 0 || grossMsg.length() > 0 || calcMsg.length() > 0) {
				if (msg.length() > 0) {
					msg.append(ResManager.loadKDString("已初始化，是否继续进行初始化？如选择是，则覆盖已有数据。",
							"MRPInitDataList_3", "mmc-mrp-formplugin", new Object[0]));
				}
				// The callback id is the operate key, which confirmCallBack compares with INIT
				// before running the init.
				ConfirmCallBackListener confirmCallBack = new ConfirmCallBackListener(key, this);
				confirmCallBack.setView(getView());

				// Warnings are shown in a fixed order: gross demand, then calculation plan, then
				// already-initialized items, each on its own line.
				StringBuilder tip = new StringBuilder();
				if (grossMsg.length() > 0) {
					tip.append(grossMsg).append("\r\n");
				}
				if (calcMsg.length() > 0) {
					tip.append(calcMsg).append("\r\n");
				}
				if (msg.length() > 0) {
					tip.append(msg).append("\r\n");
				}

				this.getView().showConfirm(tip.toString(), MessageBoxOptions.YesNo, confirmCallBack);

				args.setCancel(true);
				return;
			}
		}
	}

	/**
	 * Appends the label when audited, enabled calculation-plan config with the given run type
	 * exists for the organization, joining labels with a full-width comma. For example, if global
	 * and simulation exist, the result is the two labels separated by "，".
	 */
	private void appendCalcTypeMsg(StringBuilder type, long useOrgId, QFilter filter, String msg) {
		if (checkIsExist("mrp_calplanconfig", useOrgId, true, filter)) {
			if (type.length() > 0) {
				type.append('，');
			}
			type.append(msg);
		}
	}

	/**
	 * Fails when zero or several main organizations are selected, or when the single one is 0, the
	 * default used when no organization is available.
	 */
	private boolean checkUseOrg(List<Long> selectedMainOrgIds, BeforeDoOperationEventArgs args) {
		if (selectedMainOrgIds.size() != 1 || selectedMainOrgIds.get(0).equals(0L)) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择计划组织。", "MRPInitDataList_4",
					"mmc-mrp-formplugin", new Object[0]));
			args.setCancel(true);
			return false;
		}
		return true;
	}

	/**
	 * Each primary key is cast to Long, so rows must carry Long keys.
	 */
	private List<Long> getPkValues(ListSelectedRowCollection selectedRows) {
		List<Long> ids = new ArrayList<>(selectedRows.size());
		for (ListSelectedRow row : selectedRows) {
			Long id = (Long) row.getPrimaryKeyValue();
			ids.add(id);
		}
		return ids;
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		String key = e.getOperateKey();
		// Each follow-up runs only when the platform reports the operation as successful; an init
		// cancelled in beforeDoOperation reaches invokeInitOp only through confirmCallBack.
		if (StringUtils.equalsIgnoreCase(key, INIT_CONFIG) && e.getOperationResult().isSuccess()) {
			invokeInitConfigOp();
		} else if (StringUtils.equalsIgnoreCase(key, INIT) && e.getOperationResult().isSuccess()) {
			invokeInitOp();
		}
	}

	// 调用初始化配置
	private void invokeInitConfigOp() {
		IListView listView = (IListView) getView();
		List<Long> selectedMainOrgIds = listView.getSelectedMainOrgIds();
		// With no organization selected, it returns without initializing or refreshing.
		if (selectedMainOrgIds.isEmpty()) {
			return;
		}
		MRPInitHelper.initConfigData(selectedMainOrgIds.get(0));
		getView().invokeOperation(REFRESH);
	}

	// 调用初始化数据
	private void invokeInitOp() {
		IListView listView = (IListView) getView();
		List<Long> selectedMainOrgIds = listView.getSelectedMainOrgIds();
		List<Long> ids = null;
		if (!selectedMainOrgIds.isEmpty()) {
			Long useOrgId = selectedMainOrgIds.get(0);
			// A blank cache entry leaves calcId at 0.
			String calcStr = getPageCache().get(CALC_PLAN_ID);
			long calcId = 0L;
			if (StringUtils.isNotBlank(calcStr)) {
				calcId = Long.parseLong(calcStr);
			}
			String jsonStr = getPageCache().get(INIT_IDS);
			if (StringUtils.isNotBlank(jsonStr)) {
				ids = SerializationUtils.fromJsonStringToList(jsonStr, Long.class);
			}
			// With no remaining ids, it returns before the refresh and the success notification.
			if (ids == null || ids.isEmpty()) {
				return;
			}
			MRPInitHelper.initMrpData(useOrgId, ids, calcId,getView().getFormShowParameter().getAppId());
		}
		// The refresh and success notification also run when no main organization is selected,
		// because only the init call sits inside the check.
		getView().invokeOperation(REFRESH);
		
	    getView().showSuccessNotification(ResManager.loadKDString("初始化成功。", "MRPInitDataList_5",
                "mmc-mrp-formplugin", new Object[0]));
	}
	
	

	/**
	 * 指定组织下的实体是否存在可用数据
	 */
	private boolean checkIsExist(String entity, long org, boolean isCheckStatus, QFilter otherFilter) {
		// Matches records created by the organization that are enabled ("1"). When isCheckStatus
		// is set, they must also be audited ("C"). An optional extra filter is ANDed on, and the
		// result is a plain exists query.
		QFilter qFilter = new QFilter("createorg", "=", org);
		if (isCheckStatus) {
			qFilter.and(new QFilter("status", "=", "C"));
		}
		qFilter.and(new QFilter("enable", "=", "1"));
		if (otherFilter != null) {
			qFilter.and(otherFilter);
		}
		return QueryServiceHelper.exists(entity, new QFilter[] { qFilter });
	}
	
	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		super.confirmCallBack(e);
		// Runs the init only for a yes on the confirmation raised under the INIT key; page-cache
		// state from beforeDoOperation supplies the ids.
		if (e.getResult() == MessageBoxResult.Yes && INIT.equals(e.getCallBackId())) {
			invokeInitOp();
		}
	}

}
