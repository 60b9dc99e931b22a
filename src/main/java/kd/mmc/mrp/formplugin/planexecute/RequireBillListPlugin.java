/*
 * Drives a pick-list dialog that loads demand-source rows for a resource register passed in by the
 * opening form, shows them in an entry grid and returns the chosen rows to that form. On creation
 * and on each search, doSearch builds the query from the register's fetch model. initRowData reads
 * the rows into a TableValueSetter built by createEntrys, and the grid is then replaced with the
 * result. The toolbar "ok" button or a row double-click ends in doOk, which turns the selected
 * rows into maps through getPageCacheList, hands them to the parent as JSON and closes the dialog.
 * The MRP_SELECT_BILL_EXT extension point is called while building columns, filling each row and
 * building the returned maps.
 */
package kd.mmc.mrp.formplugin.planexecute;

import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.common.util.DynamicObjDataUtil;
import kd.mmc.mrp.formplugin.ext.ISelectBillAddFields;
import kd.mmc.mrp.formplugin.ext.SelectBillAddFieldsImpl;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.utils.DataSourceUtil;
import kd.mmc.mrp.utils.MRPUtil;
import kd.mpscmm.msplan.mservice.service.datafetch.model.FetchDataQueryModule;

/**
 * <p>
 * 功能描述：需求来源单选单列表
 * </p>
 *
 */
public class RequireBillListPlugin extends AbstractFormPlugin implements RowClickEventListener, SearchEnterListener {

