/*
 * Runs a modal window for picking demand rows for a planning program. On open it reads the
 * program's demand model and rebuilds earlier chosen rows in the selected grid (entryentity1) from
 * a JSON custom parameter. It also restores the last data-source config, demand bill and filter,
 * either from the custom parameters or from a session cache. Picking a config fills the demand
 * bill, and the bill drives the filter grid's columns. A search runs the config's query into the
 * candidate grid (entryentity), hiding requirements already calculated and capping how many rows
 * are shown. Adding copies candidate rows into the selected grid and marks them with iselect,
 * deleting selected rows clears that mark, and sure stores the selected rows as JSON in the page
 * cache. The page cache keys for filter, bill, config and selected rows are the shared state that
 * beforeClosed saves to the session cache and returns to the parent.
 */
package kd.mmc.mrp.formplugin.planexecute;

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
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserService;
import kd.mmc.mrp.business.helper.GlobalPlanHelper;
import kd.mmc.mrp.common.cache.SelectPlanSessionCache;
import kd.mmc.mrp.common.util.DynamicObjDataUtil;
import kd.mmc.mrp.common.util.FilterConditionUtil;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.utils.DataSourceUtil;
import kd.mmc.mrp.utils.MRPUtil;
import kd.mpscmm.msplan.mservice.service.datafetch.model.FetchDataQueryModule;

/**
 * 计划方案单据选择窗口
 */
