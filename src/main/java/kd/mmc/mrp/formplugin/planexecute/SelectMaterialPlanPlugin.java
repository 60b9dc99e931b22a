/*
 * Drives a form where the user picks an org and plan version, lists materials or material groups,
 * and starts an MRP calculation. Property handlers keep each entry row consistent: a material
 * clears and locks the group, and the group does the same to the material. A new plan scope fills
 * the demand org from the plan version's org rows. F7 pickers are filtered through registered
 * listeners. The "startcaculate" operation is validated first. runMRP4Global expands groups into
 * materials, runs MRPRunner4SMaterPlan, saves org and plan version to the session cache and opens
 * the log form.
 */
package kd.mmc.mrp.formplugin.planexecute;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.common.cache.SelectMaterialPlanSessionCache;
import kd.mmc.mrp.common.util.ControlUtil;
import kd.mmc.mrp.common.util.DynamicObjDataUtil;
import kd.mmc.mrp.controlnode.framework.runner.MRPRunner4SMaterPlan;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.integrate.MRPIntegrateFactory;

public class SelectMaterialPlanPlugin extends GlobalPlanPlugin implements BeforeF7SelectListener {

    private static final String MPDM_MATERIAL_PLAN = "mpdm_materialplan";
    private static final String BD_MATERIALGROUPDETAIL = "bd_materialgroupdetail";
    private static final String BD_MATERIALGROUP = "bd_materialgroup";
    private static final String ENTRY_MATERIAL = "entrymaterial";
    private static final String ENTRY_MATERIAL_TYPE = "entrymaterialtype";
    private static final String ENTRY_PLANSCOPE = "entryplanscope";
    private static final String ENTRY_REQUIREORG = "entryrequireorg";
    private static final String ENTRY_ENTITY = "entryentity";

