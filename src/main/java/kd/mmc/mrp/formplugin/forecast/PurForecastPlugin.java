/*
 * Shows purchase forecast results for a plan run and drives their release and cancel operations.
 * query() builds QFilters from the header fields and reads the date layout of one matching
 * mrp_pur_fctdata row. It then opens the mrp_pur_fctentry form with that layout and the serialized
 * filters. getData later rebuilds those filters through getQFilterByCache and replaces ids in the
 * rows with numbers and names. Single and batch operations both end in executeOperate, which runs
 * PurForecastOperate, pushes released ids to the purchase-side service, updates the grid rows,
 * saves the data and refreshes the entry view. Release, cancel and import are allowed only when
 * the selected calculation log is the latest run.
 */
package kd.mmc.mrp.formplugin.forecast;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mrp.business.helper.PlanOperatorGroupHelper;
import kd.mmc.mrp.formplugin.forecast.operate.PurForecastOperate;
import kd.mmc.mrp.common.result.PurForecastOperationPram;
import kd.mmc.mrp.common.result.PurForecastOperationResult;
import kd.mmc.mrp.common.util.BaseDataUtils;
import kd.mmc.mrp.common.util.ForecastUtils;
import kd.mmc.mrp.mservice.api.fcast.PurForecastReleaseService;
import kd.mmc.mrp.mservice.fcast.IPurForecastExtField;
import kd.mmc.mrp.mservice.fcast.PurForecastExtFieldImpl;

/**
 * 采购预测在正运算后查看
 */
public class PurForecastPlugin extends AbstractForecastPlugin implements BeforeF7SelectListener {

    private static final Log log = LogFactory.getLog(PurForecastPlugin.class);
    private static final String FORM_ENTRY = "mrp_pur_fctentry";
    /**
     * The class simple name is used as the algo key for every queryDataSet call in this class.
     */
    private final String algoKey = this.getClass().getSimpleName();

    @Override
    protected void setFormId(FormShowParameter formShowParameter) {
        formShowParameter.setFormId(FORM_ENTRY);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // Only these three operations need the latest-run check; any other operation key passes
        // straight to the base class.
        if ("release".equals(operateKey)
                || "cancel".equals(operateKey)
                || "import".equals(operateKey)) {
            String operateName = formOperate.getOperateName().getLocaleValue();
            String caculatelog = (String) this.getModel().getValue("caculatelog");
            // The operation is cancelled with a tip naming it when ForecastUtils says the chosen
            // calculation log is not the last run.
            if (!ForecastUtils.isLastRunLog(caculatelog)) {
                String format = String.format(ResManager.loadKDString("数据为最新版，才允许%s。", "PurForecastPlugin_0", "mmc-mrp-formplugin", new Object[0]), operateName);
                this.getView().showTipNotification(format);
                args.setCancel(true);
            }
        }
    }

    public boolean verifyQuery(ReportQueryParam queryParam) {
        FilterInfo filter = queryParam.getFilter();
        // A query without a calculation number is rejected before any data is read.
        if (StringUtils.isBlank(filter.getString("caculatelog"))) {
            this.getView().showTipNotification(ResManager.loadKDString("计划运算号不能为空。", "PurForecastPlugin_1",
                    "mmc-mrp-formplugin", new Object[0]));
            return false;
        }

        return true;
    }

    @Override
    protected void query() {
        QFilter[] filters = getQFilter();
        try (DataSet dataSet = ORM.create()
                .queryDataSet(algoKey, "mrp_pur_fctdata", "dateinfo_tag", filters, null, 1)) {
            if (dataSet.hasNext()) {
                Row next = dataSet.next();
                Map<String, Object> params = Maps.newHashMapWithExpectedSize(4);
                // Filters are serialized to strings so they can travel as a custom parameter and
                // be rebuilt later by getQFilterByCache.
                List<String> filterStrList = Lists.newArrayListWithExpectedSize(filters.length);
                for (QFilter filter : filters) {
                    filterStrList.add(filter.toSerializedString());
                }
                params.put("dateInfo", next.getString("dateinfo_tag"));
                params.put("filterData", filterStrList);
                params.put("fctEntityId", "mrp_pur_fctdata");
                showEntryForm(params);
            } else {
                // When no row matches, initEntryForm is called instead of opening the entry form
                // with parameters.
                initEntryForm();
            }
        }

        IDataModel model = this.getModel();
        IFormView fv = this.getView();
        String caculatelog = (String) model.getValue("caculatelog");
        String preFix = "btn_";
        // Button enabling mirrors the check in beforeDoOperation, so stale runs show the three
        // buttons disabled as well as refusing the operations.
        if (!ForecastUtils.isLastRunLog(caculatelog)) {
            fv.setEnable(Boolean.FALSE, new String[]{preFix + "import", preFix + "cancel", preFix + "release"});
        } else {
            fv.setEnable(Boolean.TRUE, new String[]{preFix + "import", preFix + "cancel", preFix + "release"});
        }
    }