public class SelectDemandBillPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Custom parameter key for the plan entity name. createNewData treats a missing value as null
     * and falls back to mrp_planprogram, while initFilter and beforeClosed use an empty string so
     * the session cache keys stay consistent.
     */
    private static final String PLAN_TYPE = "plantype";
    private static final String PLAN_GRAM = "plangram";//方案
    private static final String DEMAND_MODULE = "demandmodule";//需求清单模型
    /**
     * Entity queried for the program's demand model when no plan type parameter is passed.
     */
    private static final String MRP_PLANPROGRAM = "mrp_planprogram";
    /**
     * Serves as model field, custom parameter, session cache suffix and page cache key. In the
     * page cache it holds the bill's primary key string, set by initFilter or getFilterBuilder.
     */
    private static final String DEMANDBILL = "demandbill";
    /**
     * Same multiple use as DEMANDBILL, holding the config id. Beside this key, the page cache also
     * holds one entry per config primary key, pointing to a demand source primary key; these are
     * written by beforeF7ResourceRegister.
     */
    private static final String RESOURCE_REGISTER = "resourceregister";
    /**
     * Filter grid control key, also used as the page and session cache key for the grid's
     * condition serialized as JSON.
     */
    private static final String FILTERGRIDAP = "filtergridap";
    private static final String MRP_RESOURCE_DATACONFIG = "mrp_resource_dataconfig";
    /**
     * Candidate grid key. In the page cache it is the key for the selected rows JSON that doSure
     * writes and beforeClosed returns.
     */
    private static final String ENTRY_ENTITY = "entryentity";
    /**
     * Operation keys dispatched in afterDoOperation once the platform has run the operation.
     */
    private static final String ADD_ENTRY = "addentry";
    private static final String SURE = "sure";

    private static final String SEARCH_BUTTONAP = "buttonap";
    /**
     * Text field holding the readable filter description; clicking it opens the condition dialog.
     */
    private static final String FILTERDESCDS = "filterdescds";
    private static final Log logger = LogFactory.getLog(SelectDemandBillPlugin.class);

    /**
     * 创建数据
     *
     * @param plangram         方案ID
     * @param planType         计划类型
     * @param formShowParameter 参数
     */
    private void createNewData(Object plangram,
                               String planType,
                               FormShowParameter formShowParameter) {
        getModel().setValue(PLAN_GRAM, plangram);
        // With a plan type given, that string is used as the entity name; otherwise
        // mrp_planprogram is queried. A missing record clears the demand model field.
        DynamicObject plan = QueryServiceHelper.queryOne(planType == null ? MRP_PLANPROGRAM : planType,
                "id,demandmodel",
                new QFilter[]{new QFilter("id", "=", plangram)});
        getModel().setValue(DEMAND_MODULE, plan == null ? null : plan.get("demandmodel"));
        // Resets the selected rows result that beforeClosed hands back; only doSure fills it
        // again, so closing without sure returns no row list.
        getPageCache().put(ENTRY_ENTITY, null);
        // The parent passes earlier chosen rows in the shape getPageCacheList produces: maps with
        // plain keys, primary keys for references and epoch milliseconds for dates.
        String str = (String) formShowParameter.getCustomParam(ENTRY_ENTITY);
        if (StringUtils.isNotBlank(str)) {
            List<Map<String, Object>> lists = SerializationUtils.fromJsonStringToList(str, Map.class);
            createEntry(lists);
        }
    }

    /**
     * 初始化数据
     *
     * @param formShowParameter 参数
     */
    private void initFilter(FormShowParameter formShowParameter) {
        Object plangram = formShowParameter.getCustomParam(PLAN_GRAM);
        Object demandbill = formShowParameter.getCustomParam(DEMANDBILL);
        String filterStr = (String) formShowParameter.getCustomParam(FILTERGRIDAP);
        Object resStr = formShowParameter.getCustomParam(RESOURCE_REGISTER);
        // An empty string, not null, keeps the session cache keys the same as those beforeClosed
        // writes.
        String planType =
                formShowParameter.getCustomParam(PLAN_TYPE) != null
                        ? (String) formShowParameter.getCustomParam(PLAN_TYPE)
                        : "";
        // When either the bill or the config parameter is blank, all three values (bill, filter,
        // config) are taken from the session cache instead, keyed by plan type, program id and
        // field. plangram is never null here because afterCreateNewData calls this only for a
        // non-blank program.
        if (StringUtils.isBlank(demandbill) || StringUtils.isBlank(resStr)) {
            demandbill = SelectPlanSessionCache.getCache(planType, SelectPlanSessionCache.getDataKey(planType, plangram.toString(), DEMANDBILL));
            filterStr = SelectPlanSessionCache.getCache(planType, SelectPlanSessionCache.getDataKey(planType, plangram.toString(), FILTERGRIDAP));
            resStr = SelectPlanSessionCache.getCache(planType, SelectPlanSessionCache.getDataKey(planType, plangram.toString(), RESOURCE_REGISTER));
        }
        // Values are applied only when both are non-blank and their records still exist: the bill
        // in bos_entityobject and the config, parsed as a long, in mrp_resource_dataconfig.
        // Otherwise the filter grid is left disabled.
        if (StringUtils.isNotBlank(demandbill) && StringUtils.isNotBlank(resStr) &&
                GlobalPlanHelper.isExistF7Value("bos_entityobject", demandbill) &&
                GlobalPlanHelper.isExistF7Value(MRP_RESOURCE_DATACONFIG, Long.parseLong(resStr.toString()))) {
            // The config is assigned before the bill because resChanged, which reacts to a config
            // change, writes the bill field; setting the bill second leaves the restored bill in
            // place.
            getModel().setValue(RESOURCE_REGISTER, Long.parseLong(resStr.toString()));
            getModel().setValue(DEMANDBILL, demandbill);
            // Page cache copies are what beforeClosed saves back, so restoring them here keeps the
            // values even when the user closes without searching.
            getPageCache().put(DEMANDBILL, demandbill.toString());
            getPageCache().put(RESOURCE_REGISTER, resStr.toString());
            if (StringUtils.isNotBlank(filterStr)) {
                getPageCache().put(FILTERGRIDAP, filterStr);
                // The cached bill key is passed where an entity number is expected, matching
                // getFilterBuilder, which also looks up metadata by the bill's primary key.
                // Passing true rebuilds the grid columns first.
                setFilterConditionValue(filterStr, demandbill.toString(), true);
            }
        } else {
            // The grid stays disabled until changeBill sees a bill and enables it.
            getView().setEnable(Boolean.FALSE, FILTERGRIDAP);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Object plangram = formShowParameter.getCustomParam(SelectDemandBillPlugin.PLAN_GRAM);
        // Without a plangram parameter neither the program data nor the restored filter is loaded,
        // and the form opens empty.
        if (StringUtils.isNotBlank(plangram)) {
            Object planType =
                    formShowParameter.getCustomParam(SelectDemandBillPlugin.PLAN_TYPE);
            // createNewData resets the page cache result and fills the selected grid before
            // initFilter restores config, bill and filter.
            createNewData(plangram,
                    planType == null ? null : planType.toString(),
                    formShowParameter);
            initFilter(formShowParameter);
        }
        // In simulation mode the show-calculated flag is forced on and hidden, so initRowData
        // skips the mrp_reqcalc_record lookup and lists every match.
        if (formShowParameter.getCustomParam("issimulation") != null) {
            getModel().setValue("showcalcedreq", Boolean.TRUE);
            getView().setVisible(Boolean.FALSE, "showcalcedreq");
        }
    }

    /**
     * 将缓存的 单据行信息放到 左侧列表中
     *
     * @param lists 缓存中的单据信息
     */
    private void createEntry(List<Map<String, Object>> lists) {
        // Rows go into entryentity1 in one batch. The field order below must match the value order
        // initVs adds: 17 columns, starting with seq.
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        if (lists != null && !lists.isEmpty()) {
            // The init block wraps the batch creation; updateView afterwards pushes the new rows
            // to the grid.
            model.beginInit();
            TableValueSetter vs = new TableValueSetter();
            vs.addField("seq");
            vs.addField("entrybillno1");
            vs.addField("entrymaterial1");
            vs.addField("entryunit1");
            vs.addField("demandqty1");
            vs.addField("demanddate1");
            vs.addField("entrybilltype1");
            vs.addField("billtype1");
            vs.addField("billid1");
            vs.addField("billentryid1");
            vs.addField("entryseq1");
            vs.addField("billentrykey1");
            vs.addField("requireorg1");
            vs.addField("configuredcode1");
            vs.addField("tracknumber1");
            vs.addField("auxpty1");
            vs.addField("projectnumber1");

            initVs(lists, vs);

            model.batchCreateNewEntryRow("entryentity1", vs);
            model.endInit();
            getView().updateView("entryentity1");
        }
    }

    /**
     * Builds one row per map, numbered from 1. The map keys are the ones getPageCacheList writes,
     * so a round trip through the parent rebuilds the same rows.
     */
    public static void initVs(List<Map<String, Object>> lists, TableValueSetter vs) {
        int seq = 1;
        for (Map<String, Object> dataMap : lists) {
            // demanddate arrives as epoch milliseconds. A missing or non-convertible value
            // converts to 0, which fails the positive check and gives no date; for example 0 stays
            // null.
            Long time = MRPUtil.convert(dataMap.get("demanddate"), 0L);
            Date date = time != null && time > 0 ? (new Date(time)) : null;
            vs.addRow(seq++,
                    dataMap.get("entrybillno"),
                    dataMap.get("entrymaterial"),
                    dataMap.get("entryunit"),
                    dataMap.get("demandqty"),
                    date,
                    dataMap.get("entrybilltype"),
                    dataMap.get("billtype"),
                    dataMap.get("billid"),
                    dataMap.get("billentryid"),
                    dataMap.get("entryseq"),
                    dataMap.get("billentrykey"),
                    dataMap.get("requireorg"),
                    dataMap.get("configuredcode"),
                    dataMap.get("tracknumber"),
                    dataMap.get("auxpty"),
                    dataMap.get("projectnumber"));
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Each listener is attached only when its control exists on the form: the F7 hook on the
        // config field, and click hooks on the search button and the filter description.
        BasedataEdit resourceregister = (BasedataEdit) getControl(RESOURCE_REGISTER);
        if (resourceregister != null) {
            resourceregister.addBeforeF7SelectListener(this);
        }
        Button button = (Button) getControl(SEARCH_BUTTONAP);
        if (button != null) {
            button.addClickListener(this);
        }
        TextEdit textEdit = (TextEdit) getControl(FILTERDESCDS);
        if (textEdit != null) {
            textEdit.addClickListener(this);
        }
    }

    /**
     * 资源注册表 Before F7 Select
     *
     * @param evt     事件
     * @param qfilters QFilters
     */
    private void beforeF7ResourceRegister(BeforeF7SelectEvent evt, List<QFilter> qfilters) {
        // Limits the config picker to configs listed in the program's entry rows. On the way it
        // records in the page cache which demand source belongs to each config, and resChanged
        // later reads that mapping.
        DynamicObject plangram = DynamicObjDataUtil.getDataModelDynamicObjectData(getModel(), PLAN_GRAM);
        // Without a program there is nothing to limit by, so a tip is shown and the picker is
        // cancelled.
        if (plangram == null) {
            getView().showTipNotification(ResManager.loadKDString("计划方案为空，请重进选择需求界面",
                    "SelectDemandBillPlugin_0",
                    "mmc-mrp-formplugin"));
            evt.setCancel(true);
            return;
        }
        DynamicObjectCollection entrys = plangram.getDynamicObjectCollection(ENTRY_ENTITY);
        List<Object> ids = new ArrayList<>();
        for (DynamicObject entry : entrys) {
            DynamicObject entrydres = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(entry, RESOURCE_REGISTER);
            DynamicObject entrydemandbill = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(entry, "entrydemandsrc");
            boolean ismrp = DynamicObjDataUtil.getDynamicObjectBooleanData(entry, "entryismrpoperat");
            // Only entries whose MRP-run flag is set are offered in the picker. Entries without
            // the flag still store their config-to-bill mapping below.
            if (ismrp && entrydres != null) {
                ids.add(entrydres.getPkValue());
            }
            if (entrydres != null && entrydemandbill != null) {
                // When two entries share a config, the later entry's demand source overwrites the
                // earlier one under the same key.
                getPageCache().put(entrydres.getPkValue().toString(), entrydemandbill.getPkValue().toString());
            }
        }
        qfilters.add(new QFilter("id", "in", ids));
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Only the config field contributes filters. They are appended to the list's existing
        // filter parameters rather than replacing them.
        Control con = (Control) evt.getSource();
        String key = con.getKey();
        List<QFilter> qfilters = new ArrayList<>();
        ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
        if (StringUtils.equalsIgnoreCase(key, RESOURCE_REGISTER)) {
            beforeF7ResourceRegister(evt, qfilters);
        }
        if (!qfilters.isEmpty()) {
            listShowParameter.getListFilterParameter().getQFilters().addAll(qfilters);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs event) {
        if (event == null) {
            return;
        }
        // The base handler runs first. Each entry in the change set is then handled on its own
        // with the same property name.
        super.propertyChanged(event);
        IDataEntityProperty dataEntityProperty = event.getProperty();
        String propertyName = dataEntityProperty == null ? null : dataEntityProperty.getName();
        if (StringUtils.isBlank(propertyName)) {
            return;
        }
        ChangeData[] changeDatas = event.getChangeSet();
        for (ChangeData changeData : changeDatas) {
            propertyChanged(changeData, propertyName);
        }
    }

    /**
     * Values whose text is equal, ignoring case, are skipped, so setting the same bill or config
     * again does not rebuild the filter. A change from or to null always proceeds.
     */
    private void propertyChanged(ChangeData changeData, String propertyName) {
        Object oldObject = changeData.getOldValue();
        Object newObject = changeData.getNewValue();
        if (oldObject != null && newObject != null &&
                oldObject.toString().equalsIgnoreCase(newObject.toString())) {
            return;
        }
        if (StringUtils.equalsIgnoreCase(DEMANDBILL, propertyName)) {
            changeBill(propertyName);
        } else if (StringUtils.equalsIgnoreCase(RESOURCE_REGISTER, propertyName)) {
            resChanged(newObject);
        }
    }

    /**
     * A chosen config fills the bill from the mapping written in beforeF7ResourceRegister; a
     * cleared config clears the bill. Either write then reaches changeBill through
     * propertyChanged.
     */
    private void resChanged(Object newObject) {
        if (newObject instanceof DynamicObject) {
            DynamicObject res = (DynamicObject) newObject;
            getModel().setValue(DEMANDBILL, getPageCache().get(res.getPkValue().toString()));
        } else {
            getModel().setValue(DEMANDBILL, null);
        }
    }

    /**
     * The bill is read from the model, not from the key argument. No bill disables the grid and
     * clears the description; a bill enables the grid and loads the config's saved filter_tag
     * condition.
     */
    private void changeBill(String key) {
        DynamicObject type = (DynamicObject) getModel().getValue(DEMANDBILL);
        getView().updateView(FILTERGRIDAP);
        if (type == null) {
            getView().setEnable(Boolean.FALSE, FILTERGRIDAP);
            getModel().setValue(FILTERDESCDS, null);
        } else {
            getView().setEnable(Boolean.TRUE, FILTERGRIDAP);
            DynamicObject resData =
                    DynamicObjDataUtil.getDataModelDynamicObjectData(getModel(), RESOURCE_REGISTER);
            // Without a config the grid is enabled, but no condition is loaded and the columns are
            // not rebuilt.
            if (resData == null) {
                return;
            }
            // The config record is queried again to read its stored filter. A missing record
            // yields an empty string, which setFilterConditionValue ignores.
            resData = QueryServiceHelper.queryOne(MRP_RESOURCE_DATACONFIG, "filter_tag, filter", new QFilter[]{new QFilter("id", "=", resData.getPkValue())});
            String filterStr = resData != null ? resData.getString("filter_tag") : "";
            setFilterConditionValue(filterStr, type.getString("number"), true);
        }
    }

    /**
     * Does nothing for a blank filter string. Otherwise it parses the string as a FilterCondition,
     * loads it into the grid and writes a description translated against the given entity number.
     */
    private void setFilterConditionValue(String filterStr, String number, boolean changeBillType) {
        if (StringUtils.isNotBlank(filterStr)) {
            FilterCondition condition = SerializationUtils.fromJsonString(filterStr, FilterCondition.class);
            // Columns must exist before SetValue loads a condition that refers to them. changeBill
            // and initFilter pass true; the dialog callback passes false because the bill has not
            // changed.
            if (changeBillType) {
                changedFilterByBill(DEMANDBILL);
            }
            FilterGrid filterGrid = getView().getControl(FILTERGRIDAP);
            filterGrid.SetValue(condition);
            String filterDesc = FilterConditionUtil.translateJsonString(filterStr, number);
            getModel().setValue(FILTERDESCDS, filterDesc);
        }
    }

    /**
     * Reads the current bill's number, loads that entity's metadata and gives the grid its entity
     * name and filterable columns. Nothing happens when no bill is set.
     */
    private void changedFilterByBill(String typeName) {
        if (typeName != null) {
            DynamicObject currentEntity = getModel().getDataEntity().getDynamicObject(typeName);
            if (currentEntity != null) {
                String entityNumber = currentEntity.getString("number");
                MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
                EntityTypeUtil helper = new EntityTypeUtil();
                List<Map<String, Object>> cols = helper.getFilterColumns(mainEntityType);
                FilterGrid filterGrid = getView().getControl(FILTERGRIDAP);
                filterGrid.setEntityNumber(mainEntityType.getName());
                filterGrid.setFilterColumns(cols);
                getView().updateView(FILTERGRIDAP);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        // Config and bill are read up front because both click targets need them. checkResSource
        // shows one tip when either is missing.
        DynamicObject bill = (DynamicObject) getModel().getValue(DEMANDBILL);
        DynamicObject resourceregister = (DynamicObject) getModel().getValue(RESOURCE_REGISTER);
        if (source instanceof Button) {
            String key = ((Button) source).getKey();
            if (StringUtils.equalsIgnoreCase(key, SEARCH_BUTTONAP) && checkResSource(resourceregister, bill)) {
                search(resourceregister, bill);
            }
        } else if (source instanceof TextEdit) {
            String key = ((TextEdit) source).getKey();
            if (StringUtils.equalsIgnoreCase(key, FILTERDESCDS) && checkResSource(resourceregister, bill)) {
                openConditionSet(bill);
            }
        }
    }

    /**
     * Shows the same tip whether the config or the bill is missing; false stops the click
     * handling.
     */
    private boolean checkResSource(DynamicObject resourceregister, DynamicObject bill) {
        if (resourceregister == null || bill == null) {
            getView().showTipNotification(ResManager.loadKDString("请选择数据源配置。",
                    "SelectDemandBillPlugin_1",
                    "mmc-mrp-formplugin"));
            return false;
        }
        return true;
    }

    /**
     * 条件组装器
     *
     * @param bill 需求单据
     */
    private void openConditionSet(DynamicObject bill) {
        // Opens mrp_getdatacondition_set modally, passing the grid's current condition as JSON,
        // the bill number, row 1 and status A. The result returns through closedCallBack under the
        // conditionsetcallback action.
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("mrp_getdatacondition_set");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCloseCallBack(new CloseCallBack(this, "conditionsetcallback"));
        Map<String, Object> params = new HashMap<>(16);
        FilterGrid filterGrid = getControl(FILTERGRIDAP);
        FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
        String filterString = SerializationUtils.toJsonString(filterGridState.getFilterCondition());
        if (bill != null) {
            String number = bill.getString("number");
            params.put("number", number);
        }
        params.put("filter", filterString);
        params.put("row", 1);
        params.put("status", "A");
        fsp.setCustomParams(params);
        getView().showForm(fsp);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        // The dialog returns a map holding the filter JSON and an entity number. The grid is
        // updated without rebuilding columns and a search runs at once with the current config and
        // bill. Null return data changes nothing.
        if ("conditionsetcallback".equals(actionId)) {
            Map<String, Object> data = (Map<String, Object>) event.getReturnData();
            if (data != null) {
                String filter = (String) data.get("filter");
                String number = (String) data.get("number");
                setFilterConditionValue(filter, number, false);
                DynamicObject bill = (DynamicObject) getModel().getValue(DEMANDBILL);
                DynamicObject resourceregister = (DynamicObject) getModel().getValue(RESOURCE_REGISTER);
                search(resourceregister, bill);
            }
        }
    }

    /**
     * Serializes the grid's current condition and stores it, with the bill key and config id, in
     * the page cache, so beforeClosed saves the state of the last search. It then builds a
     * FilterBuilder for the entity whose metadata is found by the bill's primary key.
     */
    private FilterBuilder getFilterBuilder(DynamicObject bill) {
        FilterGrid filterGrid = getControl(FILTERGRIDAP);
        FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
        String filterString = SerializationUtils.toJsonString(filterGridState.getFilterCondition());
        String billId = bill.getPkValue().toString();

        DynamicObject res = DynamicObjDataUtil.getDataModelDynamicObjectData(getModel(), RESOURCE_REGISTER);
        getPageCache().put(FILTERGRIDAP, filterString);
        getPageCache().put(DEMANDBILL, billId);
        // An empty string marks a missing config; beforeClosed would store it as is.
        getPageCache().put(RESOURCE_REGISTER, res == null ? "" : res.getPkValue().toString());

        MainEntityType entityType = EntityMetadataCache.getDataEntityType(billId);
        FilterBuilder filterBuilder = new FilterBuilder(entityType, filterGridState.getFilterCondition());
        // A parse or build failure is logged and shown, and the null return makes search stop
        // before querying.
        try {
            UserService userService = new UserService();
            filterBuilder.setUserService(userService);
            filterBuilder.buildFilter(false);
            return filterBuilder;
        } catch (Exception e) {
            logger.error("存在有过滤条件解析异常", e);
            getView().showErrorNotification(e.toString());
            return null;
        }
    }

    /**
     * Turns the config id and the built filter into a query module, runs its OQL, fills a setter
     * for the candidate grid and then replaces that grid's rows. A null config does nothing.
     */
    private void doSearch(DynamicObject config, QFilter qFilter) {
        if (config != null) {
            Long resId = config.getLong("id");
            if (qFilter == null) {
                // A null filter becomes an always-true 1=1 condition so the query module still
                // receives one.
                qFilter = new QFilter("1", "=", "1", true);
            }

            FetchDataQueryModule queryMD = DataSourceUtil.getQueryModuleByModelFilter(resId, qFilter);
            // 获取最大行数
            int maxRowCount = getMaxRowCount();
            int count = 0;

            // 解析查询字段，获取分录字段
            String billEntryKey = null;
            // Only the first select field that contains the bill entry id name is examined. The
            // text between its parentheses is split on dots, and the part before the first dot
            // becomes the entry key. Example: max(treeentry.id) as billentryid gives quStr
            // treeentry.id and key treeentry. Without a dot the key stays null.
            for (String selectField : queryMD.getSelFields()) {
                if (selectField.contains(RequireField.BILLENTRYID.getName().toLowerCase(Locale.ENGLISH))) {
                    String quStr = selectField.substring(selectField.indexOf("(") + 1, selectField.indexOf(")"));
                    String[] split = quStr.split("\\.");
                    if (split.length >= 2) {
                        billEntryKey = split[0];
                    }
                    break;
                }
            }

            // The query module's entity, OQL and filters run through QueryServiceHelper, and
            // DataSourceUtil maps the result into the data set that is read. Try-with-resources
            // closes it.
            try (DataSet dataSet = DataSourceUtil.getDataSetByModel(queryMD, QueryServiceHelper.queryDataSet(this.getClass().getSimpleName(), queryMD.getMt(), queryMD.getOql(), queryMD.getqFilters(), null))) {
                AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
                // createEntrys opens the model init block as a side effect. endInit closes it in
                // the finally block, also when reading a row throws.
                TableValueSetter vs = createEntrys(model);
                try {
                    // 设置行数据
                    count = initRowData(dataSet, resId, billEntryKey, vs, maxRowCount);
                    // The candidate list is cleared before the new rows are created. This happens
                    // after the data set has been fully read, so a failing query leaves the old
                    // rows in place.
                    this.getModel().deleteEntryData(ENTRY_ENTITY);
                    model.batchCreateNewEntryRow(ENTRY_ENTITY, vs);
                } finally {
                    model.endInit();
                }
                // Refreshes the candidate grid after the init block closes, so the replaced rows
                // show.
                getView().updateView(ENTRY_ENTITY);
            }
            // count is the total number of matches not hidden, including rows beyond the limit, so
            // the tip shows both the real total and the cap.
            if (maxRowCount < count) {
                // The message takes three arguments: the real total, then the cap twice (as the
                // limit and as the number of rows shown).
                getView().showTipNotification(String.format(ResManager.loadKDString("查询数据行数(%1$s)超过[选单/模拟最大行数控制(%2$s)]，仅显示前%3$s行数据。",
                        "SelectDemandBillPlugin_9",
                        "mmc-mrp-formplugin"),
                        count, maxRowCount, maxRowCount));
            }
        }
    }

    /**
     * 获取模拟运行最大可查询的行数
     *
     * @return int:最大行数
     */
    public static int getMaxRowCount() {
        // Starts from the enum's default converted to int, or 200 if that fails. The param of the
        // mrp_runconfig record numbered by the enum name overrides it, and an unconvertible param
        // keeps the default. doSearch and doSure share this limit.
        int maxRowCount = MRPUtil.convert(EnvCfgItem.SIMULATE_MAX_ROW_COUNT.getDefaultValue(), 200);
        DynamicObject queryOne = QueryServiceHelper.queryOne(
                "mrp_runconfig",
                "id,param",
                new QFilter[]{new QFilter("number", "=", EnvCfgItem.SIMULATE_MAX_ROW_COUNT.name())});
        if (queryOne != null) {
            maxRowCount = MRPUtil.convert(queryOne.get("param"), maxRowCount);
        }
        return maxRowCount;
    }

    /**
     * @param dataSet     查询返回的数据集
     * @param resId       配置表ID
     * @param billEntryKey 分录字段的标识
     * @param vs          单据行数据
     * @param maxRowCount 最大返回行数
     * @return 匹配到的总行数
     */
    private int initRowData(DataSet dataSet, Long resId, String billEntryKey, TableValueSetter vs, int maxRowCount) {
        // seq counts rows written to the setter; count counts every visible match and is what the
        // method returns.
        int seq = 0;
        int count = 0;
        RowMeta rowMeta = dataSet.getRowMeta();
        // The flag comes from the hidden or visible showcalcedreq field; when it is off,
        // calculated requirements are filtered out below.
        boolean showCalcedReq = DynamicObjDataUtil.getDataModelBooleanData(getModel(), "showcalcedreq");
        Set<String> calculatedRequires = new HashSet<>(16);
        // 不显示已参与计算的需求行，则查询需求行ID已经存在计算记录中数据
        if (!showCalcedReq) {
            // Reads every bill_id and billentry_id pair in mrp_reqcalc_record, with no filter,
            // into a set used for skipping rows.
            try (DataSet calcedReqs = QueryServiceHelper.queryDataSet(this.getClass().getSimpleName(),
                    "mrp_reqcalc_record",
                    "bill_id,billentry_id",
                    new QFilter[0],
                    null)) {
                while (calcedReqs.hasNext()) {
                    // Keys look like 1001-2002 (bill 1001, entry 2002), the same format used for
                    // data set rows below.
                    Row row = calcedReqs.next();
                    // 单据ID-分录ID 作为key
                    calculatedRequires.add(String.format("%s-%s", row.get("bill_id"), row.get("billentry_id")));
                }
            }
        }

        // 循环添加每行的数据
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            // Missing id columns give 0, so rows lacking them are checked against the key 0-0.
            Long id = havProperty(rowMeta, RequireField.BILLID.getName().toLowerCase(Locale.ENGLISH)) ? MRPUtil.convert(row.getLong(RequireField.BILLID.getName().toLowerCase(Locale.ENGLISH)), 0L) : 0L;
            Long entryid = havProperty(rowMeta, RequireField.BILLENTRYID.getName().toLowerCase(Locale.ENGLISH)) ? MRPUtil.convert(row.getLong(RequireField.BILLENTRYID.getName().toLowerCase(Locale.ENGLISH)), 0L) : 0L;
            if (calculatedRequires.contains(String.format("%s-%s", id, entryid))) {
                continue;
            }
            // Counting happens after the calculated-row check, so hidden rows never reach the cap.
            count++;
            // Rows past the limit are still read and counted so the caller can report the true
            // total. For example, 250 shown matches with a limit of 200 fill 200 rows, return 250,
            // and show the truncation tip. Hidden calculated rows are not counted.
            if (count > maxRowCount) {
                continue;
            }
            // Each field is read only when its column exists, ignoring case. Otherwise it gets a
            // default of 0, empty text or zero quantity; the demand date stays null.
            Integer entryseq = havProperty(rowMeta, RequireField.BILLENTRYSEQ.getName().toLowerCase(Locale.ENGLISH)) ? MRPUtil.convert(row.getInteger(RequireField.BILLENTRYSEQ.getName().toLowerCase(Locale.ENGLISH)), 0) : 0;
            String entrybillno = havProperty(rowMeta, RequireField.BILLNUMBER.getName().toLowerCase(Locale.ENGLISH)) ? MRPUtil.convert(row.getString(RequireField.BILLNUMBER.getName().toLowerCase(Locale.ENGLISH)), "") : "";
            Long entrymaterial = havProperty(rowMeta, RequireField.MATERIAL.getName().toLowerCase(Locale.ENGLISH))
                    ? MRPUtil.convert(row.get(RequireField.MATERIAL.getName().toLowerCase(Locale.ENGLISH)), 0L)
                    : 0L;
            Long entryunit = havProperty(rowMeta, RequireField.BASEUNIT.getName().toLowerCase(Locale.ENGLISH)) ? MRPUtil.convert(row.get(RequireField.BASEUNIT.getName().toLowerCase(Locale.ENGLISH)), 0L) : 0L;
            BigDecimal demandqty = havProperty(rowMeta, RequireField.QTY.getName().toLowerCase(Locale.ENGLISH)) ? MRPUtil.convert(row.get(RequireField.QTY.getName().toLowerCase(Locale.ENGLISH)), BigDecimal.ZERO) : BigDecimal.ZERO;
            Date demanddate = havProperty(rowMeta, RequireField.DATE.getName().toLowerCase(Locale.ENGLISH)) ? row.getDate(RequireField.DATE.getName().toLowerCase(Locale.ENGLISH)) : null;
            Long requireorg = havProperty(rowMeta, RequireField.PRODUCTIONORGUNIT.getName().toLowerCase(Locale.ENGLISH))
                    ? MRPUtil.convert(row.getLong(RequireField.PRODUCTIONORGUNIT.getName().toLowerCase(Locale.ENGLISH)), 0L)
                    : 0L;
            Long billtype = havProperty(rowMeta, RequireField.ENTRYENTITYBILLTYPE.getName().toLowerCase(Locale.ENGLISH)) ? MRPUtil.convert(row.getLong(RequireField.ENTRYENTITYBILLTYPE.getName().toLowerCase(Locale.ENGLISH)), 0L) : 0L;
            Long configuredcode =
                    havProperty(rowMeta, RequireField.CONFIGUREDCODE.getName().toLowerCase(Locale.ENGLISH))
                            ? MRPUtil.convert(row.getLong(RequireField.CONFIGUREDCODE.getName().toLowerCase(Locale.ENGLISH)), 0L)
                            : 0L;
            Long tracknumber =
                    havProperty(rowMeta, RequireField.TRACKNUMBER.getName().toLowerCase(Locale.ENGLISH))
                            ? MRPUtil.convert(row.getLong(RequireField.TRACKNUMBER.getName().toLowerCase(Locale.ENGLISH)), 0L)
                            : 0L;
            Long auxpty =
                    havProperty(rowMeta, RequireField.MATERIALFLEXPROPS.getName().toLowerCase(Locale.ENGLISH))
                            ? MRPUtil.convert(row.getLong(RequireField.MATERIALFLEXPROPS.getName().toLowerCase(Locale.ENGLISH)), 0L)
                            : 0L;
            Long projectNumber =
                    havProperty(rowMeta, RequireField.PROJECTNUMBER.getName().toLowerCase(Locale.ENGLISH))
                            ? MRPUtil.convert(row.getLong(RequireField.PROJECTNUMBER.getName().toLowerCase(Locale.ENGLISH)), 0L)
                            : 0L;

            // Keys here are the ones initEntryVs reads; the map exists only to carry one row's
            // values into that call.
            Map<String, Object> map = new HashMap<>(8);

            map.put("id", id);
            map.put("entryid", entryid);
            map.put("entryseq", entryseq);
            map.put("entrybillno", entrybillno);
            map.put("entrymaterial", entrymaterial);
            map.put("entryunit", entryunit);
            map.put("demandqty", demandqty);
            map.put("demanddate", demanddate);
            map.put("requireorg", requireorg);
            map.put("billtype", billtype);
            map.put("configuredcode", configuredcode);
            map.put("tracknumber", tracknumber);
            map.put("auxpty", auxpty);
            map.put("projectnumber", projectNumber);
            // seq is incremented before use, so the first written row is numbered 1.
            seq++;
            // resId is passed into the parameter named billType, so the config id ends up in the
            // entrybilltype column.
            initEntryVs(map, resId, vs, seq, billEntryKey);
        }
        return count;
    }

    /**
     * 检查DataSet是否存在该字段（不区分大小写）
     *
     * @param rowMeta 表记录集的信息
     * @param field   属性字段
     * @return 是否存在
     */
    public static boolean havProperty(RowMeta rowMeta, String field) {
        // A negative index means the column is absent; the false argument selects the
        // case-insensitive lookup the method relies on.
        return rowMeta.getFieldIndex(field, false) >= 0;
    }

    /**
     * Returns quietly without config or bill; click checks these first and shows a tip, but the
     * dialog callback does not. Errors from doSearch are logged and shown in a message box with
     * the exception text.
     */
    private void search(DynamicObject resourceregister, DynamicObject bill) {
        if (bill == null || resourceregister == null) {
            return;
        }
        FilterBuilder filterBuilder = getFilterBuilder(bill);
        if (filterBuilder == null) {
            return;
        }
        try {
            doSearch(resourceregister, filterBuilder.getQFilter());
        } catch (Exception e) {
            logger.error("字段映射异常", e);
            getView().showMessage(ResManager.loadKDString("字段映射异常",
                    "SelectDemandBillPlugin_2",
                    "mmc-mrp-formplugin"),
                    e.getMessage(), MessageTypes.Default);
        }
    }

    /**
     * Value order must match the 18 fields createEntrys adds, with iselect tenth. iselect is true
     * when the same config, bill and entry already sit in the selected grid, so a repeated search
     * keeps the moved marker.
     */
    private void initEntryVs(Map<String, Object> map, Long billType, TableValueSetter vs, int seq, String billEntryKey) {
        boolean isSelect = checkIsSelect(billType, map.get("id"), map.get("entryid"));

        vs.addRow(seq,
                map.get("entrybillno"),
                map.get("entrymaterial"),
                map.get("entryunit"),
                map.get("demandqty"),
                map.get("demanddate"),
                billType,
                map.get("id"),
                map.get("entryid"),
                isSelect,
                map.get("entryseq"),
                billEntryKey,
                map.get("requireorg"),
                map.get("billtype"),
                map.get("configuredcode"),
                map.get("tracknumber"),
                map.get("auxpty"),
                map.get("projectnumber"));
    }

    /**
     * Scans every selected row for each candidate row, so the work grows with the product of both
     * sizes. A match needs an entrybilltype equal to the config id as text and equal Long bill and
     * entry ids; rows without an entrybilltype never match.
     */
    private boolean checkIsSelect(Long billType, Object id, Object entryid) {
        DynamicObjectCollection entrys = getModel().getEntryEntity("entryentity1");
        for (DynamicObject entry : entrys) {
            Long id1 = entry.getLong("billid1");
            Long entryid1 = entry.getLong("billentryid1");
            DynamicObject entrybilltype = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(entry, "entrybilltype1");
            if (entrybilltype != null &&
                    StringUtils.equalsIgnoreCase(billType.toString(), entrybilltype.getPkValue().toString()) &&
                    id.equals(id1) &&
                    entryid.equals(entryid1)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Besides listing the fields, this opens the model's init block, so every caller must close it
     * with endInit, as doSearch does in its finally block.
     */
    private TableValueSetter createEntrys(AbstractFormDataModel model) {
        model.beginInit();
        TableValueSetter vs = new TableValueSetter();
        vs.addField("seq");
        vs.addField("entrybillno");
        vs.addField("entrymaterial");
        vs.addField("entryunit");
        vs.addField("demandqty");
        vs.addField("demanddate");
        vs.addField("entrybilltype");
        vs.addField("billid");
        vs.addField("billentryid");
        vs.addField("iselect");
        vs.addField("entryseq");
        vs.addField("billentrykey");
        vs.addField("requireorg");
        vs.addField("billtype");
        vs.addField("configuredcode");
        vs.addField("tracknumber");
        vs.addField("auxpty");
        vs.addField("projectnumber");
        return vs;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        // Runs after the platform has carried out the operation; other operation keys are ignored
        // here.
        String key = evt.getOperateKey();
        if (StringUtils.equalsIgnoreCase(ADD_ENTRY, key)) {
            doAddEntry();
        } else if (StringUtils.equalsIgnoreCase(SURE, key)) {
            doSure();
        }
    }

    /**
     * Stores the selected rows as JSON under the entryentity page cache key, which beforeClosed
     * returns to the parent. An empty selection clears the stored value.
     */
    private void doSure() {
        DynamicObjectCollection entrys = getModel().getEntryEntity("entryentity1");
        if (entrys.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("已选需求清单为空。",
                    "SelectDemandBillPlugin_3",
                    "mmc-mrp-formplugin"));
            getPageCache().put(ENTRY_ENTITY, null);
            return;
        }
        // 获取最大行数
        int maxRowCount = getMaxRowCount();
        // Example: with a limit of 200, selecting 201 rows shows the tip and returns without
        // storing, so any earlier stored JSON stays as it was.
        if (entrys.size() > maxRowCount) {
            getView().showTipNotification(String.format(ResManager.loadKDString("已选需求清单行数超过[选单/模拟最大行数控制(%s)]",
                    "SelectDemandBillPlugin_8",
                    "mmc-mrp-formplugin"),
                    maxRowCount));
            return;
        }
        String str = SerializationUtils.toJsonString(getPageCacheList(entrys));
        getPageCache().put(ENTRY_ENTITY, str);
    }

    /**
     * Reference fields are stored as primary keys, or 0 when empty, and the date as epoch
     * milliseconds. These are the keys and formats initVs expects when the parent sends the list
     * back.
     */
    private List<Map<String, Object>> getPageCacheList(DynamicObjectCollection entrys) {
        List<Map<String, Object>> lists = new ArrayList<>();
        for (DynamicObject entry : entrys) {
            Map<String, Object> map = new HashMap<>();
            DynamicObject entrymaterial = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(entry, "entrymaterial1");
            DynamicObject entryunit = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(entry, "entryunit1");
            DynamicObject entrybilltype = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(entry, "entrybilltype1");
            DynamicObject requireorg = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(entry, "requireorg1");
            DynamicObject billtype = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(entry, "billtype1");
            DynamicObject configuredcode = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(entry, "configuredcode1");
            DynamicObject tracknumber = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(entry, "tracknumber1");
            DynamicObject auxpty = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(entry, "auxpty1");
            DynamicObject projectnumber = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(entry, "projectnumber1");
            map.put("entrybillno", entry.get("entrybillno1"));
            map.put("entrymaterial", entrymaterial == null ? 0L : entrymaterial.getPkValue());
            map.put("entryunit", entryunit == null ? 0L : entryunit.getPkValue());
            map.put("entrybilltype", entrybilltype == null ? 0L : entrybilltype.getPkValue());

            map.put("demandqty", entry.get("demandqty1"));
            map.put("demanddate", entry.getDate("demanddate1") == null ? null : entry.getDate("demanddate1").getTime());
            map.put("billentryid", entry.get("billentryid1"));
            map.put("billid", entry.get("billid1"));
            map.put("entryseq", entry.get("entryseq1"));
            map.put("billentrykey", entry.get("billentrykey1"));
            map.put("requireorg", requireorg == null ? 0L : requireorg.getPkValue());
            map.put("billtype", billtype == null ? 0L : billtype.getPkValue());
            map.put("configuredcode", configuredcode == null ? 0L : configuredcode.getPkValue());
            map.put("tracknumber", tracknumber == null ? 0L : tracknumber.getPkValue());
            map.put("auxpty", auxpty == null ? 0L : auxpty.getPkValue());
            map.put("projectnumber", projectnumber == null ? 0L : projectnumber.getPkValue());
            lists.add(map);
        }
        return lists;
    }

    /**
     * For each selected row about to be deleted, finds the candidate row with the same bill id,
     * entry id and config id and clears its iselect flag, so that row can be added again. Only the
     * first match per deleted row is cleared.
     */
    private void beforeDoRemove(int[] indexs) {
        for (int i : indexs) {
            DynamicObject entry = getModel().getEntryRowEntity("entryentity1", i);
            Long id1 = entry.getLong("billid1");
            Long entryid1 = entry.getLong("billentryid1");
            DynamicObject entrybilltype1 = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(entry, "entrybilltype1");
            DynamicObjectCollection onEntrys = getModel().getEntryEntity(ENTRY_ENTITY);
            for (int k = 0; k < onEntrys.size(); k++) {
                DynamicObject onEntry = onEntrys.get(k);
                Long id = onEntry.getLong("billid");
                Long entryid = onEntry.getLong("billentryid");
                DynamicObject entrybilltype = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(onEntry, "entrybilltype");
                // Both entrybilltype references must be present; a row missing either one is never
                // unmarked.
                if (id.equals(id1) &&
                        entryid.equals(entryid1) &&
                        entrybilltype1 != null &&
                        entrybilltype != null &&
                        StringUtils.equalsIgnoreCase(entrybilltype1.getPkValue().toString(), entrybilltype.getPkValue().toString())) {
                    getModel().setValue("iselect", Boolean.FALSE, k);
                    break;
                }
            }
        }
        getView().updateView(ENTRY_ENTITY);
    }

    /**
     * Runs before removal, so the rows can still be read by index to unmark their candidates.
     */
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        int[] indexs = e.getRowIndexs();
        String name = e.getEntryProp().getName();
        if (StringUtils.equalsIgnoreCase("entryentity1", name)) {
            beforeDoRemove(indexs);
        }
    }

    private int addEntry(int[] selectIndes, StringBuilder error, TableValueSetter vs) {
        int success = 0;
        int seq = 1;
        for (int i : selectIndes) {
            DynamicObject entry = getModel().getEntryRowEntity(ENTRY_ENTITY, i);
            boolean isSelect = DynamicObjDataUtil.getDynamicObjectBooleanData(entry, "iselect");
            String entrybillno = DynamicObjDataUtil.getDynamicObjectStringData(entry, "entrybillno");
            if (isSelect) {
                error.append(String.format(ResManager.loadKDString("待选需求清单第%1$s行，单据编号[%2$s]：已被移入，请勿重复操作",
                        "SelectDemandBillPlugin_4",
                        "mmc-mrp-formplugin"),
                        i + 1, entrybillno)).append("\n\r");
                continue;
            } else {
                // Setting this mark is what makes a second add of the same row report an error
                // instead of copying the row twice.
                getModel().setValue("iselect", Boolean.TRUE, i);
                // 更新至已选需求清单
                DynamicObject entrymaterial = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(entry, "entrymaterial");
                DynamicObject entryunit = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(entry, "entryunit");
                DynamicObject entrybilltype = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(entry, "entrybilltype");
                DynamicObject requireorg = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(entry, "requireorg");
                DynamicObject billtype = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(entry, "billtype");
                DynamicObject configuredcode = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(entry, "configuredcode");
                DynamicObject tracknumber = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(entry, "tracknumber");
                DynamicObject auxpty = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(entry, "auxpty");
                DynamicObject projectnumber = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(entry, "projectnumber");
                // 放到到list中，成功数量统计
                vs.addRow(seq++, entrybillno, entrymaterial == null ? null : entrymaterial.getPkValue(), entryunit == null ? null : entryunit.getPkValue(), entry.get("demandqty"), entry.get("demanddate"), entrybilltype == null ? null : entrybilltype.getPkValue(), entry.get("billid"), entry.get("billentryid"), entry.get("entryseq"), entry.get("billentrykey"), requireorg == null ? null : requireorg.getPkValue(), billtype == null ? null : billtype.getPkValue(), configuredcode == null ? null : configuredcode.getPkValue(), tracknumber == null ? null : tracknumber.getPkValue(), auxpty == null ? null : auxpty.getPkValue(), projectnumber == null ? null : projectnumber.getPkValue());
                success++;
            }
        }
        return success;
    }

    /**
     * The field order must match the value order addEntry uses. billtype1 comes after requireorg1
     * here, unlike in createEntry, so each setter must stay paired with its own row builder.
     */
    private int initAddEntryVs(int[] selectIndes, StringBuilder error, TableValueSetter vs) {
        vs.addField("seq");
        vs.addField("entrybillno1");
        vs.addField("entrymaterial1");
        vs.addField("entryunit1");
        vs.addField("demandqty1");
        vs.addField("demanddate1");
        vs.addField("entrybilltype1");
        vs.addField("billid1");
        vs.addField("billentryid1");
        vs.addField("entryseq1");
        vs.addField("billentrykey1");
        vs.addField("requireorg1");
        vs.addField("billtype1");
        vs.addField("configuredcode1");
        vs.addField("tracknumber1");
        vs.addField("auxpty1");
        vs.addField("projectnumber1");
        return addEntry(selectIndes, error, vs);
    }

    /**
     * Opens the init block before collecting rows. When some rows fail, the successful ones are
     * still created and a summary reports success and failure counts, with failures being the
     * number selected minus successes. With no selection and no error, the block is closed and
     * nothing is created.
     */
    private void doAddEntry() {
        EntryGrid entryGrid = getControl(ENTRY_ENTITY);
        if (entryGrid == null) {
            return;
        }
        TableValueSetter vs = new TableValueSetter();
        StringBuilder error = new StringBuilder();
        int[] selectIndes = entryGrid.getSelectRows();
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        int success = initAddEntryVs(selectIndes, error, vs);
        // Error text takes precedence over the zero check, so a selection where every row was
        // already moved still shows the summary and then creates an empty batch.
        if (error.length() > 0) {
            // 出现错误进行提示
            getView().showMessage(String.format(ResManager.loadKDString("执行成功：%1$s条，失败：%2$s条",
                    "SelectDemandBillPlugin_5",
                    "mmc-mrp-formplugin"),
                    success, selectIndes.length - success), error.toString(), MessageTypes.Default);
        } else if (success == 0) {
            getView().showTipNotification(ResManager.loadKDString("请先选中要操作的行。",
                    "SelectDemandBillPlugin_7",
                    "mmc-mrp-formplugin"));
            model.endInit();
            return;
        } else {
            getView().showSuccessNotification(String.format(ResManager.loadKDString("执行成功：%s条",
                    "SelectDemandBillPlugin_6",
                    "mmc-mrp-formplugin"),
                    success));
        }
        // Both grids are refreshed: the new selected rows and the candidate rows whose iselect
        // marks changed.
        model.batchCreateNewEntryRow("entryentity1", vs);
        model.endInit();
        getView().updateView("entryentity1");
        getView().updateView(ENTRY_ENTITY);
    }

    /**
     * Saves the page cache filter, bill and config under session keys built from plan type,
     * program id and field, storing null as an empty string, so initFilter can restore them when
     * the form opens again for the same program.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        String filterString = getPageCache().get(FILTERGRIDAP);
        String billId = getPageCache().get(DEMANDBILL);
        String resId = getPageCache().get(RESOURCE_REGISTER);

        Map<String, String> map = new HashMap<>();
        map.put(FILTERGRIDAP, filterString);
        map.put(DEMANDBILL, billId);
        map.put(RESOURCE_REGISTER, resId);

        DynamicObject plangram = DynamicObjDataUtil.getDataModelDynamicObjectData(getModel(), PLAN_GRAM);
        // Without a program the id is empty, and the cache keys are built from an empty program
        // id.
        String planId = plangram == null ? "" : plangram.getString("id");
        Object planType = getView().getFormShowParameter().getCustomParam(PLAN_TYPE);
        String pt = planType != null ? planType.toString() : "";

        SelectPlanSessionCache.putCache(pt, SelectPlanSessionCache.getDataKey(pt, planId, FILTERGRIDAP),
                filterString == null ? "" : filterString);
        SelectPlanSessionCache.putCache(pt, SelectPlanSessionCache.getDataKey(pt, planId, DEMANDBILL),
                billId == null ? "" : billId);
        SelectPlanSessionCache.putCache(pt, SelectPlanSessionCache.getDataKey(pt, planId, RESOURCE_REGISTER),
                resId == null ? "" : resId);

        // The returned map holds filter, bill, config and the selected rows JSON; the rows value
        // is null unless doSure stored a list.
        String str = getPageCache().get(ENTRY_ENTITY);
        map.put(ENTRY_ENTITY, str);
        getView().returnDataToParent(map);
    }
}
