/*
 * Builds a form's entry grid of source documents picked for a planning scheme. beforeF7Select
 * narrows the data-source field to resources tied to the scheme's MRP-flagged demand and supply
 * entries. beforeClick on a row's bill number opens a multi-select list of the source entity
 * behind that data source. The list is filtered by the data source's saved filter, the header
 * begin/end dates and rows already in the grid for the same source. closedCallBack re-queries the
 * picked rows through the data source's query module and appends them as entry rows, reading back
 * the data-source id that beforeClick put in the page cache, so a click must come first. The
 * header date range stays locked while the grid holds any row.
 */
package kd.mmc.mrp.formplugin.planexecute;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.utils.DataSourceUtil;
import kd.mmc.mrp.utils.MRPUtil;
import kd.mpscmm.msplan.mservice.service.datafetch.model.FetchDataQueryModule;

/**
 * @Description 选择需求单据插件
 */
public class CPSSelectBillPlanPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    /**
     * Registers the bill-number click handler and the data-source F7 hook; the null check lets the
     * form open even when its layout lacks the entrybilltype field.
     */
    @Override
    public void registerListener(final EventObject e) {
        this.addClickListeners(new String[] {"entrybillno"});
        BasedataEdit entrybilltype = (BasedataEdit)this.getView().getControl("entrybilltype");
        if(entrybilltype != null) {
            entrybilltype.addBeforeF7SelectListener(this);
        }
    }

    /**
     * Locks the header date range as soon as the grid holds a row, because that range was already
     * applied as a filter when those rows were picked.
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        int count = this.getModel().getEntryRowCount("entryentity");
        if(count > 0) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"daterange"});
        }
    }

    /**
     * Unlocks the date range only when the last row is gone; deleting one of several rows keeps it
     * locked.
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        int count = this.getModel().getEntryRowCount("entryentity");
        if(count == 0) {
            this.getView().setEnable(Boolean.TRUE, new String[]{"daterange"});
        }
    }

    /**
     * Opens the source-document picker for a bill-number cell, building one QFilter from the
     * data-source filter, the date range and the exclusion of rows already picked.
     */
    @Override
    public void beforeClick(final BeforeClickEvent evt) {
        final Control source = (Control)evt.getSource();
        String fieldKey = source.getKey();
        if("entrybillno".equals(fieldKey)) {
            // 获取选中行
            EntryGrid entry = (EntryGrid)this.getControl("entryentity");
            // Only the first selected row is used; its data source decides which entity and
            // mapping the picker uses and which existing rows are excluded.
            int[] selectRows = entry.getSelectRows();
            // 校验需求单据类型
            if(this.getModel().getValue("entrybilltype", selectRows[0]) == null) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("请先录入第[%s]行需求单据类型。", "CPSSelectBillPlanPlugin_1", "mmc-mrp-formplugin"),
                    (selectRows[0] + 1)));
                evt.setCancel(true);
                return;
            }
            DynamicObject data = (DynamicObject)this.getModel().getValue("entrybilltype", selectRows[0]);
            Long dataSouceid = Long.valueOf(data.getPkValue().toString());
            // closedCallBack reads this id back from the page cache to run the query for the
            // picked rows.
            this.getPageCache().put("dataconf", dataSouceid.toString());
            // billfieldtransfer points to the field-mapping record for this data source, and
            // filter_tag holds its saved filter as a JSON string.
            DynamicObject dataConf = QueryServiceHelper.queryOne("mrp_resource_dataconf_rgt", "id,billfieldtransfer,filter_tag", new QFilter[] {new QFilter("id", "=", dataSouceid)});
            QFilter qfilter = new QFilter("id", "=", Long.valueOf(dataConf.getLong("billfieldtransfer")));
            DynamicObjectCollection billfieldentry =
                QueryServiceHelper.query("mrp_billfieldtransfer", "id,srcbill.id,entryentity.destfieldflag destfieldflag,entryentity.sourcefieldflag sourcefieldflag", new QFilter[] {qfilter});
            // Without mapping rows there is no source entity to list and no date field, so the
            // click is cancelled.
            if(billfieldentry == null || billfieldentry.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("数据源未设置实体字段映射，请先设置数据源中的实体字段映射。", "CPSSelectBillPlanPlugin_2", "mmc-mrp-formplugin"));
                evt.setCancel(true);
                return;
            }
            // The query returns one row per mapping entry of one header, so the source entity is
            // taken from the first row.
            String entityNumber = billfieldentry.get(0).getString("srcbill.id");
            String filter = dataConf.getString("filter_tag");
            FilterCondition filterCondition = new FilterCondition();
            // A blank filter_tag keeps the empty FilterCondition; otherwise the JSON is parsed
            // into it before the raw string is also set on it.
            if(!StringUtils.isBlank(filter)) {
                filterCondition = SerializationUtils.fromJsonString(filter, FilterCondition.class);
            }
            filterCondition.setFilter(filter);
            MainEntityType mainType = MetadataServiceHelper.getDataEntityType(entityNumber);
            FilterBuilder fb = new FilterBuilder(mainType, filterCondition);
            fb.buildFilter(false);
            QFilter qFilter = fb.getQFilter();
            // When the saved filter yields nothing, the always-true "1 = 1" gives a non-null
            // QFilter so the date and exclusion conditions below can be and-ed onto it.
            if(qFilter == null) {
                qFilter = new QFilter("1", "=", Integer.valueOf(1));
            }
            // 显示F7界面
            final ListShowParameter lsp = ShowFormHelper.createShowListForm(entityNumber, true, 2);
            lsp.setFormId("bos_listf7");
            lsp.setCloseCallBack(new CloseCallBack(this, "getdatasource"));
            // 日期范围过滤
            String dateField = "";
            // Finds the source field mapped to the target ENTRYENTITY.CPSDATE, compared in upper
            // case; if several rows match, the last one wins.
            for(DynamicObject row : billfieldentry) {
                if("ENTRYENTITY.CPSDATE".equals(row.getString("destfieldflag").toUpperCase())) {
                    dateField = row.getString("sourcefieldflag");
                }
            }
            // The date filter applies only when both begin and end are set; a half-open range is
            // ignored.
            if(this.getModel().getValue("begin") != null && this.getModel().getValue("end") != null) {
                // 增加日期范围过滤
                if("".equals(dateField)) {
                    this.getView().showTipNotification(ResManager
                        .loadKDString("实体字段映射中供应/需求日期未配置源单字段标识,选择数据时表头日期范围过滤将不生效。", "CPSSelectBillPlanPlugin_3", "mmc-mrp-formplugin"));
                } else {
                    Date begin = (Date)this.getModel().getValue("begin");
                    Date end = (Date)this.getModel().getValue("end");
                    // 结束日期取当天最后时刻
                    end.setHours(23);
                    end.setMinutes(59);
                    end.setSeconds(59);
                    QFilter beginQF = new QFilter(dateField, ">=", begin);
                    QFilter endQF = new QFilter(dateField, "<=", end);
                    qFilter.and(beginQF).and(endQF);
                }
            }
            // 当前分录下已选择单据不允许再次过滤出来
            if(this.getModel().getEntryRowCount("entryentity") != 0) {
                int count = this.getModel().getEntryRowCount("entryentity");
                List<Long> idList = new ArrayList(count);
                List<Long> entryIdList = new ArrayList(count);
                String entityKey = "";
                for(int i = 0; i < count; i++) {
                    if(this.getModel().getValue("entrybilltype", i) != null) {
                        DynamicObject dataSource = (DynamicObject)this.getModel().getValue("entrybilltype", i);
                        if(dataSource.getPkValue().equals(data.getPkValue())) {
                            // Null or zero ids are skipped, so blank rows add nothing to the
                            // exclusion.
                            if(this.getModel().getValue("billid", i) != null && (Long)this.getModel().getValue("billid", i) != 0L) {
                                idList.add((Long)this.getModel().getValue("billid", i));
                            }
                            if(this.getModel().getValue("billentryid", i) != null && (Long)this.getModel().getValue("billentryid", i) != 0L) {
                                entryIdList.add((Long)this.getModel().getValue("billentryid", i));
                            }
                            // The first non-blank entry key found names the entry entity used in
                            // the entry-level exclusion.
                            if("".equals(entityKey) && StringUtils.isNotBlank(this.getModel().getValue("billentrykey", i))) {
                                entityKey = (String)this.getModel().getValue("billentrykey", i);
                            }
                        }
                    }
                }
                // Entry ids take precedence: rows with entry ids 11 and 12 under key "x" give
                // "x.id not in [11, 12]". Header ids are excluded only when no entry ids exist,
                // and with entry ids but no key nothing is excluded.
                if(entryIdList.isEmpty()) {
                    if(!idList.isEmpty()) {
                        qFilter.and(new QFilter("id", "not in", idList));
                    }
                } else if(!"".equals(entityKey)) {
                    qFilter.and(new QFilter(entityKey + ".id", "not in", entryIdList));
                }
            }
            // The combined filter is added to the list's own filters before the picker is shown.
            lsp.getListFilterParameter().getQFilters().add(qFilter);
            this.getView().showForm(lsp);
        }
    }

    /**
     * 按齐套方案中参与运算的需求/供应资源过滤可选的需求单据类型
     */
    @Override
    public void beforeF7Select(final BeforeF7SelectEvent e) {
        // Only the entrybilltype field is handled; other F7 fields keep their default lists.
        Control con = (Control)e.getSource();
        String key = con.getKey();
        if("entrybilltype".equals(key)) {
            // 未录入齐套方案时取消选择
            if(this.getModel().getValue("plangram") == null) {
                // Without a planning scheme there are no entries to derive resources from, so the
                // selection is cancelled with a tip.
                e.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请输入“齐套方案”。", "CPSSelectBillPlanPlugin_0", "mmc-mrp-formplugin"));
                return;
            }
            DynamicObject plangram = (DynamicObject)this.getModel().getValue("plangram");
            ListShowParameter listShowParameter = (ListShowParameter)e.getFormShowParameter();
            // Existing list filters are cleared so only the id list built below limits the choice.
            listShowParameter.getListFilterParameter().getQFilters().clear();
            List<Object> ids = new ArrayList();
            // The two lists hold four demand entities and four supply entities paired by position
            // in the switch below; mrp_planorder sits in both and pairs with itself.
            List<String> requireBills = Arrays.asList("pom_mftstock", "om_mftstock", "mrp_planorder", "om_componentlist");
            List<String> supplyBills = Arrays.asList("pom_mftorder", "om_mftorder", "mrp_planorder", "pm_om_purorderbill");
            // Holds supply entities whose paired demand entity takes part in MRP, so their supply
            // resources become selectable even when not flagged themselves.
            Set<String> set = new HashSet(4);
            // 需求资源
            DynamicObjectCollection entrys = plangram.getDynamicObjectCollection("entryentity");
            for(DynamicObject entry : entrys) {
                DynamicObject entrydres = entry.getDynamicObject("resourceregister");
                String entity = entry.getString("entrydemandsrc.id");
                boolean ismrp = entry.getBoolean("entryismrpoperat");
                // 其他需求资源直接可选
                if(ismrp && entrydres != null && !requireBills.contains(entity)) {
                    ids.add(entrydres.getPkValue());
                }
                // 记录需求单据对应的供应单据
                if(ismrp && requireBills.contains(entity)) {
                    // Maps each flagged demand entity to its supply entity, for example
                    // om_componentlist to pm_om_purorderbill.
                    switch(entity) {
                        case "pom_mftstock":
                            set.add("pom_mftorder");
                            break;
                        case "om_mftstock":
                            set.add("om_mftorder");
                            break;
                        case "mrp_planorder":
                            set.add("mrp_planorder");
                            break;
                        case "om_componentlist":
                            set.add("pm_om_purorderbill");
                            break;
                        default:
                            break;
                    }
                }
            }
            // 供应资源
            entrys = plangram.getDynamicObjectCollection("scentryentity");
            for(DynamicObject entry : entrys) {
                DynamicObject entrydres = entry.getDynamicObject("resourceregisters");
                boolean ismrp = entry.getBoolean("entryisscmrpoperat");
                String entity = entry.getString("entrysupplyres.id");
                // 供应资源参与运算或对应的需求单据参与运算
                if(entrydres != null && supplyBills.contains(entity) && (ismrp || set.contains(entity))) {
                    ids.add(entrydres.getPkValue());
                }
            }
            listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", ids));
        }
    }

    /**
     * Starts model initialisation and declares the columns in the exact order initRowData fills
     * each row array; the caller must call endInit after the batch insert.
     */
    private TableValueSetter createEntrys(AbstractFormDataModel model) {
        model.beginInit();
        // 需求来源单据信息和列表页面数据源中设置的字段一致
        TableValueSetter vs = new TableValueSetter(new String[0]);
        vs.addField("entrybilltype", new Object[0]);// 需求单据类型ID
        vs.addField("entrybillno", new Object[0]);// 需求单据编号
        vs.addField("entryseq", new Object[0]);// 序列
        vs.addField("entrymaterial", new Object[0]);// 物料
        vs.addField("entryunit", new Object[0]);// 基本单位ID
        vs.addField("requireorg", new Object[0]);// 需求组织ID
        vs.addField("demandqty", new Object[0]);// 需求数量
        vs.addField("demanddate", new Object[0]);// 需求日期
        vs.addField("billtype", new Object[0]);// 单据类型
        vs.addField("configuredcode", new Object[0]);// 配置项code
        vs.addField("tracknumber", new Object[0]);// 跟踪号
        vs.addField("auxpty", new Object[0]);// 辅助属性
        vs.addField("billid", new Object[0]);// 需求单据ID
        vs.addField("billentryid", new Object[0]);// 需求单据分录ID
        vs.addField("billentrykey", new Object[0]);// 需求单据分录标识
        vs.addField("warehouse", new Object[0]);// 仓库
        vs.addField("planscope", new Object[0]);// 计划范围
        vs.addField("projectnumber", new Object[0]);// 项目号
        return vs;
    }

    /**
     * Turns the rows picked in the list into entry rows of the grid.
     */
    @Override
    public void closedCallBack(final ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        if("getdatasource".equals(actionId)) {
            ListSelectedRowCollection col = (ListSelectedRowCollection)evt.getReturnData();
            // A cancelled or empty pick leaves the grid untouched.
            if(col == null || col.isEmpty()) {
                return;
            }
            int entryRowCount = this.getModel().getEntryRowCount("entryentity");
            List<Integer> list = new ArrayList();
            for(int i = 0; i < entryRowCount; i++) {
                // Rows whose bill number equals the empty string are removed first, so placeholder
                // rows do not remain beside the appended ones.
                if("".equals(this.getModel().getValue("entrybillno", i))) {
                    list.add(Integer.valueOf(i));
                }
            }
            if(!list.isEmpty()) {
                this.getModel().deleteEntryRows("entryentity", list.stream().mapToInt(Integer::intValue).toArray());
            }
            Set<Object> billSet = new HashSet(col.size());
            Set<Object> entrySet = new HashSet(col.size());
            String entity = "";
            // All picked rows come from one list, so the entry key of the last row stands for all
            // of them.
            for(ListSelectedRow row : col) {
                billSet.add(row.getPrimaryKeyValue());
                entrySet.add(row.getEntryPrimaryKeyValue());
                entity = row.getEntryEntityKey();
            }
            QFilter qf;
            // Without an entry key the query filters by header ids; otherwise it filters by entry
            // ids under that key.
            if(entity == null) {
                qf = new QFilter("id", "in", billSet);
            } else {
                qf = new QFilter(entity + ".id", "in", entrySet);
            }
            // 查询实体数据中数据源设置的字段
            FetchDataQueryModule queryMD = DataSourceUtil.getQueryModuleByModelFilter(Long.valueOf(this.getPageCache().get("dataconf")), qf);
            String billEntryKey = null;
            // Takes the entry key from the select field for entryentity.billentryid: the text
            // between the first "(" and ")" is split on dots and its first part is kept, so
            // "(items.id)" gives "items". With fewer than two parts the key stays null.
            for(String selectField : queryMD.getSelFields()) {
                if(selectField.contains("entryentity.billentryid")) {
                    String quStr = selectField.substring(selectField.indexOf("(") + 1, selectField.indexOf(")"));
                    String[] split = quStr.split("\\.");
                    if(split.length >= 2) {
                        billEntryKey = split[0];
                    }
                    break;
                }
            }
            // 根据列表的查询参数获取所有选中的行
            try(DataSet dataSet = DataSourceUtil.getDataSetByModel(queryMD,
                QueryServiceHelper.queryDataSet(this.getClass().getSimpleName(), queryMD.getMt(), queryMD.getOql(), queryMD.getqFilters(), null))) {
                AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
                // The order matters: createEntrys begins init, initRowData fills the setter,
                // batchCreateNewEntryRow inserts, endInit closes init, and updateView refreshes
                // the grid.
                TableValueSetter vs = this.createEntrys(model);
                this.initRowData(dataSet, Long.valueOf(this.getPageCache().get("dataconf")), billEntryKey, vs);
                model.batchCreateNewEntryRow("entryentity", vs);
                model.endInit();
                this.getView().updateView("entryentity");
                // 已有分录时日期范围不可修改
                int count = this.getModel().getEntryRowCount("entryentity");
                if(count > 0) {
                    this.getView().setEnable(Boolean.FALSE, new String[]{"daterange"});
                }
            }
        }
    }

    // 行数据收集
    private void initRowData(final DataSet dataSet, Long resId, String billEntryKey, final TableValueSetter vs) {
        // Each column is read only when the query returned it; missing columns give 0, an empty
        // string or a null date, and several fields fall back to a second column.
        RowMeta rowMeta = dataSet.getRowMeta();
        while(dataSet.hasNext()) {
            Row row = dataSet.next();
            String entrybillno = this.havProperty(rowMeta, "entryentity.billnumber") ? MRPUtil.convert(row.getString("entryentity.billnumber"), "") : "";// 需求单据编号
            Integer entryseq = this.havProperty(rowMeta, "entryentity.billentryseq")
                ? MRPUtil.convert(row.getInteger("entryentity.billentryseq"), Integer.valueOf(0)) : Integer.valueOf(0);// 序列
            Long entrymaterial = this.havProperty(rowMeta, "entryentity.material")
                ? MRPUtil.convert(row.<Long>get("entryentity.material"), Long.valueOf(0L)) : Long.valueOf(0L);// 物料ID
            Long entryunit = this.havProperty(rowMeta, "entryentity.baseunit")
                ? MRPUtil.convert(row.<Long>get("entryentity.baseunit"), Long.valueOf(0L)) : Long.valueOf(0L);// 基本单位ID
            // Organisation comes from productionorgunit, else supplyorgunit, else 0.
            Long requireorg = this.havProperty(rowMeta, "entryentity.productionorgunit") ? 
                MRPUtil.convert(row.getLong("entryentity.productionorgunit"), Long.valueOf(0L))
                : this.havProperty(rowMeta, "entryentity.supplyorgunit") ? MRPUtil.convert(row.getLong("entryentity.supplyorgunit"), Long.valueOf(0L))
                    : Long.valueOf(0L);// 需求组织ID
            // Quantity comes from demandqty, else qty, else zero.
            BigDecimal demandqty = this.havProperty(rowMeta, "entryentity.demandqty")
                ? MRPUtil.convert(row.get("entryentity.demandqty"), BigDecimal.ZERO)
                : this.havProperty(rowMeta, "entryentity.qty") ? MRPUtil.convert(row.get("entryentity.qty"), BigDecimal.ZERO) : BigDecimal.ZERO;// 需求数量
            // Date comes from billdate, else cpsdate, else null, with no fallback value passed.
            Date demanddate = this.havProperty(rowMeta, "entryentity.billdate") ? row.getDate("entryentity.billdate")
                : this.havProperty(rowMeta, "entryentity.cpsdate") ? row.getDate("entryentity.cpsdate") : null;// 需求日期
            Long billtype =
                this.havProperty(rowMeta, "entryentity.billtype") ? MRPUtil.convert(row.getLong("entryentity.billtype"), Long.valueOf(0L)) : Long.valueOf(0L);// 单据类型ID
            Long configuredcode = this.havProperty(rowMeta, "entryentity.configuredcode")
                ? MRPUtil.convert(row.getLong("entryentity.configuredcode"), Long.valueOf(0L)) : Long.valueOf(0L);// 配置项code
            Long tracknumber = this.havProperty(rowMeta, "entryentity.tracknumber")
                ? MRPUtil.convert(row.getLong("entryentity.tracknumber"), Long.valueOf(0L)) : Long.valueOf(0L);// 跟踪号
            Long auxpty = this.havProperty(rowMeta, "entryentity.materialflexprops")
                ? MRPUtil.convert(row.getLong("entryentity.materialflexprops"), Long.valueOf(0L)).longValue() : 0L;// 辅助属性ID
            Long id =
                this.havProperty(rowMeta, "entryentity.billid") ? MRPUtil.convert(row.getLong("entryentity.billid"), Long.valueOf(0L)) : Long.valueOf(0L);// 需求单据ID
            Long entryid =
                this.havProperty(rowMeta, "entryentity.billentryid") ? MRPUtil.convert(row.getLong("entryentity.billentryid"), Long.valueOf(0L)) : Long.valueOf(0L);// 需求单据分录ID
            // Warehouse comes from warehouse, else stock, else 0.
            Long warehouse = this.havProperty(rowMeta, "entryentity.warehouse")
                ? MRPUtil.convert(row.getLong("entryentity.warehouse"), Long.valueOf(0L))
                : this.havProperty(rowMeta, "entryentity.stock")
                    ? MRPUtil.convert(row.getLong("entryentity.stock"), Long.valueOf(0L)) : Long.valueOf(0L);// 仓库
            Long planscope =
                this.havProperty(rowMeta, "entryentity.planscope") ? MRPUtil.convert(row.getLong("entryentity.planscope"), Long.valueOf(0L)) : Long.valueOf(0L);// 计划范围
            // 项目号
            Long projectnumber = this.havProperty(rowMeta, "entryentity.projectnumber")
                ? MRPUtil.convert(row.getLong("entryentity.projectnumber"), Long.valueOf(0L)) : Long.valueOf(0L);
            // The array order must match the fields added in createEntrys; resId fills
            // entrybilltype and billEntryKey fills billentrykey on every row.
            vs.addRow(new Object[] {resId, entrybillno, entryseq, entrymaterial, entryunit, requireorg, demandqty, demanddate, billtype, configuredcode, tracknumber,
                auxpty, id, entryid, billEntryKey, warehouse, planscope, projectnumber});
        }
    }

    /**
     * A non-negative field index means the query result contains the column.
     */
    private boolean havProperty(final RowMeta rowMeta, final String field) {
        return rowMeta.getFieldIndex(field, false) >= 0;
    }
}
