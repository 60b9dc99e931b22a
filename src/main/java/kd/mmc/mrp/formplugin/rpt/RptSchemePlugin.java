/*
 * Configures a report scheme bill: it limits the warehouse, location and source F7 pickers by
 * values already on the form, and fills the analysis-field dropdown from the metadata of the
 * chosen report type. Warehouses come from the chosen plans through their inventory strategies,
 * storage organizations and warehouse setups. Locations come from the chosen warehouses, and
 * sources come from the chosen plans' resource register entries. A report type change rebuilds the
 * dropdown, and a plan change can clear the source, so the picker contents depend on which fields
 * were filled first.
 */
package kd.mmc.mrp.formplugin.rpt;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.rpt.enmus.TimeTypeEnum;

/**
 * 报表方案差异化表单插件
 */
public class RptSchemePlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    // 方案关联计划-多选基础资料
    private static final String PLAN_PROGRAM_KEY       = "planid";
    // 仓库
    private static final String WAREHOUSE_KEY          = "warehouse";
    // 库位
    private static final String LOCATION_KEY           = "location";
    /**
     * Basedata field whose picker is limited to the resource register entries of the selected
     * plans, and which planChanged resets.
     */
    private static final String SOURCE_KEY             = "source";

    /**
     * Holds an entity number that setRptFieldItems resolves through EntityMetadataCache; rptfield
     * is the combo that receives that entity's fields.
     */
    private static final String RPT_TYPE_KEY = "rpttype";
    private static final String RPT_FIELD_KEY = "rptfield";

    /**
     * Routes the picker-open events of all three basedata fields to beforeF7Select; the casts
     * require these keys to be basedata controls on the form.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit warehouseEdit = this.getControl(WAREHOUSE_KEY);
        warehouseEdit.addBeforeF7SelectListener(this);
        BasedataEdit locationEdit = this.getControl(LOCATION_KEY);
        locationEdit.addBeforeF7SelectListener(this);
        BasedataEdit sourceEdit = this.getControl(SOURCE_KEY);
        sourceEdit.addBeforeF7SelectListener(this);
    }

    /**
     * Only two properties react: a report type change rebuilds the field dropdown, and a plan
     * change may reset the source.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataEntityProperty property = e.getProperty();
        String name = property.getName();
        if (StringUtils.equals(RPT_TYPE_KEY, name)) {
            setRptFieldItems();
        } else if (StringUtils.equals(PLAN_PROGRAM_KEY, name)) {
            planChanged(e);
        }
    }

    /**
     * Writes the day, week and month time types into rows 0, 1 and 2 of the entry that owns
     * timetype, so a new scheme starts with those three calendars.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 创建组织默认值
        long orgId = RequestContext.get().getOrgId();
        this.getModel().setValue("createorg", orgId);
        // 默认引用- 日、周、月的时日历
        this.getModel().setValue("timetype", TimeTypeEnum.Day.getValue(), 0);
        this.getModel().setValue("timetype", TimeTypeEnum.Week.getValue(), 1);
        this.getModel().setValue("timetype", TimeTypeEnum.Month.getValue(), 2);
    }

    /**
     * Rebuilds the dropdown after data binding, so an opened scheme lists the fields of its saved
     * report type.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.initSchemeSettings();
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
    }

    /**
     * Chooses the filter builder by control key; any other key keeps the empty list. A null result
     * means no plan is selected, and the picker then opens without extra filters. Otherwise the
     * filters are appended to those already on the list parameter.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        Control control = (Control) beforeF7SelectEvent.getSource();
        String key = control.getKey();
        ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        List<QFilter> qFilters = new ArrayList<>();
        if (StringUtils.equals(WAREHOUSE_KEY, key)){
            qFilters = this.warehouseFilters();
        } else if (StringUtils.equals(LOCATION_KEY, key)){
            qFilters = this.locationFilters();
        } else if (StringUtils.equals(SOURCE_KEY, key)){
            qFilters = this.sourceFilters();
        }
        if (qFilters != null){
            listShowParameter.getListFilterParameter().getQFilters().addAll(qFilters);
        }
    }

    private void initSchemeSettings() {
        this.setRptFieldItems();
    }

    /**
     * <p>获取仓库过滤条件。
     * <ol>
     *   <li>
     *     取计划方案关联计划的库存策略；
     *     若未关联计划，则仓库不进行过滤。
     *   </li>
     *   <li>根据N个计划的库存策略，整理库存组织；</li>
     *   <li>根据库存组织，过滤仓库</li>
     * </ol>
     * @return 过滤条件list
     */
    private List<QFilter> warehouseFilters() {
        List<QFilter> qFilterList = new ArrayList<>();
        DynamicObjectCollection planCol = (DynamicObjectCollection) this.getModel().getValue(PLAN_PROGRAM_KEY);
        // A null return, not an empty list, tells beforeF7Select to leave warehouses unfiltered
        // when no plan is chosen.
        if (planCol == null || planCol.size() == 0 ){
            return null;
        } else {
            List<Long> planIdList = new ArrayList<>(planCol.size());
            // Each selected row's value at property index 2 is taken as the plan id.
            planCol.forEach(plan -> { planIdList.add((Long)plan.get(2)); });
            List<Long> stockSupplyIdList = new ArrayList<>(8);
            // The first hop maps plan ids to inventory strategy ids. Each org entry row yields one
            // id, so the list can hold repeats, which an "in" filter ignores.
            try (DataSet dataSet = QueryServiceHelper.queryDataSet("mrp_rpt_scheme_queryPlan",
                    "mrp_planprogram", "id,orgentryentity.entryinvstrategy",
                    new QFilter[]{new QFilter("id", "in", planIdList)}, null)) {
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    stockSupplyIdList.add(row.getLong("orgentryentity.entryinvstrategy"));
                }
            }
            List<Long> storageOrgIdList = new ArrayList<>(8);
            // The second hop maps strategies to the storage organizations listed in their entries.
            try (DataSet stockSupplyDataSet = QueryServiceHelper.queryDataSet("mrp_rpt_scheme_queryStockSupply",
                    "mrp_stocksupply_policy", "id,entryentity.storageorg",
                    new QFilter[]{new QFilter("id", "in", stockSupplyIdList)}, null)) {
                while (stockSupplyDataSet.hasNext()) {
                    Row row = stockSupplyDataSet.next();
                    storageOrgIdList.add(row.getLong("entryentity.storageorg"));
                }
            }
            List<Long> warehouseIdList = new ArrayList<>(8);
            // The third hop maps those organizations to the warehouse ids in their warehouse
            // setups. For example, plans P1 and P2 give strategies S1 and S2, these give orgs O1
            // and O2, and the setups of O1 and O2 give the allowed warehouses.
            try (DataSet warehouseSetDataSet = QueryServiceHelper.queryDataSet("mrp_rpt_scheme_queryWarehouseSet",
                    "im_warehousesetup", "id,warehouse", new QFilter[]{new QFilter("org", "in",
                            storageOrgIdList)}, null)) {
                while (warehouseSetDataSet.hasNext()) {
                    Row row = warehouseSetDataSet.next();
                    warehouseIdList.add(row.getLong("warehouse"));
                }
            }
            // Filters the picker on warehouse id, because the collected ids are warehouse ids and
            // not setup ids.
            qFilterList.add(new QFilter("id", "in", warehouseIdList));
            return qFilterList;
        }
    }

    /**
     * Reads the warehouses chosen on this form, so the location picker only narrows once
     * warehouses are picked. Each chosen warehouse's location entry rows supply the allowed
     * location ids.
     */
    private List<QFilter> locationFilters() {
        List<QFilter> qFilterList = new ArrayList<>();
        DynamicObjectCollection warehouseCol = (DynamicObjectCollection) this.getModel().getValue(WAREHOUSE_KEY);
        List<Long> warehouseIdList = new ArrayList<>(warehouseCol.size());
        warehouseCol.forEach(warehouse -> { warehouseIdList.add((Long)warehouse.get(2)); });
        List<Long> locationIdList = new ArrayList<>(8);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("mrp_rpt_scheme_queryWarehouse",
                "bd_warehouse", "id,entryentity.location",
                new QFilter[]{new QFilter("id", "in", warehouseIdList)}, null)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                locationIdList.add(row.getLong("entryentity.location"));
            }
        }
        qFilterList.add(new QFilter("id", "in", locationIdList));
        return qFilterList;
    }

    /**
     * Reuses the plan query name but reads each plan's entryentity.resourceregister, so the source
     * picker offers only resource registers listed on the selected plans.
     */
    private List<QFilter> sourceFilters() {
        List<QFilter> qFilterList = new ArrayList<>();
        DynamicObjectCollection planCol = (DynamicObjectCollection) this.getModel().getValue(PLAN_PROGRAM_KEY);
        List<Long> planIdList = new ArrayList<>(8);
        planCol.forEach(plan -> { planIdList.add((Long)plan.get(2)); });
        List<Long> sourceIdList = new ArrayList<>(8);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("mrp_rpt_scheme_queryPlan",
                "mrp_planprogram", "id,entryentity.resourceregister",
                new QFilter[]{new QFilter("id", "in", planIdList)}, null)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                sourceIdList.add(row.getLong("entryentity.resourceregister"));
            }
        }
        qFilterList.add(new QFilter("id", "in", sourceIdList));
        return qFilterList;
    }

    /**
     * 将分析字段设置入下拉框
     */
    private void setRptFieldItems() {
        // Starts with an empty item list, so every path ends by replacing the combo's items and no
        // stale fields from a previous report type stay behind.
        List<ComboItem> propertyItems = new ArrayList<>(8);
        String rptType = (String)this.getModel().getValue(RPT_TYPE_KEY);
        ComboEdit rptField = this.getControl(RPT_FIELD_KEY);
        MainEntityType dataEntityType;
        // An unknown or unresolvable report type shows a tip and clears the dropdown rather than
        // failing the event.
        try {
            dataEntityType = EntityMetadataCache.getDataEntityType(rptType);
        } catch (Exception exc){
            this.getView().showTipNotification(String.format(
                    ResManager.loadKDString("无法找到%s类型的报表。", "RptSchemePlugin_0",
                            "mmc-mrp-formplugin"), rptType));
            rptField.setComboItems(propertyItems);
            return;
        }
        Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
        Iterator<Map.Entry<String, IDataEntityProperty>> iterator = allFields.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, IDataEntityProperty> next = iterator.next();
            String key = next.getKey();
            // Drops every field whose key contains "head_" anywhere, not only as a prefix.
            if (key.contains("head_")){
                continue;
            }
            IDataEntityProperty value = next.getValue();
            ComboItem comboItem = new ComboItem();
            // The field key serves as both id and stored value, and only the caption uses the
            // display name; a field "qty" becomes an item with id and value "qty".
            comboItem.setId(key);
            comboItem.setValue(key);
            comboItem.setCaption(value.getDisplayName());
            propertyItems.add(comboItem);
        }
        rptField.setComboItems(propertyItems);
    }

    private void planChanged(PropertyChangedArgs e) {
        // Only the first entry of the change set is examined.
        ChangeData changeData = e.getChangeSet()[0];
        DynamicObjectCollection oldCol = (DynamicObjectCollection) changeData.getOldValue();
        DynamicObjectCollection newCol = (DynamicObjectCollection) changeData.getNewValue();
        // 计划个数变化，或原有计划被替换时，清空计划资源登记簿
        List<Long> oldIdList = new ArrayList<>(8);
        List<Long> newIdList = new ArrayList<>(8);
        // With equal sizes the ids are compared: old [1,2] and new [1,3] lack 2, so the source is
        // cleared, while [1,2] reordered to [2,1] keeps it. Any size change clears it at once.
        if (oldCol.size() == newCol.size()) {
            oldCol.forEach(oldPlan -> { oldIdList.add((Long)oldPlan.get(2)); });
            newCol.forEach(newPlan -> { newIdList.add((Long)newPlan.get(2)); });
            for (long id : oldIdList) {
                if (!newIdList.contains(id)){
                    this.getModel().setValue(SOURCE_KEY, null);
                    break;
                }
            }
        } else {
            this.getModel().setValue(SOURCE_KEY, null);
        }
    }

}