    @Override
    protected QFilter[] getQFilterByCache() {
        IFormView entryView = this.getEntryView();
        @SuppressWarnings("unchecked")
        List<String> filterStrList = (List<String>) entryView.getFormShowParameter().getCustomParam("filterData");
        // If the entry view carries no "filterData", the filters are rebuilt from the current
        // header fields, which may differ from those used to open it.
        if (filterStrList == null) {
            return getQFilter();
        }
        return filterStrList.stream().map(QFilter::fromSerializedString).toArray(QFilter[]::new);
    }

    @Override
    protected QFilter[] getQFilter() {
        List<QFilter> filters = new ArrayList<>();
        IDataModel model = this.getModel();
        String caculatelog = (String) model.getValue("caculatelog");
        // The calculation log filter is always added, even when the header value is null. The
        // other filters are added only when their fields are set.
        filters.add(new QFilter("caculatelog", "=", caculatelog));
        DynamicObject org = (DynamicObject) model.getValue("org");
        if (org != null) {
            filters.add(new QFilter("entryentity.org", "=", org.getPkValue()));
        }
        // Material and operator are multi-select basedata, so their ids are gathered from each
        // element's "fbasedataid_id".
        DynamicObjectCollection material = (DynamicObjectCollection) model.getValue("material");
        if (material != null && !material.isEmpty()) {
            filters.add(new QFilter("entryentity.material", "in", getPkValues(material)));
        }
        DynamicObjectCollection operator = (DynamicObjectCollection) model.getValue("operator");
        if (operator != null && !operator.isEmpty()) {
            filters.add(new QFilter("entryentity.operator", "in", getPkValues(operator)));
        }

        String isPublished = (String) model.getValue("ispublished");
        // A blank published or split flag means no filter on that column.
        if (StringUtils.isNotBlank(isPublished)) {
            filters.add(new QFilter("entryentity.ispublished", "=", isPublished));
        }
        String isSplited = (String) model.getValue("issplited");
        if (StringUtils.isNotBlank(isSplited)) {
            filters.add(new QFilter("entryentity.issplited", "=", isSplited));
        }
        return filters.toArray(new QFilter[0]);
    }

    private Set<Object> getPkValues(DynamicObjectCollection collection) {
        Set<Object> ids = new HashSet<>(collection.size());
        for (DynamicObject object : collection) {
            ids.add(object.get("fbasedataid_id"));
        }
        return ids;
    }

