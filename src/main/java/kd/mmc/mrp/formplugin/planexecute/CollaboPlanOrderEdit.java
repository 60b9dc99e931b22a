package kd.mmc.mrp.formplugin.planexecute;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Audit;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.Submit;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.mmc.mrp.common.util.ControlUtil;
import kd.mpscmm.common.enums.MaterialAttrEnum;
import kd.mpscmm.msplan.mrp.business.helper.PlanOrderHelper;
import kd.mpscmm.msplan.mrp.business.helper.PlanScopeHelper;

/**
 * Serves as both form plug-in and F7 listener: registerListener hands this instance to each lookup
 * control, so every lookup on those fields reaches beforeF7Select.
 */
public class CollaboPlanOrderEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {
    /**
     * Entity name for material plan data, passed to PlanOrderHelper.getMaterialInfo by
     * getMaterialPlan.
     */
    private static final String MPDM_MATERIAL_PLAN = "mpdm_materialplan";
    /**
     * Callback id that links the confirm box opened in inwareHouseChange to the branch in
     * confirmCallBack; both sides must use the same string.
     */
    private static final String INWAREHOUSECONFIRMCALLBACK = "inwareHouseconfirmCallBack";
    private static final Log log = LogFactory.getLog(CollaboPlanOrderEdit.class);
    /**
     * Page cache key under which isEnablePlanScope keeps the switch as the text "true" or "false",
     * so the helper is not asked again while that value is present.
     */
    private static final String CACHE_ENABLE_PLAN_SCOPE = "cacheEnablePlanScope";
    /**
     * Bill status codes checked by setLockAndVisible; any one of the three locks the form.
     */
    private static final String BILL_STATUS_CLOSE = "D";
    private static final String BILL_STATUS_INVALID = "E";
    private static final String BILL_STATUS_EXPIRE = "F";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A new bill gets its default plan scope from the org already in the model; if no org is
        // set yet, setDefPlanscope does nothing.
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        setDefPlanscope(org);
    }

    /**
     * Writes the org's default plan scope id from PlanScopeHelper.getPlanScope; skipped when the
     * org is null or the plan-scope switch is off, leaving planscope as it was.
     */
    private void setDefPlanscope(DynamicObject org) {
        boolean enablePlanScope = isEnablePlanScope();
        if (org == null || !enablePlanScope) {
            return;
        }
        Long orgId = org.getLong("id");
        Long planScopeId = PlanScopeHelper.getPlanScope(orgId);
        this.getModel().setValue("planscope", planScopeId);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The material control is optional here, but configuredcode, materialplanid and planscope
        // below are used without a null check, so the form must contain those three.
        if (this.getControl("materiel") != null) {
            BasedataEdit materiel = this.getControl("materiel");
            materiel.addBeforeF7SelectListener(this);
        }
        BasedataEdit configuredcode = this.getControl("configuredcode");
        configuredcode.addBeforeF7SelectListener(this);
        BasedataEdit materialplanid = this.getControl("materialplanid");
        materialplanid.addBeforeF7SelectListener(this);
        // 计划范围
        BasedataEdit planscope = this.getControl("planscope");
        planscope.addBeforeF7SelectListener(this);
        // 入库仓库
        BasedataEdit inwarehouse = this.getControl("inwarehouse");
        // The four warehouse and location controls are optional; each is wired only when the form
        // has it.
        if (inwarehouse != null) {
            inwarehouse.addBeforeF7SelectListener(this);
        }
        // 入库库位
        BasedataEdit inwarelocation = this.getControl("inwarelocation");
        if (inwarelocation != null) {
            inwarelocation.addBeforeF7SelectListener(this);
        }
        // 供货仓库
        BasedataEdit supplyWareHouse = this.getControl("supplywarehouse");
        if (supplyWareHouse != null) {
            supplyWareHouse.addBeforeF7SelectListener(this);
        }
        // 供货库位
        BasedataEdit supplyLocation = this.getControl("supplylocation");
        if (supplyLocation != null) {
            supplyLocation.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 设置转移数量字段可见
        setTransferQtyVisible();
        // 设置界面锁定和可见性
        setLockAndVisible();
    }

    /**
     * 设置转移数量字段可见
     */
    private void setTransferQtyVisible() {
        // Shows transferqty and residualtransferqty only for status C, D or E. Example: status A,
        // or a null status, gives false and hides both.
        String billStatus = (String) this.getModel().getValue("billstatus");
        Set<String> showFieldStatus = new HashSet<>(4);
        showFieldStatus.add("C");
        showFieldStatus.add("D");
        showFieldStatus.add("E");
        boolean showField = showFieldStatus.contains(billStatus);
        this.getView().setVisible(showField, new String[]{"transferqty", "residualtransferqty"});
    }

    /**
     * 设置界面锁定和可见性
     */
    private void setLockAndVisible() {
        // Statuses D, E and F disable the content panel and hide the editing toolbar buttons; any
        // other status enables and shows them again, which is why this also runs after each
        // operation. Status C shows the transfer quantities but stays editable.
        String billStatus = (String) this.getModel().getValue("billstatus");
        boolean isInvalidOrClose = BILL_STATUS_INVALID.equals(billStatus) || BILL_STATUS_CLOSE.equals(billStatus) || BILL_STATUS_EXPIRE.equals(billStatus);
        this.getView().setEnable(!isInvalidOrClose, new String[]{"contentpanelflex"});
        this.getView().setVisible(!isInvalidOrClose, new String[]{"bar_del", "bar_save", "bar_modify", "bar_submit", "bar_audit", "bar_submitandnew",
                "bar_invalid", "baritemap"});
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // Each helper either cancels the lookup with a tip or appends filters to qfilters;
        // materialplanid gets no extra filter, and other keys pass through unchanged.
        Control con = (Control) e.getSource();
        String key = con.getKey();
        List<QFilter> qfilters = new ArrayList<>();
        // The cast assumes every registered control opens a list; the filter additions at the end
        // rely on it.
        ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
        if (key.equals("materiel")) {
            // 选中物料
            this.beforeMaterialSelect(e, qfilters);
        } else if (key.equals("configuredcode")) {
            this.beforeConfiguredcodeSelect(e, qfilters);
        } else if (key.equals("materialplanid")) {
            // 不加额外过滤
        } else if (key.equals("planscope")) {
            this.beforePlanScopeSelect(e, qfilters);
        } else if (StringUtils.equalsIgnoreCase(key, "inwarehouse")) {
            this.beforeInwareHouseSelect(e, qfilters);
        } else if (StringUtils.equalsIgnoreCase(key, "inwarelocation")) {
            this.beforeInwareLocationSelect(e, qfilters);
        } else if (StringUtils.equalsIgnoreCase(key, "supplywarehouse")) {
            this.beforeSupplyWarehouseSelect(e, qfilters);
        } else if (StringUtils.equalsIgnoreCase(key, "supplylocation")) {
            this.beforeSupplyLocationSelect(e, qfilters);
        }
        // Filters are appended only after the helper has run, so for the two warehouse lookups,
        // whose helpers clear the existing list filters, the collected filters are the only ones
        // left.
        if (!qfilters.isEmpty()) {
            listShowParameter.getListFilterParameter().getQFilters().addAll(qfilters);
        }

    }

    /**
     * 供应库位选中过滤
     *
     * @param evt
     * @param filters
     */
    private void beforeSupplyLocationSelect(BeforeF7SelectEvent evt, List<QFilter> filters) {
        // Limits supply locations to those listed on the chosen supply warehouse's entry rows. The
        // warehouse is queried by id with its entry fields, and each returned row holds one
        // entry's location id. Example: entries with locations 11, none and 12 give the filter id
        // in (11, 12).
        DynamicObject supplyWarehouse = (DynamicObject) this.getModel().getValue("supplywarehouse");
        if (supplyWarehouse == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先录入供货仓库。",
                "CollaboPlanOrderEdit_10", "mmc-mrp-formplugin", new Object[0]));
            evt.setCancel(true);
            return;
        }
        QFilter warehouseFilter = new QFilter("id", "=", supplyWarehouse.getLong("id"));
        DynamicObjectCollection warehouseList = QueryServiceHelper.query(
                "bd_warehouse", "entryentity.*,entryentity.location.*",
                new QFilter[]{warehouseFilter});
        List<Long> locationIdList = new ArrayList<>();
        for (DynamicObject warehouse : warehouseList) {
            if (warehouse.get("entryentity.location.id") != null) {
                locationIdList.add(warehouse.getLong("entryentity.location.id"));
            }
        }
        QFilter locationFilter = new QFilter("id", "in", locationIdList);
        filters.add(locationFilter);
    }

    /**
     * 供应仓库过滤
     *
     * @param evt
     * @param filters
     */
    private void beforeSupplyWarehouseSelect(BeforeF7SelectEvent evt, List<QFilter> filters) {
        // Requires a material, then a supply org, and cancels with a tip at the first one missing.
        // The warehouse list is then scoped to the supply org unit: its id goes to
        // PlanScopeHelper.getInwareHouses, to setUseOrgId and to the base-data filter. With no
        // supply org unit, the id is 0 in all three.
        DynamicObject material = (DynamicObject) this.getModel().getValue("materiel");
        if (material == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先录入物料。",
                "CollaboPlanOrderEdit_14", "mmc-mrp-formplugin", new Object[0]));
            evt.setCancel(true);
            return;
        }
        DynamicObject supplyOrg = (DynamicObject) this.getModel().getValue("supplyorg");
        if (supplyOrg == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先录入供应组织。",
                "CollaboPlanOrderEdit_9", "mmc-mrp-formplugin", new Object[0]));
            evt.setCancel(true);
            return;
        }
        DynamicObject supplyOrgUnit = (DynamicObject) this.getModel().getValue("supplyorgunitid");
        long supplyOrgUnitId = supplyOrgUnit == null ? 0 : supplyOrgUnit.getLong("id");
        List<Long> supplyWarehouseIdList = PlanScopeHelper.getInwareHouses(supplyOrgUnitId);
        ListShowParameter lsp = (ListShowParameter) evt.getFormShowParameter();
        // Clearing drops the filters the list already carried, so only the two added below,
        // appended later by beforeF7Select, restrict the list.
        lsp.getListFilterParameter().getQFilters().clear();
        lsp.setUseOrgId(supplyOrgUnitId);
        QFilter qFilter = new QFilter("id", "in", supplyWarehouseIdList);
        filters.add(qFilter);
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("bd_warehouse", supplyOrgUnitId);
        filters.add(baseDataFilter);

    }

    /**
     * Same pattern as the supply warehouse lookup, but scoped to the demand org. The org is read
     * without a null check: a material is required just above, and beforeMaterialSelect lets a
     * material be picked through its lookup only once the demand org is set.
     */
    private void beforeInwareHouseSelect(BeforeF7SelectEvent evt, List<QFilter> qfilters) {
        DynamicObject material = (DynamicObject) this.getModel().getValue("materiel");
        if (material == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先录入物料。",
                "CollaboPlanOrderEdit_14", "mmc-mrp-formplugin", new Object[0]));
            evt.setCancel(true);
            return;
        }
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        Long orgId = Long.valueOf(org.getPkValue().toString());
        List<Long> inwareHouses = PlanScopeHelper.getInwareHouses(orgId);
        ListShowParameter lsp = (ListShowParameter) evt.getFormShowParameter();
        lsp.getListFilterParameter().getQFilters().clear();
        lsp.setUseOrgId(orgId);
        QFilter qFilter = new QFilter("id", "in", inwareHouses);
        qfilters.add(qFilter);
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("bd_warehouse", orgId);
        qfilters.add(baseDataFilter);
    }

    /**
     * Restricts receiving locations to those on the chosen receiving warehouse's entry rows, the
     * same way as beforeSupplyLocationSelect; rows without a location are skipped.
     */
    private void beforeInwareLocationSelect(BeforeF7SelectEvent evt, List<QFilter> qfilters) {
        DynamicObject inwareHouse = (DynamicObject) this.getModel().getValue("inwarehouse");
        if (inwareHouse == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先录入仓库。",
                "CollaboPlanOrderEdit_15", "mmc-mrp-formplugin", new Object[0]));
            evt.setCancel(true);
            return;
        }
        QFilter stockfilter = new QFilter("id", "=", inwareHouse.getLong("id"));
        DynamicObjectCollection stocks = QueryServiceHelper.query(
                "bd_warehouse", "entryentity.*,entryentity.location.*",
                new QFilter[]{stockfilter});
        List<Long> idlists = new ArrayList<>();
        for (int i = 0; i < stocks.size(); i++) {
            DynamicObject object = stocks.get(i);
            if (object.get("entryentity.location.id") != null) {
                idlists.add((Long) object.get("entryentity.location.id"));
            }
        }
        QFilter indexfilter = new QFilter("id", "in", idlists);
        qfilters.add(indexfilter);
    }

    /**
     * Needs the demand org; the material is optional. The org's scopes from getPlanScopes with a
     * null filter are always added as an id filter. With a material, a second filter is added
     * alongside it: type "A", or an id among the scopes defined for that org and material.
     */
    private void beforePlanScopeSelect(BeforeF7SelectEvent e, List<QFilter> qfilters) {
        DynamicObject material = (DynamicObject) this.getModel().getValue("materiel");
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        if (org == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请录入需求组织。",
                "CollaboPlanOrderEdit_16", "mmc-mrp-formplugin", new Object[0]));
            e.setCancel(true);
            return;
        }
        List<Long> orgIds = new ArrayList<>(2);
        orgIds.add(org.getLong("id"));
        if (material != null) {
            QFilter qFilterType = new QFilter("type", "=", "A");
            List<Long> planScopesByMaterial = PlanScopeHelper.getPlanScopes(orgIds, material.getLong("id"));
            qfilters.add(qFilterType.or("id", "in", planScopesByMaterial));
        }
        List<Long> defPlanScopeIds = PlanScopeHelper.getPlanScopes(orgIds, (QFilter) null);
        QFilter qFilter = new QFilter("id", "in", defPlanScopeIds);
        qfilters.add(qFilter);
    }

    /**
     * A configuration code can only be picked for the material already on the bill; the lookup is
     * cancelled until one is set.
     */
    private void beforeConfiguredcodeSelect(BeforeF7SelectEvent evt, List<QFilter> qfilters) {
        DynamicObject material = (DynamicObject) this.getModel().getValue("materiel");
        if (material == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先录入物料编码",
                "CollaboPlanOrderEdit_7", "mmc-mrp-formplugin", new Object[0]));
            evt.setCancel(true);
            return;
        }
        Long materialId = material.getLong("id");
        qfilters.add(new QFilter("material.id", "=", materialId));
    }

    /**
     * Adds no filter; it only blocks the material lookup until the demand org and then the supply
     * org are set. Later handlers read both orgs without null checks and rely on this.
     */
    private void beforeMaterialSelect(BeforeF7SelectEvent evt, List<QFilter> qfilters) {
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (org == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先录入需求组织。",
                "CollaboPlanOrderEdit_5", "mmc-mrp-formplugin", new Object[0]));
            evt.setCancel(true);
            return;
        }
        DynamicObject supplyOrg = (DynamicObject) this.getModel().getValue("supplyorg");
        if (supplyOrg == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先录入供应组织。",
                "CollaboPlanOrderEdit_9", "mmc-mrp-formplugin", new Object[0]));
            evt.setCancel(true);
            return;
        }
    }

    /**
     * 根据需求组织和物料获取物料计划信息
     *
     * @param orgId
     * @param materialId
     * @return
     */
    private DynamicObject getMaterialPlan(Long orgId, Long materialId) {
        // The helper takes the material id first, the reverse of this method's parameters. The
        // selected fields include materialattr and supplynetwork, which handleMaterialChanged
        // reads; the page cache is handed to the helper as well.
        return PlanOrderHelper.getMaterialInfo(materialId, orgId, MPDM_MATERIAL_PLAN,
                "masterid,id,createorg,plantags,materialattr,supplynetwork", this.getPageCache(), null, false);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        // For save, submit and audit only. A missing org counts as 0, and the check needs a
        // non-zero demand org, so two empty orgs pass. Example: demand 5 and supply 5 cancels with
        // an error; demand 5 and supply 0 passes.
        if (e.getSource() instanceof Save || e.getSource() instanceof Submit || e.getSource() instanceof Audit) {
            long orgId = this.getModel().getValue("org") == null ? 0
                    : ((DynamicObject) this.getModel().getValue("org")).getLong("id");
            long supplyorgId = this.getModel().getValue("supplyorg") == null ? 0
                    : ((DynamicObject) this.getModel().getValue("supplyorg")).getLong("id");
            if (orgId != 0 && orgId == supplyorgId) {
                this.getView().showErrorNotification(ResManager.loadKDString("需求组织不得与供应组织相同。",
                    "CollaboPlanOrderEdit_4", "mmc-mrp-formplugin", new Object[0]));
                e.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // An operation can change billstatus, so both view-state helpers run again to match the
        // new status.
        super.afterDoOperation(args);
        // 设置转移数量字段可见
        setTransferQtyVisible();
        // 设置界面锁定和可见性
        setLockAndVisible();
    }

    /**
     * Reacts to a new receiving warehouse. A cleared warehouse resets the plan scope to the org
     * default (switch on only) and clears the receiving org and location. With the switch off, the
     * demand org becomes the receiving org. With it on, the plan scope and receiving org come from
     * the warehouse. A scope not defined for the org and material falls back to the default. If
     * the resulting scope equals the current one it is applied at once; otherwise the values are
     * put in the page cache and the user is asked, and confirmCallBack applies them on Yes.
     */
    private void inwareHouseChange(Object oldObject, Object newObject, DynamicObject dataEntity) {
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        Long orgId = org.getLong("id");
        Long defPlanScopeId = PlanScopeHelper.getPlanScope(orgId);
        DynamicObject nowPlanScope = (DynamicObject) this.getModel().getValue("planscope");
        DynamicObject material;
        boolean enablePlanScope = isEnablePlanScope();
        if (!(newObject instanceof DynamicObject)) {
            if (enablePlanScope) {
                this.getModel().setValue("planscope", defPlanScopeId);
            }
            this.getModel().setValue("inwarorg", null);
            this.getModel().setValue("inwarelocation", null);
            return;
        }
        if (!enablePlanScope) {
            this.getModel().setValue("inwarorg", org);
            this.getModel().setValue("inwarelocation", null);
            return;
        }
        material = (DynamicObject) this.getModel().getValue("materiel");
        DynamicObject inwareHouse = (DynamicObject) newObject;
        Long inwareHouseId = inwareHouse == null ? 0 : inwareHouse.getLong("id");
        Map<String, Long> inwareInfo =
                PlanScopeHelper.getInwareInfoByInwarehouse(inwareHouse == null ? 0 : inwareHouse.getLong("id"),
                        orgId, true);
        // No plan-scope info for the warehouse: keep the default scope and take the receiving org
        // from PlanScopeHelper.getInwareOrg. All writes sit in one beginInit/endInit block,
        // followed by a single updateView.
        if (inwareInfo == null) {
            Long inwareOrg = PlanScopeHelper.getInwareOrg(orgId, inwareHouseId);
            this.getModel().beginInit();
            this.getModel().setValue("planscope", defPlanScopeId);
            this.getModel().setValue("inwarorg", inwareOrg);
            this.getModel().setValue("inwarelocation", null);
            this.getModel().endInit();
            this.getView().updateView();
            return;
        }
        List<Long> orgIds = new ArrayList<>(1);
        orgIds.add(org.getLong("id"));
        // The material must be set here; beforeInwareHouseSelect refuses the warehouse lookup
        // until it is.
        Long materialId = Long.valueOf(material.getPkValue().toString());
        List<Long> planScopeIds = PlanScopeHelper.getPlanScopes(orgIds, materialId);
        Long inwarOrg = inwareInfo.get("inwarorg");
        Long planScopeid = inwareInfo.get("planscope");
        Long nowPlanScopeId = 0L;
        if (nowPlanScope != null) {
            nowPlanScopeId = nowPlanScope.getLong("id");
        }
        // Example: the warehouse info gives scope 20, but the org and material only define 30 and
        // 40, so the default scope is used instead. If that default equals the current scope, the
        // change is applied without asking.
        if (!planScopeIds.contains(planScopeid)) {
            planScopeid = defPlanScopeId;
        }
        if (nowPlanScopeId.equals(planScopeid)) {
            this.getModel().beginInit();
            this.getModel().setValue("planscope", planScopeid);
            this.getModel().setValue("inwarorg", inwarOrg);
            this.getModel().setValue("inwarelocation", null);
            this.getModel().endInit();
            this.getView().updateView();
            return;
        }
        // Loaded only to put the scope's name into the confirm message.
        DynamicObject planScope = BusinessDataServiceHelper.loadSingleFromCache(planScopeid, "msplan_planscope");
        // Stored as strings under inwarOrg, planScope and inwareHouse; confirmCallBack parses them
        // back with Long.valueOf. They must be written before showConfirm, because the callback
        // reads them later.
        getPageCache().put("inwarOrg", inwarOrg.toString());
        getPageCache().put("planScope", planScopeid.toString());
        getPageCache().put("inwareHouse", inwareHouse.getString("id"));

        this.getView().showConfirm(
                String.format(ResManager.loadKDString(
                        "入库仓库[%1$s]属于[%2$s]计划范围，如修改入库仓库，计划范围也会修改，请确认是否修改入库仓库？", "CollaboPlanOrderEdit_17",
                        "mmc-mrp-formplugin", new Object[0]), inwareHouse.getLocaleString("name").getLocaleValue(),
                        planScope.getLocaleString("name").getLocaleValue()),
                MessageBoxOptions.YesNo, new ConfirmCallBackListener(INWAREHOUSECONFIRMCALLBACK, this));

        // Called with the previous warehouse after the confirm box is opened; on Yes,
        // confirmCallBack writes the new warehouse itself.
        ControlUtil.setOldValue(this.getView(), this.getModel(), dataEntity, "inwarehouse", oldObject);

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // The property name is taken once for the whole event, and each change row is then handled
        // with it; a null property gives a null name.
        ChangeData[] changeDatas = e.getChangeSet();

        IDataEntityProperty dataEntityProperty = e.getProperty();
        String propertyName = dataEntityProperty == null ? null : dataEntityProperty.getName();
        for (ChangeData changeData : changeDatas) {
            propertyChanged(changeData, propertyName);
        }
    }

    private void propertyChanged(ChangeData changeData, String propertyName) {
        Object newObject = changeData.getNewValue();
        Object oldObject = changeData.getOldValue();
        DynamicObject dataEntity = changeData.getDataEntity();

        if ("materiel".equals(propertyName)) {
            handleMaterialChanged(oldObject, dataEntity);
        } else if ("demanddate".equals(propertyName)) {
            // The entered date and the working date are both cut to yyyy-MM-dd so that only the
            // day is compared. Example: a Saturday 10:30 entry becomes Saturday 00:00; if
            // getRecentWorkDate returns Monday, the field is set to Monday and the tip is shown. A
            // day that is already a working day is written back without the tip.
            SimpleDateFormat sim = new SimpleDateFormat("yyyy-MM-dd");
            if (newObject == null) {
                return;
            }
            Date date = (Date) newObject;
            String dateStr = sim.format(date);
            Date workDate = this.getRecentWorkDate(date);

            // The parse reads back a string just produced by the same format; any ParseException
            // is only logged.
            try {
                date = sim.parse(dateStr);
                if (workDate != null) {
                    String workStr = sim.format(workDate);
                    workDate = sim.parse(workStr);
                }
            } catch (ParseException e) {
                log.info(e.getMessage());
            }
            // No working date (no org, no calendar, or a date outside the calendar): the field is
            // set back to the old value, or kept at the new one when there was no old value.
            if (workDate == null) {
                ControlUtil.setOldValue(this.getView(), this.getModel(), dataEntity, "demanddate",
                        (oldObject == null) ? newObject : oldObject);
            } else {
                ControlUtil.setOldValue(this.getView(), this.getModel(), dataEntity, "demanddate", workDate);
                if (workDate.compareTo(date) != 0) {
                    this.showDemandDate();
                }
            }
        } else if ("materialplanid".equals(propertyName)) {

        } else if (StringUtils.equalsIgnoreCase(propertyName, "inwarehouse")) {
            inwareHouseChange(oldObject, newObject, dataEntity);
        } else if (StringUtils.equalsIgnoreCase(propertyName, "planscope")) {
            handlePlanScopeChanged();
        } else if (StringUtils.equalsIgnoreCase(propertyName, "supplyorg")) {
            handleSupplyOrgChanged();
        } else if (StringUtils.equalsIgnoreCase(propertyName, "supplywarehouse")) {
            handleSupplyWareHouseChanged();
        }
    }

    /**
     * A supply location belongs to its warehouse (see beforeSupplyLocationSelect), so changing the
     * supply warehouse clears it.
     */
    private void handleSupplyWareHouseChanged() {
        this.getModel().setValue("supplylocation", null);
    }

    /**
     * Supply fields are refilled from the new supply org only while the plan-scope switch is on.
     */
    private void handleSupplyOrgChanged() {
        if (isEnablePlanScope()) {
            setSupplyInfoByPlanScope();
        }
    }

    /**
     * Refills the receiving org, warehouse and location; see setInWareInfoByPlanScope for how each
     * scope type is handled.
     */
    private void handlePlanScopeChanged() {
        setInWareInfoByPlanScope();
    }

    /**
     * Checks a newly entered material against the demand org's material plan and fills the
     * dependent fields. A cleared material clears the receiving fields. A missing material plan,
     * or one whose materialattr is not the COLLABORATIVEPART value, shows a tip, calls
     * ControlUtil.setOldValue with the previous material and skips all later steps. The demand org
     * is read without a null check; beforeMaterialSelect gates on it.
     */
    private void handleMaterialChanged(Object oldObject, DynamicObject dataEntity) {
        DynamicObject material = (DynamicObject) this.getModel().getValue("materiel");
        if (material == null) {
            this.getModel().beginInit();
            this.getModel().setValue("inwarorg", null);
            this.getModel().setValue("inwarehouse", null);
            this.getModel().setValue("inwarelocation", null);
            this.getModel().endInit();
            this.getView().updateView();
            return;
        }
        long materialId = material.getLong("id");
        String materialName = material.getString("name");
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        long orgId = org.getLong("id");
        String orgName = org.getString("name");
        // 根据物料和需求组织获取 物料计划 数据
        DynamicObject materialPlan = getMaterialPlan(orgId, materialId);
        if (materialPlan == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先维护需求组织下对应的物料计划信息。",
                "CollaboPlanOrderEdit_11", "mmc-mrp-formplugin", new Object[0]));
            ControlUtil.setOldValue(this.getView(), this.getModel(), dataEntity, "materiel", oldObject);
            this.getView().updateView();
            return;
        }

        // 校验是否存在物料属性为内协件的物料计划信息
        String materialAttr = materialPlan.getString("materialattr");
        if (!MaterialAttrEnum.COLLABORATIVEPART.getValue().equals(materialAttr)) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString(
                "需求组织：“%1$s”，物料：“%2$s”，不存在物料属性为内协件的物料计划信息。", "CollaboPlanOrderEdit_12", "mmc-mrp-formplugin",
                new Object[0]), orgName, materialName));
            ControlUtil.setOldValue(this.getView(), this.getModel(), dataEntity, "materiel", oldObject);
            this.getView().updateView();
            return;
        }
        // Kept so that a rejected plan-scope check below can put back the supply rule after the
        // supply network branch has overwritten it.
        Object oldSupplyRule = this.getModel().getValue("supplyrule");
        DynamicObject supplyNetwork = materialPlan.getDynamicObject("supplynetwork");
        // The supply rule comes from the first orgentry row whose supply org type equals the
        // network's default supply type. Example: default type 7 with rows typed 3, 7, 7 takes the
        // rule of the first row typed 7; with no match, supplyrule is left unchanged.
        if (supplyNetwork != null) {
            supplyNetwork = BusinessDataServiceHelper.loadSingleFromCache(supplyNetwork.getPkValue(),
                    "mrp_definitionsupply");
            long defSupplyTypeId = supplyNetwork.getLong("defsupplytype_id");
            DynamicObjectCollection orgEntry = supplyNetwork.getDynamicObjectCollection("orgentry");
            for (DynamicObject row : orgEntry) {
                long supplyOrgTypeId = row.getLong("supplyorgtype_id");
                if (supplyOrgTypeId == defSupplyTypeId) {
                    String supplyRule = row.getString("supplyrule");
                    this.getModel().setValue("supplyrule", supplyRule);
                    break;
                }
            }
        }
        // With the switch on, a false return means the material was rolled back, so the base unit
        // and auxiliary-property settings are skipped too.
        if (isEnablePlanScope()) {
            if (!handleMaterialChangedIfEnablePlanScope(oldObject, dataEntity)) {
                this.getModel().setValue("supplyrule", oldSupplyRule);
                return;
            }
        } else {
            handleMaterialChangedIfDisablePlanScope();
        }
        // The base unit and the must-input state of auxproperty are set only for an accepted
        // material; the flag from PlanOrderHelper.dealAuxptyEntry decides whether auxproperty is
        // required.
        long baseUnitId = material.getLong("baseunit_id");
        this.getModel().setValue("baseunit", baseUnitId);
        boolean isAffectPlan = PlanOrderHelper.dealAuxptyEntry(material, null);
        ControlUtil.setControlMustInput(this.getView(), "auxproperty", "", isAffectPlan);
    }

    /**
     * With plan scope on, a chosen plan scope other than type "A" must be one defined for this org
     * and material. Otherwise the material is rolled back, nothing else is filled in and false is
     * returned.
     */
    private boolean handleMaterialChangedIfEnablePlanScope(Object oldObject, DynamicObject dataEntity) {
        DynamicObject material = (DynamicObject) this.getModel().getValue("materiel");
        long materialId = material.getLong("id");
        String materialName = material.getString("name");
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        long orgId = org.getLong("id");
        String orgName = org.getString("name");
        // 验证录入的计划范围是否合法
        DynamicObject planScope = (DynamicObject) this.getModel().getValue("planscope");
        if (planScope != null) {
            String planScopeType = planScope.getString("type");
            // Type "A" scopes skip the check; any other scope must appear in the org-and-material
            // list from getPlanScopes. Example: scope 25 of type B against a list of 20 and 30
            // fails.
            if (!"A".equals(planScopeType)) {
                List<Long> planScopesByMaterial = PlanScopeHelper.getPlanScopes(Collections.singletonList(orgId), materialId);
                if (!planScopesByMaterial.contains(planScope.getLong("id"))) {
                    String planScopeName = planScope.getString("name");
                    this.getView()
                            .showTipNotification(
                                    String.format(ResManager.loadKDString("需求组织：“%1$s”，物料：“%2$s”，未定义计划范围%3$s。",
                            "CollaboPlanOrderEdit_13", "mmc-mrp-formplugin", new Object[0]),
                                    orgName, materialName,planScopeName));
                            ControlUtil.setOldValue(this.getView(), this.getModel(), dataEntity, "materiel", oldObject);
                            this.getView().updateView();
                            return false;
                }
            }
        }
        // Receiving fields are filled before supply fields; both read the material set on the
        // model.
        setInWareInfoByPlanScope();
        setSupplyInfoByPlanScope();
        return true;
    }

    /**
     * Without plan scope, the receiving fields are filled from the material's manufacturing info
     * for the demand org, and the supply fields from that info for the supply org. If the info is
     * missing, the org itself is used and the warehouse and location are cleared. The warehouse is
     * set before the receiving org, as its change handler resets that org.
     */
    private void handleMaterialChangedIfDisablePlanScope() {
        DynamicObject material = (DynamicObject) this.getModel().getValue("materiel");
        long materialId = material.getLong("id");
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        long orgId = org.getLong("id");
        DynamicObject materialMftByOrg = PlanOrderHelper.getMaterialMftInfo(materialId, orgId,
                "bd_materialmftinfo", getMaterialMftSelectFields(), this.getPageCache());
        if (materialMftByOrg == null) {
            // 设置入库组织及入库仓库、库位
            this.getModel().setValue("inwarehouse", null);
            this.getModel().setValue("inwarorg", orgId);
            this.getModel().setValue("inwarelocation", null);
        } else {
            // 设置入库组织及入库仓库、库位
            DynamicObject inWarOrg = materialMftByOrg.getDynamicObject("inwarorg");
            // A missing receiving org in the manufacturing info falls back to the demand org,
            // while a missing warehouse or location is written as id 0.
            long inWarOrgId = inWarOrg == null ? orgId : inWarOrg.getLong("id");
            DynamicObject inWareHouse = materialMftByOrg.getDynamicObject("inwarehouse");
            long inWareHouseId = inWareHouse == null ? 0 : inWareHouse.getLong("id");
            DynamicObject inWareLocation = materialMftByOrg.getDynamicObject("inwarelocation");
            long inWareLocationId = inWareLocation == null ? 0 : inWareLocation.getLong("id");
            this.getModel().setValue("inwarehouse", inWareHouseId);
            this.getModel().setValue("inwarorg", inWarOrgId);
            this.getModel().setValue("inwarelocation", inWareLocationId);
        }
        // Read without a null check; beforeMaterialSelect requires the supply org before a
        // material can be chosen.
        DynamicObject supplyOrg = (DynamicObject) this.getModel().getValue("supplyorg");
        long supplyOrgId = supplyOrg.getLong("id");
        DynamicObject materialMftBySupplyOrg = PlanOrderHelper.getMaterialMftInfo(materialId, supplyOrgId,
                "bd_materialmftinfo", getMaterialMftSelectFields(), this.getPageCache());
        if (materialMftBySupplyOrg == null) {
            // 供应组织及供货库位
            this.getModel().setValue("supplyorgunitid", supplyOrgId);
            this.getModel().setValue("supplywarehouse", null);
            this.getModel().setValue("supplylocation", null);
        } else {
            DynamicObject supplyOrgUnit = materialMftBySupplyOrg.getDynamicObject("supplyorgunitid");
            // Unlike the no-info branch, a missing supply org unit here becomes 0, not the supply
            // org.
            long supplyOrgUnitId = supplyOrgUnit == null ? 0 : supplyOrgUnit.getLong("id");
            DynamicObject supplyWarehouse = materialMftBySupplyOrg.getDynamicObject("warehouse");
            long supplyWarehouseId = supplyWarehouse == null ? 0 : supplyWarehouse.getLong("id");
            DynamicObject supplyLocation = materialMftBySupplyOrg.getDynamicObject("location");
            long supplyLocationId = supplyLocation == null ? 0 : supplyLocation.getLong("id");
            // 设置供应组织及供货库位
            this.getModel().setValue("supplyorgunitid", supplyOrgUnitId);
            // The warehouse is written before the location so that handleSupplyWareHouseChanged,
            // which clears the location, runs before the location is set.
            this.getModel().setValue("supplywarehouse", supplyWarehouseId);
            this.getModel().setValue("supplylocation", supplyLocationId);
        }
    }

    /**
     * Field list shared by every getMaterialMftInfo call in this class, covering both the
     * receiving fields (inwar*) and the supply fields (supplyorgunitid, warehouse, location).
     */
    private String getMaterialMftSelectFields() {
        return "id,createorg,masterid,inwarorg,inwarehouse,inwarelocation,supplyorgunitid,warehouse,location,"
                + "isstockallot,invinfosrc";
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Only the receiving-warehouse confirm is handled. On Yes, the warehouse, receiving org
        // and plan scope stored by inwareHouseChange are written in one init block and the
        // location is cleared; any other answer writes nothing here.
        if (INWAREHOUSECONFIRMCALLBACK.equals(messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                String inwarOrgStr = getPageCache().get("inwarOrg");
                String planScopeStr = getPageCache().get("planScope");
                String inwareHouseStr = getPageCache().get("inwareHouse");
                this.getModel().beginInit();
                this.getModel().setValue("inwarehouse", Long.valueOf(inwareHouseStr));
                this.getModel().setValue("inwarorg", Long.valueOf(inwarOrgStr));
                this.getModel().setValue("planscope", Long.valueOf(planScopeStr));
                this.getModel().setValue("inwarelocation", null);
                this.getModel().endInit();
                this.getView().updateView();
            }
        }
    }

    /**
     * Fills the supply org unit, warehouse and location for the current material and supply org.
     * Without manufacturing info, the unit defaults to the supply org and the warehouse and
     * location to 0. With info, its values are used, and a non-zero warehouse lets
     * PlanScopeHelper.getSupplierInfo override all three. Example: info warehouse 300 plus
     * supplier info with entrywarehouse 310 sets warehouse 310.
     */
    private void setSupplyInfoByPlanScope() {
        DynamicObject material = (DynamicObject) this.getModel().getValue("materiel");
        DynamicObject supplyOrg = (DynamicObject) this.getModel().getValue("supplyorg");
        if (material == null || supplyOrg == null) {
            log.info("启用计划订单，设置供货相关字段：物料或供应组织为空，不设置");
            return;
        }
        long materialId = material.getLong("id");
        long supplyOrgId = supplyOrg.getLong("id");
        DynamicObject materialMftInfo = PlanOrderHelper.getMaterialMftInfo(materialId, supplyOrgId, "bd_materialmftinfo",
                getMaterialMftSelectFields(), this.getPageCache());
        // 物料生产信息（物料供应组织）
        long supplyOrgUnitId = supplyOrgId;
        long supplyWarehouseId = 0;
        long supplyLocationId = 0;
        if (materialMftInfo != null) {
            DynamicObject supplyOrgUnit = materialMftInfo.getDynamicObject("supplyorgunitid");
            // With info present, a missing unit gives 0 rather than the supply-org default set
            // above.
            supplyOrgUnitId = supplyOrgUnit == null ? 0 : supplyOrgUnit.getLong("id");
            DynamicObject supplyWarehouse = materialMftInfo.getDynamicObject("warehouse");
            supplyWarehouseId = supplyWarehouse == null ? 0 : supplyWarehouse.getLong("id");
            DynamicObject supplyLocation = materialMftInfo.getDynamicObject("location");
            supplyLocationId = supplyLocation == null ? 0 : supplyLocation.getLong("id");
            if (supplyWarehouseId != 0) {
                Map<String, Long> supplierInfo =
                        PlanScopeHelper.getSupplierInfo(supplyWarehouseId, supplyOrgId, materialId);
                if (supplierInfo != null && !supplierInfo.isEmpty()) {
                    supplyOrgUnitId = supplierInfo.get("entrysupplyorgunitid");
                    supplyWarehouseId = supplierInfo.get("entrywarehouse");
                    supplyLocationId = supplierInfo.get("entrylocation");
                }
            }
        }
        // 设置供应组织及供货库位
        this.getModel().setValue("supplyorgunitid", supplyOrgUnitId);
        // The warehouse precedes the location so that the location written next is not cleared by
        // the supply warehouse change handler.
        this.getModel().setValue("supplywarehouse", supplyWarehouseId);
        this.getModel().setValue("supplylocation", supplyLocationId);
    }

    /**
     * Fills the receiving org, warehouse and location from the plan scope. The manufacturing info
     * is looked up for the scope's createorg, not the bill's demand org. Only types "A" and "B"
     * write fields; a missing material, scope or createorg is logged and the method returns.
     */
    private void setInWareInfoByPlanScope() {
        DynamicObject material = (DynamicObject) this.getModel().getValue("materiel");
        DynamicObject planScope = (DynamicObject) this.getModel().getValue("planscope");
        if (material == null || planScope == null) {
            log.info("启用计划订单，设置入库相关字段：物料或计划范围为空，不设置");
            return;
        }
        DynamicObject org = planScope.getDynamicObject("createorg");
        if (org == null) {
            log.info("启用计划订单，设置入库相关字段：计划范围的业务组织为空，不设置");
            return;
        }
        long planScopeId = planScope.getLong("id");
        long orgId = org.getLong("id");
        long materialId = material.getLong("id");
        String type = planScope.getString("type");
        DynamicObject materialMftInfo = PlanOrderHelper.getMaterialMftInfo(materialId, orgId, "bd_materialmftinfo",
                getMaterialMftSelectFields(), this.getPageCache());

        this.getModel().beginInit();
        // 空计划范围
        if ("A".equals(type)) {
            if (materialMftInfo != null) {
                // 入库组织默认物料生产信息中 入库组织，没有取，需求组织
                DynamicObject inWareOrg = materialMftInfo.getDynamicObject("inwarorg");
                this.getModel().setValue("inwarorg", inWareOrg == null ? org : inWareOrg);
                // 入库仓库及库位取物料生产信息中值
                this.getModel().setValue("inwarehouse", materialMftInfo.getDynamicObject("inwarehouse"));
                this.getModel().setValue("inwarelocation", materialMftInfo.getDynamicObject("inwarelocation"));
            } else {
                // 入库组织默认需求组织，入库仓库及库位置空
                this.getModel().setValue("inwarorg", org);
                this.getModel().setValue("inwarehouse", null);
                this.getModel().setValue("inwarelocation", null);
            }
            this.getModel().endInit();
            this.getView().updateView();
        } else if ("B".equals(type)) {
            // 普通计划范围
            Map<String, Long> inWareInfo = PlanScopeHelper.getInwareInfo(planScopeId, orgId, materialId);
            // Type "B": the material-specific info is tried first; when it is absent or has
            // warehouse 0, the scope-level info from getInwareInfoByPlanscope is used. Ids of 0
            // are written as null. Example: a fallback of inwarorg 5, inwarehouse 0 and
            // inwarelocation 0 gives org 5 with an empty warehouse and location.
            if (inWareInfo == null || inWareInfo.get("inwarehouse") == 0) {
                inWareInfo = PlanScopeHelper.getInwareInfoByPlanscope(planScopeId, orgId, true);
            }
            if (inWareInfo == null) {
                this.getModel().setValue("inwarorg", null);
                this.getModel().setValue("inwarehouse", null);
                this.getModel().setValue("inwarelocation", null);
            } else {
                Long inWareOrgId = inWareInfo.get("inwarorg");
                Long inWareHouseId = inWareInfo.get("inwarehouse");
                Long inWareLocationId = inWareInfo.get("inwarelocation");
                this.getModel().setValue("inwarorg", inWareOrgId == 0 ? null : inWareOrgId);
                this.getModel().setValue("inwarehouse", inWareHouseId == 0 ? null : inWareHouseId);
                this.getModel().setValue("inwarelocation", inWareLocationId == 0 ? null : inWareLocationId);
            }
            this.getModel().endInit();
            this.getView().updateView();

        }
    }

    /**
     * In this class it is called only from the demanddate branch after a working date was found,
     * which requires the org to be set, so the org is read without a null check.
     */
    public void showDemandDate() {
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        this.getView()
            .showTipNotification(String.format(ResManager.loadKDString("需求日期为非工作日，自动向后切换至工作日。",
                "CollaboPlanOrderEdit_6", "mmc-mrp-formplugin", new Object[0]), org.getString("name")));
    }

    /**
     * Returns null with a tip in three cases: no demand org, no calendar ids for the org, or a
     * date the helper cannot place within the calendar's range. The calendar id set only gates the
     * call; the helper itself takes the org id.
     */
    private Date getRecentWorkDate(Date date) {
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (org == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请录入需求组织。",
                "CollaboPlanOrderEdit_2", "mmc-mrp-formplugin", new Object[0]));
            return null;
        }
        Set<Long> calendarIds = PlanOrderHelper.getCalendarIds(org.getLong("id"));
        if (calendarIds != null && !calendarIds.isEmpty()) {
            Date workDate = PlanOrderHelper.getRecentWorkDate(date, org.getLong("id"));
            if (workDate == null) {
                this.getView()
                    .showTipNotification(String.format(ResManager.loadKDString("需求日期超出需求组织“%s”设置的默认计划日历的日期范围。",
                        "CollaboPlanOrderEdit_3", "mmc-mrp-formplugin", new Object[0]), org.getString("name")));
            }
            return workDate;
        } else {
            this.getView()
                .showTipNotification(String.format(
                    ResManager.loadKDString("需求组织“%s”未设置默认计划日历，请先设置默认计划日历。", "CollaboPlanOrderEdit_1", "mmc-mrp-formplugin",
                        new Object[0]),
                    org.getString("name")));
            return null;
        }
    }

    /**
     * Cached as text under CACHE_ENABLE_PLAN_SCOPE. A blank value means the switch has not been
     * asked yet, so the helper is called and its answer stored; later calls parse the stored text.
     */
    private boolean isEnablePlanScope() {
        String enablePlanScopeStr = getPageCache().get(CACHE_ENABLE_PLAN_SCOPE);
        if (StringUtils.isBlank(enablePlanScopeStr)) {
            boolean enablePlanScope = PlanScopeHelper.isEnablePlanScope();
            getPageCache().put(CACHE_ENABLE_PLAN_SCOPE, String.valueOf(enablePlanScope));
            return enablePlanScope;
        }
        return Boolean.parseBoolean(enablePlanScopeStr);
    }
}