    /**
     * Sets a default org, then overrides it with the org and plan version saved in the session
     * cache. Then it shows either the material group column or the plan scope and demand org
     * columns, depending on whether plan scope is enabled.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // 设置默认组织
        setOrgByPermission();
        // 获取缓存中的组织和规划大版本
        String orgId = SelectMaterialPlanSessionCache.getCache("org");
        // runMRP4Global stores an empty string when org or plan version was empty, so either
        // cached value may be blank.
        String plan_gramId = SelectMaterialPlanSessionCache.getCache("plangram");
        setOrgAndPlanGramByCache(orgId, plan_gramId);

        if (isEnablePlanScope()) {
            getView().setVisible(Boolean.FALSE, new String[]{ENTRY_MATERIAL_TYPE});
            getView().setVisible(Boolean.TRUE, new String[]{ENTRY_PLANSCOPE, ENTRY_REQUIREORG});
        } else {
            getView().setVisible(Boolean.TRUE, new String[]{ENTRY_MATERIAL_TYPE});
            getView().setVisible(Boolean.FALSE, new String[]{ENTRY_PLANSCOPE, ENTRY_REQUIREORG});
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        FormOperate op = (FormOperate) e.getSource();
        // A null source yields an empty key, so no validation runs and the operation falls through
        // to the parent.
        String key = op != null ? op.getOperateKey() : "";
        if (StringUtils.equalsIgnoreCase("startcaculate", key)) {
            int size = getModel().getEntryRowCount(ENTRY_ENTITY);
            // An empty grid cancels the calculation with a tip before any row checks.
            if (size <= 0) {
                getView().showTipNotification(ResManager.loadKDString("请填写物料范围。", "SelectMaterialPlanPlugin_0", "mmc-mrp-formplugin"));
                e.setCancel(true);
                return;
            }
            // mIdx and pIdx collect 1-based row numbers joined by a full-width comma. For example,
            // if rows 1 and 3 lack a material, mIdx is "1，3".
            StringBuilder mIdx = new StringBuilder();
            StringBuilder pIdx = new StringBuilder();
            boolean isEnablePlanScope = isEnablePlanScope();  // 启用规划范围
            for (int i = 0; i < size; i++) {
                DynamicObject entry = getModel().getEntryRowEntity(ENTRY_ENTITY, i);
                DynamicObject type = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(entry, ENTRY_MATERIAL_TYPE);
                DynamicObject material = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(entry, ENTRY_MATERIAL);
                DynamicObject planScope = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(entry, ENTRY_PLANSCOPE);
                // With plan scope enabled a row must have a material. Otherwise either a group or
                // a material is enough. A row holding only a group passes when scope is disabled
                // and fails when it is enabled.
                if (((isEnablePlanScope || type == null) && material == null)) {
                    if (mIdx.length() > 0) {
                        mIdx.append('，');
                    }
                    mIdx.append(i + 1);
                }
                // Missing scopes are collected on every row but only reported when plan scope is
                // enabled.
                if (planScope == null) {
                    if (pIdx.length() > 0) {
                        pIdx.append('，');
                    }
                    pIdx.append(i + 1);
                }
            }
            StringBuilder error = new StringBuilder();
            if (mIdx.length() > 0) {
                if (isEnablePlanScope) {
                    error.append(String.format(ResManager.loadKDString("物料范围第%s行，物料为空。", "SelectMaterialPlanPlugin_2", "mmc-mrp-formplugin"), mIdx.toString()));
                } else {
                    error.append(String.format(ResManager.loadKDString("物料范围第%s行，物料分类和物料为空，请至少填写一项。", "SelectMaterialPlanPlugin_1", "mmc-mrp-formplugin"), mIdx.toString()));
                }
            }
            if (isEnablePlanScope && pIdx.length() > 0) {
                if (error.length() > 0) {
                    error.append("\r\n");
                }
                error.append(String.format(ResManager.loadKDString("物料范围第%s行，计划范围为空。", "SelectMaterialPlanPlugin_3", "mmc-mrp-formplugin"), pIdx.toString()));
            }
            if (error.length() > 0) {
                // "\r\n" is added only when both messages exist, so two errors go to a message box
                // and a single error goes to a tip notification.
                if (error.toString().contains("\r\n")) {
                    // 存在多行错误，其中包含换行符，使用弹框显示
                    getView().showMessage("", error.toString(), MessageTypes.Default);
                } else {
                    // 一行错误，弹出提示注意框
                    getView().showTipNotification(error.toString());
                }
                e.setCancel(true);
                return;
            }
        }
        // Reached only when validation passed or the operation is not "startcaculate". A cancelled
        // operation never reaches the parent's handling.
        super.beforeDoOperation(e);
    }

    /**
     * 负责处理单据特殊属性变化事件并返回给插件
     *
     * @param event 变化描述对象
     */
    @Override
    public void propertyChanged(PropertyChangedArgs event) {
        super.propertyChanged(event);
        String propertyName = event.getProperty().getName();
        ChangeData[] changeDatas = event.getChangeSet();
        // Each change in the set is handled on its own, so a batch change across rows applies the
        // row rules to every row.
        for (ChangeData changeData : changeDatas) {
            propertyChanged(changeData, propertyName);
        }
    }