    @Override
    protected Tuple<List<String>, List<Map<String, Object>>> getData(List<Row> rows, RowMeta rowMeta) {
        List<String> dateCols;
        Long plangramId;
        ORM orm = ORM.create();
        // One row supplies both the date column JSON and the plan program id. If nothing matches,
        // there are no date columns and plan id 0 is passed to getPlanId2Number.
        try (DataSet dataSet = orm.queryDataSet(algoKey, "mrp_pur_fctdata", "dateinfo_tag, plangram", getQFilterByCache(), null, 1)) {
            if (dataSet.hasNext()) {
                Row row = dataSet.next();
                dateCols = SerializationUtils.fromJsonString(row.getString(0), List.class);
                plangramId = row.getLong(1);
            } else {
                dateCols = Collections.emptyList();
                plangramId = 0L;
            }
        }

        String planNumber = BaseDataUtils.getPlanId2Number(plangramId);
        Map<Object, String> unitId2Name = BaseDataUtils.getUnitId2Name(null);

        List<Map<String, Object>> values = Lists.newArrayListWithExpectedSize(rows.size());
        int mapSize = rowMeta.getFieldCount();
        // The first pass copies each row into a map and collects ids into sets. The second pass
        // swaps ids for names, so each kind of lookup is one batch call rather than one call per
        // row.
        Set<Object> materialIds = Sets.newHashSetWithExpectedSize(rows.size() >> 1);
        Set<Object> personIds = new HashSet<>(3);
        Set<Object> orgIds = new HashSet<>(2);
        Set<Object> supplierIds = new HashSet<>(2);
        for (Row row : rows) {
            Map<String, Object> value = Maps.newHashMapWithExpectedSize(mapSize);
            rowMeta.toMap(row, value);
            value.put("plangram", planNumber);
            materialIds.add(value.get("material"));
            // Unit names are swapped in the first pass because their map is already loaded. A
            // unknown unit becomes an empty string.
            value.put("unit", unitId2Name.getOrDefault(value.get("unit"), ""));
            personIds.add(value.get("publisher"));
            personIds.add(value.get("operator"));
            personIds.add(value.get("lastmodifier"));
            orgIds.add(value.get("org"));
            orgIds.add(value.get("purorg"));
            supplierIds.add(value.get("supplier"));
            values.add(value);
        }
        // The caller's row list is emptied once every row has been copied into a map.
        rows.clear();
        Map<Object, Tuple<String, String>> materialId2NumberAndName = BaseDataUtils.getMaterialId2NumberAndName(materialIds);
        Map<Object, String> personId2Name = BaseDataUtils.getPersonId2Name(personIds);
        Map<Object, String> orgId2Name = BaseDataUtils.getOrgId2Name(orgIds);
        Map<Object, String> supplierId2Name = BaseDataUtils.getSupplierId2Name(supplierIds);
        for (Map<String, Object> value : values) {
            Object materialId = value.get("material");
            // item1 of the material tuple is written as the material number and item2 as the
            // material name.
            Tuple<String, String> tuple = materialId2NumberAndName.get(materialId);
            value.put("material", tuple.item1);
            value.put("materialname", tuple.item2);
            // Person, org and supplier ids with no name in the lookup maps are shown as empty
            // strings.
            value.put("publisher", personId2Name.getOrDefault(value.get("publisher"), ""));
            value.put("operator", personId2Name.getOrDefault(value.get("operator"), ""));
            value.put("lastmodifier", personId2Name.getOrDefault(value.get("lastmodifier"), ""));
            value.put("org", orgId2Name.getOrDefault(value.get("org"), ""));
            value.put("purorg", orgId2Name.getOrDefault(value.get("purorg"), ""));
            value.put("supplier", supplierId2Name.getOrDefault(value.get("supplier"), ""));
        }
        return Tuple.create(dateCols, values);
    }

    @Override
    protected void operate(String opKey, IFormView entryView) {
        IDataModel entryModel = entryView.getModel();
        EntryGrid entryGrid = entryView.getControl("entryentity");
        // The selected grid rows are turned into their material ids. Then every forecast entry of
        // those materials in the current calculation log is operated on, not only the visible
        // rows.
        int[] selectRows = entryGrid.getSelectRows();
        Map<Object, String> materialNumberMap = getSelectedEntryData(entryModel, selectRows);
        executeOperate(opKey, materialNumberMap, new ArrayList<>(materialNumberMap.keySet()), entryView);
    }

    private void updateEntryViewData(List<Object> successIds, IFormView entryView,
                                     PurForecastOperationPram pram, boolean isPublish) {
        EntryGrid entryGrid = entryView.getControl("entryentity");
        // The selection is captured before the grid is redrawn and is reapplied afterwards, with
        // focus on the first selected row.
        int[] selectRows = entryGrid.getSelectRows();
        IDataModel entryModel = entryView.getModel();
        int size = entryModel.getEntryRowCount("entryentity");
        // The setValue calls are bracketed by beginInit and endInit, and the grid is redrawn once
        // afterwards by updateView.
        entryModel.beginInit();
        for (int index = 0; index < size; index++) {
            Object entryId = entryModel.getValue("entryid", index);
            // Rows are matched by "entryid" against the successful ids by a linear list search for
            // each row.
            if (successIds.contains(entryId)) {
                entryModel.setValue("lastmodifier_id", Long.valueOf(pram.getModifier()), index);
                entryModel.setValue("lastdatetime", pram.getModifyDateTime(), index);
                entryModel.setValue("publisher_id", Long.valueOf(pram.getPublisher()), index);
                entryModel.setValue("publish_time", pram.getPublishDateTime(), index);
                // The published flag becomes "1" after a release and "0" after any other
                // operation.
                entryModel.setValue("ispublished", isPublish ? "1" : "0", index);
            }
        }
        entryModel.endInit();
        entryView.updateView("entryentity");
        if (selectRows.length > 0) {
            entryGrid.selectRows(selectRows, selectRows[0]);
        }
    }