    /**
     * Custom parameter keys read from the show parameter; doSearch loads nothing unless both the
     * demandbill and resourceregister values are non-blank.
     */
    private final static String DEMANDBILL = "demandbill";
    private final static String RESOURCE_REGISTER = "resourceregister";
    private final static String MRP_RESOURCE_DATACONFIG = "mrp_resource_dataconfig";
    /**
     * Used as the grid control key, as the model entry name and as the key of the JSON payload
     * returned to the parent.
     */
    private final static String ENTRY_ENTITY = "entryentity";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        /*
         * 获取传入的单据标题,并设置给标题标签
         */
        String caption = formShowParameter.getCaption();
        // The caption label is optional on the form; when it is missing the caption is not shown,
        // but the first search still runs.
        Label label = this.getControl("labelap");
        if (label != null) {
            label.setText(caption);
        }
        // The first load runs with no bill-number or material filter, so every source row not
        // listed in existdata is offered, up to the row limit.
        doSearch();
    }

    private void doSearch() {
        doSearch(null, null);
    }

    /**
     * Loads, filters and shows the source rows, replacing whatever the grid held. A null or empty
     * billNos applies no bill-number filter, and a null or empty materialNums applies no material
     * filter. A non-empty materialNums is first turned into material ids. If none of those numbers
     * match a material, the id set is empty, so only bill-number matches can pass, and with no
     * bill numbers given no row passes.
     */
    private void doSearch(Set<String> billNos, Set<String> materialNums) { // 构建查询sql
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object demandbill = formShowParameter.getCustomParam(DEMANDBILL);
        Object resStr = formShowParameter.getCustomParam(RESOURCE_REGISTER);
        // Both parameters are required, and the return comes before any query, so the grid keeps
        // its current rows.
        if (!StringUtils.isNotBlank(demandbill) || !StringUtils.isNotBlank(resStr))
            return;
        // resStr must hold a decimal long; a non-numeric value makes parseLong throw.
        Long resId = Long.parseLong(resStr.toString());
        // 获取查询对象
        FetchDataQueryModule queryMD = DataSourceUtil.getQueryModuleByModel(resId, null);
        // maxRowCount caps the rows placed in the grid, while count receives the total number of
        // matching rows so the two can be compared after loading.
        int maxRowCount = SelectDemandBillPlugin.getMaxRowCount();
        int count = 0;

        String billEntryKey = null;
        // Finds the first select field whose text contains the lower-cased bill-entry-id field
        // name and takes its text between the first "(" and the first ")". If that text has a dot,
        // the part before the first dot becomes billEntryKey; for example, a.b.c splits into three
        // parts and gives "a". Only the first matching field is examined, and billEntryKey stays
        // null when its text has no dot.
        for (String selectField : queryMD.getSelFields()) {
            if (!selectField.contains(DefaultField.RequireField.BILLENTRYID.getName().toLowerCase(Locale.ENGLISH))) {
                continue;
            }
            String quStr = selectField.substring(selectField.indexOf("(") + 1, selectField.indexOf(")"));
            String[] split = quStr.split("\\.");
            if (split.length >= 2) {
                billEntryKey = split[0];
            }
            break;
        }
        Set<Long> mids = null;
        Set<String> existdata = new HashSet<String>(16);
        // existdata is a JSON array of "billid-entryid" strings for rows the caller already holds;
        // initRowData skips those rows.
        Object cacheValue = formShowParameter.getCustomParam("existdata");
        if (StringUtils.isNotBlank(cacheValue)) {
            existdata.addAll(JSONArray.parseArray(cacheValue.toString(), String.class));
        }
        // The source rows carry the material as an id, so material numbers are resolved to ids
        // here and initRowData compares against mids.
        if (materialNums != null && !materialNums.isEmpty()) {
            mids = new HashSet<>(materialNums.size());
            QFilter qFilter = new QFilter("number", "in", materialNums);
            DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getSimpleName(), "bd_material", "id", new QFilter[] {qFilter},null);
            try {
                for (Row row : dataSet) {
                    mids.add(row.getLong(0));
                }
            } finally {
                if (dataSet != null) {
                    dataSet.close();
                }
            }
        }
        // The source query takes its entity, select list and filters from the fetch model.
        // getDataSetByModel then yields the data set actually read, and the finally block closes
        // that resulting set.
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getSimpleName(), queryMD.getMt(), queryMD.getOql(),
                queryMD.getqFilters(), null);
        dataSet = DataSourceUtil.getDataSetByModel(queryMD, dataSet);
        try {
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            // 最终设置单据体的数据
            TableValueSetter vs = createEntrys(model);
            // 初始化数据行
            count = this.initRowData(dataSet, resId, billEntryKey, vs, maxRowCount, billNos, mids, existdata);
            // 更新单据体数据
            this.getModel().deleteEntryData(ENTRY_ENTITY);
            // Existing entry rows were deleted just before this insert, so a search replaces the
            // grid content instead of adding to it.
            model.batchCreateNewEntryRow(ENTRY_ENTITY, vs);
            // endInit pairs with the beginInit call made inside createEntrys, and updateView then
            // pushes the rebuilt entry to the client.
            model.endInit();
            this.getView().updateView(ENTRY_ENTITY);
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }

        // count includes matching rows beyond the limit. With a limit of 1000 and 1500 matching
        // rows, the grid holds 1000 rows and the tip reports 1500, 1000 and 1000.
        if (maxRowCount < count) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("查询数据行数(%1$s)超过[选单/模拟最大行数控制(%2$s)]，仅显示前%3$s行数据。", "RequireBillListPlugin_2", "mmc-mrp-formplugin", new Object[0]), count, maxRowCount, maxRowCount));
        }

    }

    /**
     * 创建单据体标准字段值对象
     *
     * @param model
     * @return
     */
    public static TableValueSetter createEntrys(AbstractFormDataModel model) {
        // Starts model init here, so a caller must later call endInit, as doSearch does.
        // initRowData adds each row as a positional array, so its values must follow the order of
        // these addField calls; the seventh value it passes, resId, lands in the entrybilltype
        // column.
        model.beginInit();
        TableValueSetter vs = new TableValueSetter();
        vs.addField("seq", new Object[0]);
        vs.addField("entrybillno", new Object[0]);
        vs.addField("entrymaterial", new Object[0]);
        vs.addField("entryunit", new Object[0]);
        vs.addField("demandqty", new Object[0]);
        vs.addField("demanddate", new Object[0]);
        vs.addField("entrybilltype", new Object[0]);

        vs.addField("billid", new Object[0]);
        vs.addField("billentryid", new Object[0]);
        vs.addField("entryseq", new Object[0]);
        vs.addField("billentrykey", new Object[0]);
        //读取需求或预测单标准关联的其他字段
        vs.addField("requireorg", new Object[0]);
        vs.addField("billtype", new Object[0]);
        vs.addField("configuredcode", new Object[0]);
        vs.addField("tracknumber", new Object[0]);
        vs.addField("auxpty", new Object[0]);
        vs.addField("warehouse", new Object[0]);
        vs.addField("planscope", new Object[0]);
        vs.addField("runtype", new Object[0]);
        vs.addField("projectnumber", new Object[0]);

        // The extension point receives the setter with the standard columns, and the first result
        // of callReplaceIfPresent is returned. Both initRowData and batchCreateNewEntryRow
        // therefore work on that returned setter.
        ISelectBillAddFields subPlugin = new SelectBillAddFieldsImpl();
        PluginProxy<ISelectBillAddFields> pluginProxy = PluginProxy.create(subPlugin, ISelectBillAddFields.class, "MRP_SELECT_BILL_EXT", null);
        List<TableValueSetter> results = pluginProxy.callReplaceIfPresent(plugin -> plugin.addFields(vs));
        return results.get(0);
    }

    /**
     * Reads the source rows into vs and returns the number of rows that passed the existdata and
     * search filters, counting those beyond maxRowCount that were not added.
     */
    private int initRowData(DataSet dataSet, Long resId, String billEntryKey, TableValueSetter vs,
                            int maxRowCount, Set<String> billNos,
                            Set<Long> mids, Set<String> existdata) {
        int seq = 0;
        int count = 0;
        RowMeta rowMeta = dataSet.getRowMeta();
        // An empty billNos set counts as no bill-number filter, but mids counts as a filter
        // whenever it is non-null, even when empty.
        boolean isBillNoMatch = billNos != null && !billNos.isEmpty();
        boolean isMaterialMatch = mids != null;
        // 已执行计算的需求记录，用于标记运行状态
        Set<String> calculatedRequires = new HashSet<String>(16);
        // Loads every bill and entry id pair from mrp_reqcalc_record with no filter, keyed as
        // "billid-entryid", the same form used for existdata, so each shown row's run type can be
        // set.
        DataSet calcRecordSet = QueryServiceHelper.queryDataSet(this.getClass().getSimpleName(), "mrp_reqcalc_record", "bill_id,billentry_id", new QFilter[] {}, null);
        try {
            while (calcRecordSet.hasNext()) {
                Row row = calcRecordSet.next();
                calculatedRequires.add(String.format("%s-%s", row.get("bill_id"), row.get("billentry_id")));
            }
        } finally {
            if (calcRecordSet != null) {
                calcRecordSet.close();
            }
        }
        // 单据头字段加载
        ISelectBillAddFields subPlugin = new SelectBillAddFieldsImpl();
        PluginProxy<ISelectBillAddFields> pluginProxy = PluginProxy.create(subPlugin, ISelectBillAddFields.class, "MRP_SELECT_BILL_EXT", null);
        // For each source row, a column missing from the row metadata falls back to 0, an empty
        // bill number, a zero quantity or a null date, so a partial select list still yields a
        // full row.
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            /*
             * 需判断rowMeta中是否存在该字段
             */
            // 1、选取单据标准字段，引用单据、执行策略
            Long id = SelectDemandBillPlugin.havProperty(rowMeta, DefaultField.RequireField.BILLID.getName().toLowerCase(Locale.ENGLISH))
                    ? MRPUtil.convert(
                    row.getLong(DefaultField.RequireField.BILLID.getName().toLowerCase(Locale.ENGLISH)),
                    Long.valueOf(0)) : Long.valueOf(0);
            Long entryid = SelectDemandBillPlugin.havProperty(rowMeta, DefaultField.RequireField.BILLENTRYID.getName().toLowerCase(Locale.ENGLISH))
                    ? MRPUtil.convert(row.getLong(
                    DefaultField.RequireField.BILLENTRYID.getName().toLowerCase(Locale.ENGLISH)),
                    Long.valueOf(0)) : Long.valueOf(0);
            // Bill 100 with entry 200 gives "100-200"; a row whose key is in existdata is skipped
            // before it is counted.
            String key = id.toString() + '-' + entryid.toString();
            if (existdata.contains(key)) {
                continue;
            }

            String runtype = "";
            // runtype is "A" when the same pair appears in the calculation records and "B"
            // otherwise.
            if (calculatedRequires.contains(String.format("%s-%s", id, entryid))) {
                runtype = "A"; // 计算结束
            } else {
                runtype = "B";
            }
            Integer entryseq = SelectDemandBillPlugin.havProperty(rowMeta,
                    DefaultField.RequireField.BILLENTRYSEQ.getName().toLowerCase(Locale.ENGLISH))
                    ? (Integer) MRPUtil
                    .convert(row.getInteger(DefaultField.RequireField.BILLENTRYSEQ.getName()
                                    .toLowerCase(Locale.ENGLISH)),
                            Integer.valueOf(0)) : Integer.valueOf(0);
            String entrybillno = SelectDemandBillPlugin.havProperty(rowMeta,
                    DefaultField.RequireField.BILLNUMBER.getName().toLowerCase(Locale.ENGLISH)) ? (String) MRPUtil
                    .convert(row.getString(DefaultField.RequireField.BILLNUMBER.getName()
                                    .toLowerCase(Locale.ENGLISH)),
                            "") : "";
            Long entrymaterial = SelectDemandBillPlugin.havProperty(rowMeta,
                    DefaultField.RequireField.MATERIAL.getName().toLowerCase(Locale.ENGLISH)) ? (Long) MRPUtil
                    .convert(row.get(DefaultField.RequireField.MATERIAL.getName()
                                    .toLowerCase(Locale.ENGLISH)),
                            Long.valueOf(0)) : Long.valueOf(0);

            Long entryunit = SelectDemandBillPlugin.havProperty(rowMeta,
                    DefaultField.RequireField.BASEUNIT.getName().toLowerCase(Locale.ENGLISH)) ? (Long) MRPUtil
                    .convert(row.get(
                            DefaultField.RequireField.BASEUNIT.getName().toLowerCase(Locale.ENGLISH)),
                            Long.valueOf(0)) : Long.valueOf(0);

            BigDecimal demandqty = SelectDemandBillPlugin.havProperty(rowMeta,
                    DefaultField.RequireField.QTY.getName().toLowerCase(Locale.ENGLISH)) ? (BigDecimal) MRPUtil
                    .convert(row.get(DefaultField.RequireField.QTY.getName()
                                    .toLowerCase(Locale.ENGLISH)),
                            BigDecimal.ZERO) : BigDecimal.ZERO;
            // 日期字段不做类型强制转换
            Date demanddate = SelectDemandBillPlugin.havProperty(rowMeta,
                    DefaultField.RequireField.DATE.getName().toLowerCase(Locale.ENGLISH)) ? row.getDate(
                    DefaultField.RequireField.DATE.getName().toLowerCase(Locale.ENGLISH)) : null;
            // 2、选取单据标准字段，其他字段
            Long requireorg = SelectDemandBillPlugin.havProperty(rowMeta,
                    DefaultField.RequireField.PRODUCTIONORGUNIT.getName().toLowerCase(Locale.ENGLISH)) ? (Long) MRPUtil
                    .convert(row.getLong(DefaultField.RequireField.PRODUCTIONORGUNIT.getName()
                                    .toLowerCase(Locale.ENGLISH)),
                            Long.valueOf(0)) : Long.valueOf(0);
            Long billtype = SelectDemandBillPlugin.havProperty(rowMeta,
                    DefaultField.RequireField.ENTRYENTITYBILLTYPE.getName().toLowerCase(Locale.ENGLISH))
                    ? MRPUtil.convert(row.getLong(DefaultField.RequireField.ENTRYENTITYBILLTYPE.getName()
                                    .toLowerCase(Locale.ENGLISH)),
                            Long.valueOf(0)) : Long.valueOf(0);
            Long configuredcode = SelectDemandBillPlugin.havProperty(rowMeta,
                    DefaultField.RequireField.CONFIGUREDCODE.getName().toLowerCase(Locale.ENGLISH))
                    ? MRPUtil.convert(row.getLong(DefaultField.RequireField.CONFIGUREDCODE.getName()
                                    .toLowerCase(Locale.ENGLISH)),
                            Long.valueOf(0)) : Long.valueOf(0);
            Long tracknumber = SelectDemandBillPlugin.havProperty(rowMeta,
                    DefaultField.RequireField.TRACKNUMBER.getName().toLowerCase(Locale.ENGLISH))
                    ? MRPUtil.convert(row.getLong(DefaultField.RequireField.TRACKNUMBER.getName()
                                    .toLowerCase(Locale.ENGLISH)),
                            Long.valueOf(0)) : Long.valueOf(0);
            Long auxpty = SelectDemandBillPlugin.havProperty(rowMeta,
                    DefaultField.RequireField.MATERIALFLEXPROPS.getName().toLowerCase(Locale.ENGLISH))
                    ? MRPUtil.convert(row.getLong(DefaultField.RequireField.MATERIALFLEXPROPS.getName()
                                    .toLowerCase(Locale.ENGLISH)),
                            Long.valueOf(0)) : Long.valueOf(0);
            Long warehouse = SelectDemandBillPlugin.havProperty(rowMeta,
                    DefaultField.RequireField.WAREHOUSE.getName().toLowerCase(Locale.ENGLISH))
                    ? MRPUtil.convert(row.getLong(DefaultField.RequireField.WAREHOUSE.getName()
                                    .toLowerCase(Locale.ENGLISH)),
                            Long.valueOf(0)) : Long.valueOf(0);
            Long planscope = SelectDemandBillPlugin.havProperty(rowMeta,
                    DefaultField.RequireField.PLANSCOPE.getName().toLowerCase(Locale.ENGLISH))
                    ? MRPUtil.convert(row.getLong(DefaultField.RequireField.PLANSCOPE.getName()
                                    .toLowerCase(Locale.ENGLISH)),
                            Long.valueOf(0)) : Long.valueOf(0);
            Long projectNumber = SelectDemandBillPlugin.havProperty(rowMeta,
                    DefaultField.RequireField.PROJECTNUMBER.getName().toLowerCase(Locale.ENGLISH))
                    ? MRPUtil.convert(row.getLong(DefaultField.RequireField.PROJECTNUMBER.getName()
                                    .toLowerCase(Locale.ENGLISH)),
                            Long.valueOf(0)) : Long.valueOf(0);
            // 在选单行数时判断，减少循环
            boolean isValid = true;
            // When both filters are given they combine with OR: a row is dropped only if its bill
            // number is not listed and its material id is not in mids. With bill numbers {X} and
            // material ids {5}, a row with bill Y and material 5 is kept, while bill Y with
            // material 6 is dropped.
            if (isBillNoMatch && isMaterialMatch) { // 同时按单号与物料过滤时
                if ((!billNos.contains(entrybillno)) && (!mids.contains(entrymaterial))) {
                    isValid = false;
                }
            } else if (isBillNoMatch) { // 仅按单号过滤时
                if ((!billNos.contains(entrybillno))) {
                    isValid = false;
                }
            } else if (isMaterialMatch) { // 仅按物料过滤时
                if ((!mids.contains(entrymaterial))) {
                    isValid = false;
                }
            }
            if (!isValid) {
                continue;
            }

            // count grows for every remaining row, but every row after the first maxRowCount is
            // skipped. With a limit of 1000, the 1001st row raises count to 1001 and is not added.
            if (++count > maxRowCount) {
                continue;
            }
            // seq advances only for added rows, so the shown sequence runs 1, 2, 3 without gaps
            // even when rows are skipped.
            seq++;
            // 添加数据行
            vs.addRow(new Object[] {seq, entrybillno, entrymaterial, entryunit, demandqty, demanddate,
                    resId, id, entryid, entryseq, billEntryKey, requireorg, billtype, configuredcode,
                    tracknumber, auxpty, warehouse, planscope, runtype, projectNumber});

            // 加载扩展字段
            pluginProxy.callReplaceIfPresent(plugin -> plugin.addValues(vs, rowMeta, row));
        }

        return count;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Only the toolbar item with key "ok", matched ignoring case, is handled here.
        if (StringUtils.equalsIgnoreCase(itemKey, "ok")) {
            doOk();
        }
    }


    /**
     * Collects the selected grid rows and serializes them. It returns them to the parent under the
     * entryentity key, together with the "row" parameter passed in when the dialog opened, and
     * then closes the dialog.
     */
    private void doOk() {
        // 获取选择的行
        EntryGrid entryGrid = this.getControl(ENTRY_ENTITY);
        int[] selectRows = entryGrid.getSelectRows();
        // With no selection the dialog stays open and only shows a tip.
        if (selectRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据。", "RequireBillListPlugin_1", "mmc-mrp-formplugin", new Object[0]));
            return;
        }
        List<DynamicObject> entrys = new ArrayList<>(selectRows.length);
        for (int i : selectRows) {
            // Each selected grid index is read back from the model entry at the same index.
            entrys.add(this.getModel().getEntryRowEntity(ENTRY_ENTITY, i));
        }

        String jsonStr = SerializationUtils.toJsonString(this.getPageCacheList(entrys));
        Map<String, String> map = new HashMap<>(2);
        map.put(ENTRY_ENTITY, jsonStr);
        // Passes the opening form's "row" parameter back unchanged; it is cast to String, so it
        // must be a String or null.
        map.put("row", (String) this.getView().getFormShowParameter().getCustomParam("row"));
        this.getView().returnDataToParent(map);
        this.getView().close();
    }

    @Override
    public void entryRowDoubleClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowDoubleClick(evt);
        // Runs the same path as the ok button, so the same selection check and payload apply.
        doOk();
    }

    @Override
    public void registerListener(EventObject e) {
        // Wires the toolbar clicks, the entry grid row events used for double-click and the search
        // box; the search listener is added only when the "searchap" control exists on the form.
        super.registerListener(e);
        //工具条上按钮
        this.addItemClickListeners("toolbarap");

        //注册单据体双击事件
        EntryGrid entryGrid = this.getView().getControl(ENTRY_ENTITY);
        entryGrid.addRowClickListener(this);
        //根据筛选信息查询数据
        Search search = this.getView().getControl("searchap");
        if (search != null) {
            search.addEnterListener(this);
        }
    }

    /**
     * Turns each entry row into a plain map for JSON. Reference fields become their primary key,
     * or 0 when empty, and other values are placed as read.
     */
    private List<Map<String, Object>> getPageCacheList(List<DynamicObject> entrys) {
        List<Map<String, Object>> lists = new ArrayList<>(entrys.size());
        // 单据头字段加载
        ISelectBillAddFields subPlugin = new SelectBillAddFieldsImpl();
        PluginProxy<ISelectBillAddFields> pluginProxy = PluginProxy.create(subPlugin, ISelectBillAddFields.class, "MRP_SELECT_BILL_EXT", null);

        for (DynamicObject entry : entrys) {
            Map<String, Object> map = new HashMap<>();
            DynamicObject entrymaterial = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(entry, "entrymaterial");
            DynamicObject entryunit = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(entry, "entryunit");
            DynamicObject entrybilltype = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(entry, "entrybilltype");
            DynamicObject requireorg = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(entry, "requireorg");
            DynamicObject billtype = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(entry, "billtype");
            DynamicObject configuredcode = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(entry, "configuredcode");
            DynamicObject tracknumber = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(entry, "tracknumber");
            DynamicObject auxpty = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(entry, "auxpty");
            DynamicObject warehouse = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(entry, "warehouse");
            DynamicObject planscope = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(entry, "planscope");
            DynamicObject projectnumber = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(entry, "projectnumber");

            map.put("entrybillno", entry.get("entrybillno"));
            map.put("entrymaterial", entrymaterial == null ? Long.valueOf(0) : entrymaterial.getPkValue());
            map.put("entryunit", entryunit == null ? Long.valueOf(0) : entryunit.getPkValue());
            map.put("entrybilltype", entrybilltype == null ? Long.valueOf(0) : entrybilltype.getPkValue());
            map.put("demandqty", entry.get("demandqty"));
            // getTime gives milliseconds since the epoch, so the returned date is a number or null
            // rather than a Date.
            map.put("demanddate", entry.getDate("demanddate") == null ? null : entry.getDate("demanddate").getTime());
            map.put("billentryid", entry.get("billentryid"));

            map.put("billid", entry.get("billid"));
            map.put("entryseq", entry.get("entryseq"));
            map.put("billentrykey", entry.get("billentrykey"));
            map.put("requireorg", requireorg == null ? Long.valueOf(0) : requireorg.getPkValue());
            map.put("billtype", billtype == null ? Long.valueOf(0) : billtype.getPkValue());
            map.put("configuredcode", configuredcode == null ? Long.valueOf(0) : configuredcode.getPkValue());
            map.put("tracknumber", tracknumber == null ? Long.valueOf(0) : tracknumber.getPkValue());
            map.put("auxpty", auxpty == null ? Long.valueOf(0) : auxpty.getPkValue());
            map.put("warehouse", warehouse == null ? Long.valueOf(0) : warehouse.getPkValue());
            map.put("planscope", planscope == null ? Long.valueOf(0) : planscope.getPkValue());
            map.put("runtype", entry.get("runtype"));
            map.put("projectnumber", projectnumber == null ? Long.valueOf(0) : projectnumber.getPkValue());

            // 加载扩展字段
            pluginProxy.callReplaceIfPresent(plugin -> plugin.addReturnData(map, entry));
            // Each map is added after the extension call, so keys added by addReturnData are part
            // of the returned JSON.
            lists.add(map);
        }
        return lists;
    }

    @Override
    public void search(SearchEnterEvent e) {
        // Each search entry's value list goes to billNos when one of its field names is
        // filter_entrybillno and to materialNums when one is filter_entrymaterial, both ignoring
        // case. An entry naming both fields adds its values to both sets.
        List<Map<String, Object>> searchFields = e.getSearchFields();
        Set<String> billNos = new HashSet<>(16);
        Set<String> materialNums = new HashSet<>(16);
        if (searchFields != null && !searchFields.isEmpty()) {
            for (Map<String, Object> map : searchFields) {
                List<String> fieldName = (List<String>) map.get("fieldName");
                List<String> value = (List<String>) map.get("value");
                for (String field : fieldName) {
                    if ("filter_entrybillno".equalsIgnoreCase(field)) { // 单据编号过滤条件
                        billNos.addAll(value);
                    } else if ("filter_entrymaterial".equalsIgnoreCase(field)) { // 物料编码过滤条件
                        materialNums.addAll(value);
                    }
                }
            }

        }
        // A search with no fields leaves both sets empty, which doSearch treats as no filter, so
        // all source rows not in existdata are reloaded up to the limit.
        this.doSearch(billNos, materialNums);
    }
}