    private void propertyChanged(ChangeData changeData, String propertyName) {
        Object oldObject = changeData.getOldValue();
        Object newObject = changeData.getNewValue();
        DynamicObject dataEntity = changeData.getDataEntity();
        // 取值完全一致，不触发
        if (oldObject != null && newObject != null && oldObject.toString().equalsIgnoreCase(newObject.toString())) {
            return;
        }
        int rowIndex = changeData.getRowIndex(); // 行索引
        // 更换组织，清空规划大版本及所有分录
        if (StringUtils.equalsIgnoreCase("org", propertyName)) {
            // A new org clears the plan version. The grid is then reset to one blank row, because
            // earlier rows may reference the old org.
            ControlUtil.setOldValue(getView(), getModel(), dataEntity, "plangram", null);
            getModel().deleteEntryData(ENTRY_ENTITY);
            getModel().createNewEntryRow(ENTRY_ENTITY);
        } else if (StringUtils.equalsIgnoreCase("plangram", propertyName)) {
            getModel().deleteEntryData(ENTRY_ENTITY);  // 规划大版本变化，清空分录
            getModel().createNewEntryRow(ENTRY_ENTITY);
        } else if (StringUtils.equalsIgnoreCase(ENTRY_MATERIAL, propertyName)
                || StringUtils.equalsIgnoreCase(ENTRY_MATERIAL_TYPE, propertyName)) {
            // 控制物料编码和物料分类编码， 双向清空对应值及锁定相反值
            if (newObject == null) {
                // 如果新的值为空，则将两个字段都解锁
                getView().setEnable(true, rowIndex, new String[]{ENTRY_MATERIAL, ENTRY_MATERIAL_TYPE});
            } else {
                // Picks the opposite field to the one edited. That field is cleared and locked on
                // this row only.
                String otherField = StringUtils.equalsIgnoreCase(ENTRY_MATERIAL, propertyName) ? ENTRY_MATERIAL_TYPE : ENTRY_MATERIAL;
                ControlUtil.setOldValue(getView(), getModel(), dataEntity, otherField, null, rowIndex);
                // 锁定另外一个字段
                getView().setEnable(false, rowIndex, new String[]{otherField});
            }
            // The plan scope depends on the material, so it is cleared on the changed row on any
            // material or group change.
            getModel().setValue(ENTRY_PLANSCOPE, null, rowIndex);
        } else if (StringUtils.equalsIgnoreCase(ENTRY_PLANSCOPE, propertyName)) {
            DynamicObject plan = DynamicObjDataUtil.getDataModelDynamicObjectData(getModel(), "plangram");
            DynamicObject material = DynamicObjDataUtil.getDataModelDynamicObjectData(getModel(), ENTRY_MATERIAL, rowIndex);
            DynamicObject planScope = DynamicObjDataUtil.getDataModelDynamicObjectData(getModel(), ENTRY_PLANSCOPE, rowIndex);
            // The plan version from the header, plus the material and plan scope on this row, are
            // all needed to find a demand org. If any is missing, the demand org is cleared
            // instead.
            if (plan != null && material != null && planScope != null) {
                DynamicObjectCollection orgcoll = plan.getDynamicObjectCollection("orgentryentity");
                // The demand org is cleared first, so a stale value does not survive when no org
                // row matches.
                getModel().setValue(ENTRY_REQUIREORG, null, rowIndex);
                // The first org row that matches wins. A row matches when it has both a demand org
                // and a plan scope, and either its scope id equals this row's scope or a
                // msplan_matplanscop record exists for that demand org, material and scope.
                // Example: rows A with S1 and B with S2; this row has S2 and no record exists for
                // A. A fails, B matches by id, and the demand org becomes B.
                for (DynamicObject orgc : orgcoll) {
                    DynamicObject requireOrg = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(orgc, "entrydemandorg");
                    DynamicObject planscope = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(orgc, "entryplanscope");
                    if (requireOrg != null && planscope != null) {
                        QFilter qFilter = new QFilter("createorg", "=", requireOrg.getPkValue());
                        qFilter.and(new QFilter("material", "=", material.getPkValue()));
                        qFilter.and(new QFilter("entrymatplanscop.planscope", "=", planScope.getPkValue()));
                        if (StringUtils.equalsIgnoreCase(planScope.getString("id"), planscope.getString("id")) || QueryServiceHelper.exists("msplan_matplanscop", new QFilter[]{qFilter})) {
                            // If no org row matches, the demand org stays empty.
                            getModel().setValue(ENTRY_REQUIREORG, requireOrg.getPkValue(), rowIndex);
                            break;
                        }
                    }
                }
            } else {
                // 物料或者计划范围为空，需求组织清空
                getModel().setValue(ENTRY_REQUIREORG, null, rowIndex);
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //给分录物料字段添加监听
        BasedataEdit material = (BasedataEdit) getView().getControl(ENTRY_MATERIAL);
        if (material != null) {
            material.addBeforeF7SelectListener(this);
        }
        BasedataEdit type = (BasedataEdit) getView().getControl(ENTRY_MATERIAL_TYPE);
        if (type != null) {
            type.addBeforeF7SelectListener(this);
        }
        BasedataEdit planscope = (BasedataEdit) getView().getControl(ENTRY_PLANSCOPE);
        if (planscope != null) {
            planscope.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        super.beforeF7Select(evt);
        Control con = (Control) evt.getSource();
        String key = con.getKey();
        int row = evt.getRow();
        List<QFilter> qfilters = new ArrayList<>();
        ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
        if (StringUtils.equalsIgnoreCase(key, ENTRY_MATERIAL) || StringUtils.equalsIgnoreCase(key, ENTRY_MATERIAL_TYPE)) {
            Long orgId = checkOrgIsNull();
            if (orgId == null || orgId <= 0L) {
                evt.setCancel(true);
                return;
            }
            // 过滤掉已经选过的物料或者物料分类
            Set<Long> exist = getExistData(key);
            if (!exist.isEmpty()) {
                qfilters.add(new QFilter("id", "not in", exist));
            }
        } else if (StringUtils.equalsIgnoreCase(key, ENTRY_PLANSCOPE)) {
            // 只显示当前物料可用的计划范围
            Long orgId = checkOrgIsNull();
            DynamicObject material = DynamicObjDataUtil.getDataModelDynamicObjectData(getModel(), ENTRY_MATERIAL, row);
            if (orgId == null || orgId <= 0L) {
                // 未选组织
                evt.setCancel(true);
            } else if (material == null) {
                // 该行物料码为空
                getView().showTipNotification(String.format(ResManager.loadKDString("物料范围第%s行，请先录入物料编码。", "SelectMaterialPlanPlugin_4", "mmc-mrp-formplugin"), row + 1));
                evt.setCancel(true);
            } else {
                List<Long> ids = getFilterPlanScopeByMaterial(material.getLong("id"));
                qfilters.add(new QFilter("id", "in", ids));
            }
        }
        if (!qfilters.isEmpty()) {
            listShowParameter.getListFilterParameter().getQFilters().addAll(qfilters);
        }
    }

    /**
     * 从物料组织字段信息 获取 组织下该物料的计划范围
     *
     * @param mid 物料字段值
     * @return 计划范围
     */
    private List<Long> getFilterPlanScopeByMaterial(Long mid) {
        // Returns the union of two sources: each plan scope named on the plan version's org rows,
        // and the scopes of msplan_matplanscop records for this material. Records count only when
        // their createorg is one of those rows' demand orgs and both flags equal "1". Example: org
        // rows (A, S1) and (B, no scope), plus a record for B with S3, give [S1, S3]. The list can
        // hold duplicates. It is empty when the org or plan version is missing; the org is used
        // only for that check.
        List<Long> ids = new ArrayList<>(16);
        DynamicObject org = DynamicObjDataUtil.getDataModelDynamicObjectData(getModel(), "org");
        DynamicObject plan = DynamicObjDataUtil.getDataModelDynamicObjectData(getModel(), "plangram");
        if (org != null && plan != null) {
            DynamicObjectCollection orgcoll = plan.getDynamicObjectCollection("orgentryentity");
            List<Long> requireOrgs = new ArrayList<>(orgcoll.size());
            for (DynamicObject orgc : orgcoll) {
                DynamicObject planscope = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(orgc, "entryplanscope");
                DynamicObject requireOrg = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(orgc, "entrydemandorg");
                if (planscope != null) {
                    ids.add(planscope.getLong("id"));
                }
                if (requireOrg != null) {
                    requireOrgs.add(requireOrg.getLong("id"));
                }
            }
            QFilter qFilter = new QFilter("material", "=", mid);
            qFilter.and(new QFilter("createorg", "in", requireOrgs));
            QFilter qFilterEnable = new QFilter("enable", "=", "1");
            qFilterEnable.and(new QFilter("entrymatplanscop.start_useing", "=", "1"));
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getSimpleName(),
                    "msplan_matplanscop",
                    "entrymatplanscop.planscope planscope",
                    new QFilter[]{qFilter, qFilterEnable},
                    null)) {
                for (Row row : dataSet) {
                    // Column 0 is the single selected field, the entry's plan scope.
                    ids.add(row.getLong(0));
                }
            }
        }
        return ids;
    }

    /**
     * Collects the ids of one base data field across all grid rows into a set. Ids not greater
     * than zero, such as those of empty cells, are skipped.
     */
    private Set<Long> getExistData(String entryField) {
        DynamicObjectCollection cols = getModel().getEntryEntity(ENTRY_ENTITY);
        Set<Long> ids = new HashSet<>(cols.size());
        for (DynamicObject entry : cols) {
            DynamicObject data = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(entry, entryField);
            Long id = DynamicObjDataUtil.getDynamicObjectPK(data);
            if (id > 0L) {
                ids.add(id);
            }
        }
        return ids;
    }

    @Override
    protected void runMRP4Global(String number) {
        // Builds the runner inputs. mids holds material ids as strings. org2material maps demand
        // org id to material id to plan scope ids, and only rows with a material, a scope and a
        // demand org add to it. A row with a material ignores its group. Example: rows (M1, S1,
        // O1), (M1, S2, O1) and (group G) give {O1: {M1: {S1, S2}}}. mids is M1 plus every
        // material in G and its subgroups.
        boolean is_single_calc = DynamicObjDataUtil.getDataModelBooleanData(getModel(), "is_single_calc");  // 是否集中式计算
        Set<String> mids = new HashSet<>(16);
        Set<Long> mTypeIds = new HashSet<>(16);
        Map<String, Map<String, Set<String>>> org2material = new HashMap<>(getModel().getEntryRowCount(ENTRY_ENTITY));

        for (DynamicObject entry : getModel().getEntryEntity(ENTRY_ENTITY)) {
            DynamicObject type = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(entry, ENTRY_MATERIAL_TYPE);
            DynamicObject material = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(entry, ENTRY_MATERIAL);
            DynamicObject planscope = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(entry, ENTRY_PLANSCOPE);
            DynamicObject requireorg = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(entry, ENTRY_REQUIREORG);

            if (material != null) {
                mids.add(material.getString("id"));

                if (planscope != null && requireorg != null) {
                    Map<String, Set<String>> mid2Scope = org2material.computeIfAbsent(requireorg.getString("id"), k -> new HashMap<>(2));
                    Set<String> scopeIds = mid2Scope.computeIfAbsent(material.getString("id"), k -> new HashSet<>(2));
                    scopeIds.add(planscope.getString("id"));
                }
            } else if (type != null) {
                mTypeIds.add(type.getLong("id"));
            }
        }
        // 物料分类子集也需要获取
        mTypeIds.addAll(getAllLowerLevelType(mTypeIds));
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getSimpleName(), BD_MATERIALGROUPDETAIL, "material",
                new QFilter[]{new QFilter("group", "in", mTypeIds)}, null)) {
            for (Row row : dataSet) {
                String mid = row.getString("material");
                // Null and "0" material ids from the group detail are skipped.
                if (mid != null && !mid.equals("0")) {
                    mids.add(mid);
                }
            }
        }
        // The log is created from the given number, and the MRP environment is built from it
        // before the runner's run is called.
        DynamicObject caculateLog = createNewLog(number);
        IMRPEnvProvider env = MRPIntegrateFactory.createMRPEnv(caculateLog);
        new MRPRunner4SMaterPlan(mids, org2material, is_single_calc).run(env);
        DynamicObject org = DynamicObjDataUtil.getDataModelDynamicObjectData(getModel(), "org");
        DynamicObject plangram = DynamicObjDataUtil.getDataModelDynamicObjectData(getModel(), "plangram");
        // Saves org and plan version for afterCreateNewData to restore, using an empty string when
        // either is unset.
        SelectMaterialPlanSessionCache.putCache("org", org == null ? "" : org.getString("id"));
        SelectMaterialPlanSessionCache.putCache("plangram", plangram == null ? "" : plangram.getString("id"));
        // 打开计算工作进展页面
        showLogForm(caculateLog.getLong("id"));
    }

    /**
     * Walks the group tree level by level. It queries groups whose parent is in the given set,
     * then recurses on the children found, and returns all descendants without the input ids.
     * Example: G has children G1 and G2, and G1 has G11, so it returns {G1, G2, G11}. It stops at
     * the first level with no children.
     */
    private Set<Long> getAllLowerLevelType(Set<Long> mTypePIds) {
        Set<Long> mTypeIds = new HashSet<>(16);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getSimpleName(), BD_MATERIALGROUP, "id",
                new QFilter[]{new QFilter("parent", "in", mTypePIds)}, null)) {
            for (Row row : dataSet) {
                mTypeIds.add(row.getLong("id"));
            }
        }
        if (!mTypeIds.isEmpty()) {
            mTypeIds.addAll(getAllLowerLevelType(mTypeIds));
        }
        return mTypeIds;
    }
}