    @Override
    protected String getSelectFields() {
        //获取字段列表
        PluginProxy<IPurForecastExtField> pluginProxy = getPluginProxy();
        List<String> list = pluginProxy.callReplaceIfPresent(plugin -> plugin.getSelectFields());
        return list.get(0);
    }


    @Override
    protected void batchOperate(String opKey, IFormView entryView) {
        IPageCache pageCache = entryView.getPageCache();
        String rowCountStr = pageCache.get("rowcount");
        // The page cache must hold "rowcount", otherwise parseInt throws. The value only sizes the
        // collections.
        int size = Integer.parseInt(rowCountStr);
        List<Object> ids = Lists.newArrayListWithExpectedSize(size);
        Map<Object, String> materialNumberMap = Maps.newHashMapWithExpectedSize(size);
        try (DataSet dataSet = ORM.create()
                .queryDataSet(algoKey, "mrp_pur_fctdata",
                        "entryentity.id, entryentity.material.number",
                        getQFilterByCache())) {
            // The batch takes every entry that matches the cached filters, not just the current
            // page, and maps each entry id to its material number.
            for (Row row : dataSet) {
                Object id = row.get(0);
                ids.add(id);
                materialNumberMap.put(id, row.getString(1));
            }
        }
        executeOperate(opKey, materialNumberMap, ids, entryView);
    }

    /**
     * 处理实体的发布、反发布
     */
    private void executeOperate(String opKey, Map<Object, String> materialNumberMap, List<Object> ids, IFormView entryView) {
        boolean isRelease = "release".equals(opKey);
        PurForecastOperationPram pram = PurForecastOperationPram.initPram(opKey);
        // Any operation key other than "release" gets the cancel-release label.
        String operateName = StringUtils.equals(opKey, "release") ?
                ResManager.loadKDString("发布", "PurForecastPlugin_2",
                        "mmc-mrp-formplugin", new Object[0]) :
                ResManager.loadKDString("取消发布", "PurForecastPlugin_3",
                        "mmc-mrp-formplugin", new Object[0]);
        PurForecastOperationResult result = PurForecastOperate.execute(opKey, materialNumberMap, ids, pram);
        OperationResult operationResult = result.getOperationResult();
        try {
            // Only the ids that PurForecastOperate reported as successful go to the purchase side.
            // If that call throws, a message is shown and the method returns, so the grid is not
            // updated and the result data is not saved.
            transferPurService(opKey, operationResult.getSuccessPkIds());
        } catch (Exception e) {
            this.getView().showMessage(ResManager.loadKDString("采购端服务异常。", "PurForecastPlugin_4",
                    "mmc-mrp-formplugin", new Object[0]), e.getMessage(), MessageTypes.Default);
            return;
        }
        // A plain success notice appears only when there is no error info. Otherwise the full
        // operation result is shown with per-row errors.
        if (operationResult.getAllErrorInfo().isEmpty()) {
            this.getView().showSuccessNotification(String.format(ResManager.loadKDString("%s成功。", "PurForecastPlugin_6",
                    "mmc-mrp-formplugin", new Object[0]), operateName));
        } else {
            this.getView().showOperationResult(operationResult, operateName);
        }
        // "isDirty" is set in the entry view's page cache after every operation that gets past the
        // purchase-side call.
        entryView.getPageCache().put("isDirty", "1");
        updateEntryViewData(operationResult.getSuccessPkIds(), entryView, pram, isRelease);
        // The changed forecast objects from the operation result are saved after the grid has been
        // updated.
        SaveServiceHelper.update(result.getData().toArray(new DynamicObject[0]));
        // sendFormAction pushes the entry view's changes to its client.
        this.getView().sendFormAction(entryView);
    }

    //处理采购端服务
    private void transferPurService(String opKey, List<Object> successIds) {
        boolean isRelease = "release".equals(opKey);
        // Only a release reaches the purchase side; a cancel makes no call there.
        if (isRelease) {
            //发布时，将发布成功的数据同步给采购端
            PluginProxy<IPurForecastExtField> pluginProxy = getPluginProxy();
            List<PurForecastReleaseService> purForecastReleaseServices =
                    pluginProxy.callReplaceIfPresent(plugin -> plugin.getPurForecastReleaseService());
            // The first release service returned by the proxy receives the successful ids.
            purForecastReleaseServices.get(0).releaseForecast2pm(successIds);
        }
    }

    /**
     * 获取预测字段SPI代理对象
     */
    private PluginProxy<IPurForecastExtField> getPluginProxy() {
        return PluginProxy.create(new PurForecastExtFieldImpl(), IPurForecastExtField.class, "MRP_PUR_FORECAST_EXT_FIELD", null);
    }



    @Override
    protected Set<String> getNotNeedColName() {
        // Five column keys are returned to the base class as not needed.
        Set<String> noCols = new HashSet<>(2);
        noCols.add("count");
        noCols.add("auxpty");
        noCols.add("operator");
        noCols.add("issplited");
        noCols.add("split_time");
        return noCols;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit basedataEdit = this.getControl("caculatelogid");
        // The same listener serves both F7 fields, and beforeF7Select tells them apart by control
        // key.
        basedataEdit.addBeforeF7SelectListener(this);
        basedataEdit = this.getControl("operator");
        basedataEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The header defaults to the latest run: element 0 of the result is stored as the
        // calculation log number and element 1 as its id.
        Object[] result = ForecastUtils.getLastRunNumber();
        this.getModel().setValue("caculatelog", result[0]);
        this.getModel().setValue("caculatelogid", result[1]);
    }

    @Override
    protected void showDateSetupForm() {
        this.showForm(ForecastUtils.getDateSetId(), "mrp_dateset", null, null);
    }

    @Override
    protected String getImportPluginName() {
        return PurForecastImportPlugin.class.getName();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        BasedataEdit base = (BasedataEdit) beforeF7SelectEvent.getSource();
        ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        ListFilterParameter filterParameter = formShowParameter.getListFilterParameter();
        if ("caculatelogid".equalsIgnoreCase(base.getKey())) {
            List<QFilter> filters = new ArrayList<>(2);
            // The calculation log lookup keeps only records with these fixed status values and
            // excludes the "mrp_simulation" operation mode. Used and approved toggles are turned
            // off in the list.
            filters.add(new QFilter("runtype", "=", "A"));
            filters.add(new QFilter("calculatestatus", "=", "A"));
            filters.add(new QFilter("clearstatus", "!=", Character.valueOf('B')));
            filters.add(new QFilter("operatmodekey", "!=", "mrp_simulation"));
            filterParameter.setQFilters(filters);
            formShowParameter.setShowUsed(false);
            formShowParameter.setShowApproved(false);
        } else if ("operator".equalsIgnoreCase(base.getKey())) {
            // The operator lookup is limited to the user ids that PlanOperatorGroupHelper returns
            // for plan operator groups.
            Set<Long> ids = PlanOperatorGroupHelper.getOperatorUserByGroup();
            QFilter qFilter = new QFilter("id", "in", ids);
            filterParameter.setFilter(qFilter);
        }
    }

    private Map<Object, String> getSelectedEntryData(IDataModel entryModel, int[] selectRows) {
        Set<Long> materialIds = Sets.newHashSetWithExpectedSize(selectRows.length);
        for (int selectRow : selectRows) {
            // Duplicate materials across the selected rows collapse into one id, because the ids
            // are kept in a set.
            materialIds.add((Long) entryModel.getValue("material_id", selectRow));
        }

        Map<Object, String> materialNumberMap = Maps.newHashMapWithExpectedSize(selectRows.length);
        QFilter[] filters = new QFilter[]{
                new QFilter("caculatelog", "=", this.getModel().getValue("caculatelog")),
                new QFilter("entryentity.material", "in", materialIds)};
        try (DataSet dataSet = ORM.create()
                .queryDataSet(algoKey, "mrp_pur_fctdata",
                        "entryentity.id, entryentity.material.number", filters)) {
            for (Row row : dataSet) {
                Object id = row.get(0);
                materialNumberMap.put(id, row.getString(1));
            }
        }
        return materialNumberMap;
    }

}
