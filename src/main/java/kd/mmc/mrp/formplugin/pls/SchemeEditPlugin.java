/*
 * Runs the edit form of a capacity scheme bill: it builds the material, work center and capacity
 * entries from the orders of a chosen order model and keeps them consistent while the user edits.
 * Setting the order model, or deleting or confirming a change of supply org, reaches
 * changeEntryByOrderModel. That method reads the model's data source configs, queries plan orders
 * and matches their materials to production info and material control groups. It then fills the
 * material/group rows, their work center links, the work center rows and each work center's fixed
 * capacity, calc result and work shift subentries. A JSON count in mapping_tag records how many
 * material/group rows point at each work center, so a work center row is added on its first
 * reference and deleted once its count drops to zero. Destructive edits go through confirm dialogs
 * answered in confirmCallBack; page cache keys carry the old value, the row index, a cached order
 * query and one-shot flags between the dialog and the callback.
 */
package kd.mmc.mrp.formplugin.pls;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FieldTip;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.formula.FormulaEngine;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithDistinctable;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.mmc.mrp.common.util.DataConversionUtil;

/**
 * Registered as both the before-F7 and after-F7 listener of the material, material group and
 * supply org fields, so both callbacks branch on the field key to tell those sources apart.
 */
public class SchemeEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener, AfterF7SelectListener {
    /**
     * Passed as the algo key to every ORM queryDataSet call in this plugin.
     */
    private static final String algoKey = "SchemeEditPlugin";
    private static final Log log =  LogFactory.getLog(SchemeEditPlugin.class);
    /**
     * Callback ids for the confirm dialogs; confirmCallBack compares the returned id against each
     * of them to decide which follow-up to run.
     */
    private static final String CONFIRMKEY_CHANGEORDERMODEL = "changeOrderModel";
    private static final String CONFIRMKEY_SUPPLYORGMODEL = "supplyOrgModel";
    private static final String CONFIRMDELETE_SUPPLYORGMODEL = "deletesupplyOrg";
    /**
     * Serves twice: as the submit confirm callback id and as the operate key compared in
     * beforeDoOperation.
     */
    private static final String CONFIRM_SUBMIT = "submit";
    /**
     * Page cache key for the id of the order DataSet cached by queryResultIsChange;
     * getMaterialId2Number reuses that cached set while the id is present.
     */
    private static final String CACHEID = "cacheId";
    /**
     * Together with SUPPLYORGIDROW, holds the supply org value and row recorded in beforeF7Select,
     * so the cancel branch of confirmCallBack can put the previous org back.
     */
    private static final String SUPPLYORGID = "supplyOrgId";
    private static final String SUPPLYORGIDROW = "supplyOrgIdRow";
    /**
     * Column order for matcategoryentry rows; it must match the value order built by
     * wrapMaterialCategoryValue: category, group id, material id, create org.
     */
    private static final String[] FIELDS_MATERIALCATEGORY = new String[] { "category", "materialgroup_id",
            "material_id", "createorg_1" };
    /**
     * Filled in the static block; each array lists subentry fields in the same order as the value
     * lists built for them, so changing one side without the other shifts values into the wrong
     * fields.
     */
    private static final String[] FIELDS_FIXEDCAPACITY;
    private static final String[] FIELDS_CALCRESULT;
    private static final String[] FIELDS_WORKSHIFT;
    /**
     * Inclusive bounds for the cycle field, checked by cycleChanged and shown in SCOPE_TIP.
     */
    private static final int CYCLE_MINVALUE = 1;
    private static final int CYCLE_MAXVALUE = 365;
    private static final String SCOPE_TIP;

    /**
     * Loads the localized out-of-range text; it is static because the static initializer calls it
     * to build SCOPE_TIP.
     */
    private static String getOutOfRangeText() {
        return ResManager.loadKDString("超出数值范围", "SchemeEditPlugin_0", "mmc-mrp-formplugin",
                new Object[0]);
    }

    /**
     * Hooks this plugin onto the three basedata fields whose selections change the entries;
     * without these registrations the duplicate filtering and the entry rebuild after selection
     * would not run.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        BasedataEdit materialEdit = this.getControl("material");
        materialEdit.addBeforeF7SelectListener(this);
        materialEdit.addAfterF7SelectListener(this);

        BasedataEdit materialGroupEdit = this.getControl("materialgroup");
        materialGroupEdit.addBeforeF7SelectListener(this);
        materialGroupEdit.addAfterF7SelectListener(this);

        BasedataEdit supplyOrgEdit = this.getControl("supplyorg");
        supplyOrgEdit.addBeforeF7SelectListener(this);
        supplyOrgEdit.addAfterF7SelectListener(this);
    }

    /**
     * Adding an entry row is refused until an order model is set. Submitting first checks that
     * every material/group and work center link with nonzero priority has at least one calc result
     * row marked as taking part in the calculation; when some do not, the user is asked to
     * confirm.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        // New rows depend on the order model's data, so the operation is cancelled with a tip
        // while ordermodel is empty.
        if ("newentry".equals(formOperate.getOperateKey())) {
            Object orderModel = this.getModel().getValue("ordermodel");
            if (orderModel == null) {
                args.setCancel(true);
                this.getView().showTipNotification(
                        ResManager.loadKDString("请选择订单模型再进行操作。", "SchemeEditPlugin_1", "mmc-mrp-formplugin",
                                new Object[0]));
            }
        } else if (CONFIRM_SUBMIT.equals(formOperate.getOperateKey())) {
            OperateOption option = formOperate.getOption();
            Map<String, String> variables = option.getVariables();
            // confirmCallBack re-invokes submit with this variable after the user agrees, so the
            // check is skipped on that second pass instead of prompting again.
            if (variables.containsKey("submitConfirm")) {
                return;
            }
            DynamicObjectCollection materialEntry = this.getModel().getEntryEntity("matcategoryentry");
            // 物料(物料控制组)在工作中心下是否有参与计算字段, 如果没有则提示
            Set<String> noCalcWorkCenterSet = new HashSet<>(materialEntry.size());
            Map<String, Tuple<String, String>> workCenterMap = new HashMap<>(materialEntry.size());
            /**
             * 从物料分录中获得使用了工作中心的物料, 并添加到noCalcWorkCenterSet中
             */
            for (DynamicObject material : materialEntry) {
                String category = material.getString("category");
                // Category "A" marks a material row; any other category is read through the
                // material group fields.
                String key = "A".equals(category) ? "material_id" : "materialgroup_id";
                String keyNumber = "A".equals(category) ? "material.number" : "materialgroup.number";
                Long baseDataId = material.getLong(key);
                DynamicObjectCollection subWorkCenterEntry = material.getDynamicObjectCollection("workcentersubentry");
                for (DynamicObject workCenter : subWorkCenterEntry) {
                    // Priority 0 links take no part in calculation, so they need no calc row and
                    // are not checked.
                    if (workCenter.getInt("priority") == 0) {
                        // 优先级为0的工作中心不参与校验
                        continue;
                    }
                    long workCenterId = workCenter.getLong("workcenter_id");
                    // The key joins work center id, category and base data id, e.g. work center
                    // 100, category "A", material 200 gives "100A200"; the calc result loop builds
                    // its keys the same way so they can match.
                    String noCalcWorkKey = workCenterId + category + baseDataId;
                    noCalcWorkCenterSet.add(noCalcWorkKey);
                    // Keeps the material/group number and the work center number for each key so
                    // the confirm text can name the pair.
                    workCenterMap.put(noCalcWorkKey, new Tuple<>(material.getString(keyNumber),
                            workCenter.getString("workcenter.number")));
                }
            }
            DynamicObjectCollection workCenterEntry = this.getModel().getEntryEntity("workcenterentry");
            /**
             * 从参与能力计算项分录(表体)中过滤出参与计算的工作中心
             */
            for (DynamicObject workcenter : workCenterEntry) {
                // The work center row's workcenter_number_id holds the same id as workcenter_id in
                // the material's work center subentry, which is what lets the two keys line up.
                long workCenterId = workcenter.getLong("workcenter_number_id");
                DynamicObjectCollection calcResultEntry = workcenter.getDynamicObjectCollection("calcresultsubentry");
                for (DynamicObject calcResult : calcResultEntry) {
                    // Only calc rows with the participation flag set satisfy a link; unflagged
                    // rows leave the key in the set.
                    if (!calcResult.getBoolean("ispartincalc_1")) {
                        continue;
                    }
                    String category = calcResult.getString("category_2");
                    String key = "A".equals(category) ? "material_2_id" : "materialgroup_2_id";
                    long baseDataId = calcResult.getLong(key);
                    // Removing the key marks that link as covered; a key with no matching entry is
                    // simply ignored.
                    noCalcWorkCenterSet.remove(workCenterId + category + baseDataId);
                }
            }
            // Any key left means at least one link has no participating calc row, which triggers
            // the confirm prompt instead of a hard stop.
            if (noCalcWorkCenterSet.size() > 0) {
                StringBuilder msg = new StringBuilder(
                        ResManager.loadKDString("以下物料\\物料控制组在工作中心下无参与计算能力项：", "SchemeEditPlugin_13",
                                "mmc-mrp-formplugin", new Object[0]));
                // 给出列表
                for (String noCalcWorkKey : noCalcWorkCenterSet) {
                    // Each line of the message shows the material/group number followed by the
                    // work center number.
                    Tuple<String, String> tuple = workCenterMap.get(noCalcWorkKey);
                    msg.append(tuple.item1).append(',').append(tuple.item2).append("\r\n");
                }
                // Drops the last character of the text, taken from the line break appended after
                // the final pair.
                msg.deleteCharAt(msg.length() - 1);
                // 提示确认
                ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(
                        SchemeEditPlugin.CONFIRM_SUBMIT, this);
                String confirmMsg = ResManager.loadKDString(msg.toString(), "SchemeEditPlugin_23",
                        "SchemeEditPlugin_14", new Object[0]);
                this.getView().showConfirm(confirmMsg, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                        confirmCallBackListener);
                // Remembers which operation raised the prompt in the page cache.
                this.getView().getPageCache().put("operateKey", formOperate.getOperateKey());
                // The submit is cancelled here and is only run again from confirmCallBack when the
                // user answers Yes.
                args.setCancel(true);
            }
        }
    }

    /**
     * Filters each F7 list to ids not already in the entry, so one supply org, material or
     * material group cannot be picked twice. For the supply org it also records the row's current
     * value and row index before the user picks, for the cancel path of the supply org confirm.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        final String name = event.getProperty().getName();
        final List<QFilter> customQFilters = event.getCustomQFilters();
        Set<Object> selectedIds = new HashSet<>();
        if ("supplyorg".equals(name)) {
            int row = event.getRow();
            // The supply org id of the row being edited; 0 means the row had no org yet.
            Long supplyOrgId = (Long) this.getModel().getValue("supplyorg_id", row);
            // A 0 id is stored as null so the cancel path can restore an empty cell.
            this.getPageCache().put(SUPPLYORGID,
                    supplyOrgId.equals(Long.valueOf(0L)) ? null : Long.toString(supplyOrgId.longValue()));
            this.getPageCache().put(SUPPLYORGIDROW,
                    Integer.toString(row));// 将值转换为字符串类型
            // Collects ids from every row of the supply org entry, including the row being edited,
            // for the not-in filter.
            DynamicObjectCollection collection = this.getModel().getEntryEntity("orgentryentity");

            for (DynamicObject dynamicObject : collection) {
                selectedIds.add(dynamicObject.get("supplyorg_id"));
            }
        } else {
            DynamicObjectCollection collection = this.getModel().getEntryEntity("matcategoryentry");
            for (DynamicObject dynamicObject : collection) {
                // The field name plus "_id" gives the matching column of matcategoryentry, e.g.
                // "material_id" or "materialgroup_id".
                selectedIds.add(dynamicObject.get(name + "_id"));
            }
        }
        // Adds the exclusion to the list's own custom filters, so the framework applies it when it
        // loads the F7 list.
        customQFilters.add(new QFilter("id", "not in", selectedIds));
    }

    /**
     * A supply org pick goes to supplyOrgChanged. A material or group pick may hold several
     * records, which land in the current row and the rows after it; for each, old work center
     * links are cleared, the work centers of the new ids are queried and linked, and ids without
     * any work center are reported and their rows removed.
     */
    public void afterF7Select(AfterF7SelectEvent event) {
        BasedataEdit basedataEdit = (BasedataEdit) event.getSource();
        String fieldkey = basedataEdit.getKey();
        if ("supplyorg".equals(fieldkey)) {
            ListSelectedRowCollection listSelectedRowCollection = event.getListSelectedRowCollection();
            Object[] primaryKeyValues = listSelectedRowCollection.getPrimaryKeyValues();
            // The selected org keys are passed on so they survive into the confirm dialog's custom
            // value.
            supplyOrgChanged(primaryKeyValues);
            return;
        } else {
            ListSelectedRowCollection listSelectedRowCollection = event.getListSelectedRowCollection();
            if (listSelectedRowCollection.isEmpty()) {
                return;
            }
            IDataModel model = this.getModel();
            // Read once and updated in place by every step below, then written back to
            // mapping_tag.
            Map<String, Integer> workCenterId2Count = this.getWorkCenterId2Count();
            // Selected records occupy consecutive rows starting here, e.g. current row 2 with
            // three records gives rows 2, 3 and 4.
            int currentRowIndex = event.getCurrentRowIndex();
            // 选中行
            int selectedRowIndex = currentRowIndex;
            /**
             * 物料(控制组)相应的index映射
             */
            final Map<Object, Tuple<Integer, String>> id2IndexAndNumber = Maps
                    .newHashMapWithExpectedSize(listSelectedRowCollection.size());
            // Clearing first lowers the counts of the row's previous work centers, so a work
            // center no longer used anywhere loses its row before new ones are added.
            for (ListSelectedRow listSelectedRow : listSelectedRowCollection) {
                // 先清除该行原有的工作中心关联
                this.deleteWorkCenterRelationEntryRows(currentRowIndex, workCenterId2Count);
                // The record's main org becomes the row's create org.
                model.setValue("createorg_1", listSelectedRow.getMainOrgId(), currentRowIndex);
                // Maps each selected id to its target row and number, used both for filling and
                // for reporting ids with no work center.
                id2IndexAndNumber.put(listSelectedRow.getPrimaryKeyValue(),
                        new Tuple<>(currentRowIndex, listSelectedRow.getNumber()));
                currentRowIndex++;
            }
            // 物料、控制组过滤条件
            boolean isMaterial = "material".equals(fieldkey);
            // Work centers keep their materials and groups in the product entry, so the filter
            // field depends on whether materials or groups were picked.
            String filterKey = isMaterial ? "entryproduct.materielf7" : "entryproduct.materialgroup";
            QFilter filter1 = new QFilter(filterKey, "in", id2IndexAndNumber.keySet());
            // Only audited ("C") and enabled work centers are linked.
            QFilter filter2 = new QFilter("status", "=", "C");
            QFilter filter3 = new QFilter("enable", "=", "1");
            QFilter[] filters = new QFilter[] { filter1, filter2, filter3 };
            // 获得物料和控制组对应的工作中心
            try (DataSet dataSet = ORM.create().queryDataSet(algoKey, "mpdm_workcentre", "id, " + filterKey, filters,
                    null, -1, WithDistinctable.get())) {
                // An empty result skips filling; every selected id then stays in id2IndexAndNumber
                // and is treated as missing below.
                if (dataSet.hasNext()) {
                    /**
                     * 物料(控制组)和多个工作中心的映射
                     */
                    final Map<Object, Tuple<List<Object>, List<Object>>> id2EntryDataTuple = new HashMap<>();
                    // Groups the pairs by material/group id: item1 gets every work center for the
                    // subentry, item2 gets only work centers not yet referenced anywhere, which
                    // need a new work center row.
                    for (Row row : dataSet) {
                        Object materialOrGroupId = row.get(1);
                        Tuple<List<Object>, List<Object>> entryDataTuple = id2EntryDataTuple.computeIfAbsent(
                                materialOrGroupId,
                                k -> new Tuple<List<Object>, List<Object>>(new ArrayList<>(), new ArrayList<>()));
                        List<Object> subEntryValues = entryDataTuple.item1;
                        List<Object> entryValues = entryDataTuple.item2;
                        // 第一个字段为工作中心id, 第二个字段为物料/控制组
                        Object workCenterId = row.get(0);
                        String workCenterIdStr = String.valueOf(workCenterId);
                        // 工作中心引用计数+1
                        int count = workCenterId2Count.computeIfAbsent(workCenterIdStr, k -> 0);
                        workCenterId2Count.put(workCenterIdStr, count + 1);
                        subEntryValues.add(workCenterId);
                        if (count == 0) {
                            entryValues.add(workCenterId);
                        }
                    }
                    // Persists the updated counts so later deletes and reselections start from
                    // them.
                    model.setValue("mapping_tag", SerializationUtils.toJsonString(workCenterId2Count));
                    // 批量填充分录
                    for (Map.Entry<Object, Tuple<List<Object>, List<Object>>> entry : id2EntryDataTuple.entrySet()) {
                        // Removing the id marks it as found; whatever stays in the map afterwards
                        // had no work center.
                        Tuple<Integer, String> tuple = id2IndexAndNumber.remove(entry.getKey());
                        if (tuple != null) {
                            // The subentry rows are created under the current material/group row,
                            // so the current row must point at this id's row first.
                            model.setEntryCurrentRowIndex("matcategoryentry", tuple.item1);
                            Tuple<List<Object>, List<Object>> entryDataTuple = entry.getValue();
                            List<Object> subEntryValues = entryDataTuple.item1;
                            List<Object> entryValues = entryDataTuple.item2;
                            this.batchCreateEntryRow("workcentersubentry", "workcenter_id", subEntryValues);
                            // Creates work center rows only for first-referenced work centers and
                            // fills their capacity and shift subentries.
                            this.fillWorkCenterEntry(entryValues);
                        }
                    }
                }
            }
            // 处理缺失
            if (!id2IndexAndNumber.isEmpty()) {
                // Picks the label naming material code or material group for the message lines.
                String key;
                if (isMaterial) {
                    key = ResManager.loadKDString("物料编码", "SchemeEditPlugin_2",
                            "mmc-mrp-formplugin", new Object[0]);
                } else {
                    key = ResManager.loadKDString("物料控制组", "SchemeEditPlugin_3",
                            "mmc-mrp-formplugin", new Object[0]);
                }
                StringBuilder sb = new StringBuilder(100);
                // Rows of ids without a work center, later deleted from the entry.
                List<Integer> deletedIndex = Lists.newArrayListWithExpectedSize(id2IndexAndNumber.size());
                for (Map.Entry<Object, Tuple<Integer, String>> entry : id2IndexAndNumber.entrySet()) {
                    Tuple<Integer, String> tuple = entry.getValue();
                    // Each missing id contributes its row index and one message line with its
                    // number.
                    deletedIndex.add(tuple.item1);
                    // 物料(物料控制组): 编码, 没有对应工作中心
                    String msg = String.format(ResManager.loadKDString("%1$s：%2$s, 没有对应工作中心", "SchemeEditPlugin_4",
                            "mmc-mrp-formplugin", new Object[0]), key, tuple.item2);
                    // Message lines are joined by line breaks and shown in the message detail
                    // below.
                    sb.append(msg).append("\r\n");
                }
                // 将会导致空分录(至始至终编码都没有对应的工作中心)
                if (listSelectedRowCollection.size() == deletedIndex.size()) {
                    // 保留首行, 清空其值
                    model.setValue(basedataEdit.getKey(), null, deletedIndex.remove(0));
                }
                // Remaining indexes are deleted in one call, removing the rows whose ids have no
                // work center.
                if (!CollectionUtils.isEmpty(deletedIndex)) {
                    // 删除没有对应工作中心的物料行
                    model.deleteEntryRows("matcategoryentry",
                            deletedIndex.stream().mapToInt(Integer::intValue).toArray());
                }
                // 提示消息
                this.getView().showMessage(
                        ResManager.loadKDString("请维护工作中心。", "SchemeEditPlugin_5", "mmc-mrp-formplugin",
                                new Object[0]),
                        sb.toString(), MessageTypes.Default);
            }
            // Reselects the row where the user started the pick, since setting current rows while
            // filling moves the current row.
            EntryGrid entryGrid = this.getControl("matcategoryentry");
            entryGrid.selectRows(selectedRowIndex);
        }
    }

    /**
     * For material/group rows, each deleted row's work center links lower the counts, then work
     * center rows whose count dropped to zero or below are deleted. For supply org rows, a confirm
     * is shown when removing them would change the order result; otherwise the deletion goes
     * ahead.
     */
    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        String name = e.getEntryProp().getName();
        if ("matcategoryentry".equals(name)) {
            int[] rowIndexs = e.getRowIndexs();
            // One count map is shared across all deleted rows so a work center linked by several
            // of them is decremented once per link before the cleanup runs.
            Map<String, Integer> workCenterId2Count = this.getWorkCenterId2Count();
            for (int rowIndex : rowIndexs) {
                this.updateCountByChangeMaterialCategory(workCenterId2Count, rowIndex);
            }
            this.deleteWorkCenterEntryRows(workCenterId2Count);
        } else if ("orgentryentity".equals(name)) {
            // Without an order model no entries were built from orders, so org rows delete without
            // a prompt.
            DynamicObject orderModel = (DynamicObject) this.getModel().getValue("ordermodel");
            if (Objects.isNull(orderModel)) {
                return;
            }
            // Set by confirmCallBack after the user agreed; a non-blank value lets the re-invoked
            // delete through without a second prompt.
            String deleteConfirm = this.getPageCache().get("deleteConfirm");
            if (StringUtils.isBlank(deleteConfirm)) {
                // 判断待删除行的供应组织是否都为空
                int[] rowIndexs = e.getRowIndexs();
                // Rows whose supply org is empty cannot change the order result; if that holds for
                // all selected rows the delete proceeds silently.
                boolean allEmpty = true;
                for (int rowIndex : rowIndexs) {
                    Object value = this.getModel().getValue("supplyorg", rowIndex);
                    if (Objects.nonNull(value)) {
                        allEmpty = false;
                    }
                }
                if (allEmpty) {
                    return;
                }
                int[] deleteRowIndexs = e.getRowIndexs();
                List<Integer> deleteRowIndexList = new ArrayList<>(deleteRowIndexs.length);
                for (int deleteRowIndex : deleteRowIndexs) {
                    deleteRowIndexList.add(deleteRowIndex);
                }
                // The rows about to be deleted are excluded from the org set, so the check
                // compares the orders as they would be after deletion.
                boolean resultIsChange = this.queryResultIsChange(deleteRowIndexList);
                if (!resultIsChange) {
                    return;
                }
                String confirmMsg = ResManager.loadKDString("删除供应组织将会重置工作中心和能力项数据, 是否继续删除?",
                        "SchemeEditPlugin_15", "mmc-mrp-formplugin", new Object[0]);
                ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(
                        SchemeEditPlugin.CONFIRMDELETE_SUPPLYORGMODEL, this);
                this.getView().showConfirm(confirmMsg, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                        confirmCallBackListener);
                // Cancelled here; confirmCallBack re-invokes the delete operation when the user
                // answers Yes.
                e.setCancel(true);
            }
        }
    }


    /**
     * After supply org rows are gone, the one-shot confirm flag is cleared and the entries are
     * rebuilt from the order model with the remaining orgs.
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        String name = e.getEntryProp().getName();
        if ("orgentryentity".equals(name)) {
            // 删除供应组织后按订单模型重新填充分录
            DynamicObject orderModel = (DynamicObject) this.getModel().getValue("ordermodel");
            this.getPageCache().put("deleteConfirm", null);
            // "deleteOrg" keeps the data source entry and rebuilds the rest.
            this.changeEntryByOrderModel(orderModel, "deleteOrg");
        }
    }

    /**
     * Routes field changes to their handlers; fields not listed need no reaction.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only the first change of the set is handled, so a batch change of several rows reacts to
        // its first row alone.
        ChangeData changeData = e.getChangeSet()[0];
        switch (name) {
            case "material":
            case "materialgroup":
                this.materialCategoryChanged(changeData);
                break;
            case "ordermodel":
                this.orderModelChanged(changeData);
                break;
            case "ispartincalc_1":
                isPartInCalcChanged(changeData);
                break;
            case "cycle":
                cycleChanged(changeData);
                break;
            case "workshift":
            case "classsystem":
                fillWorkShiftAbility(changeData, name);
                break;
            case "workstarttime":
            case "workendtime":
                calculateWorkTime(changeData);
                break;
            case "priority":// 切换优先级
                changeCalcResult(changeData);
                break;
            case "abilityvalue":// 能力项修改
                changeAbilityValue(changeData);
                break;
            case "precision":// 精度修改
                changePrecision(changeData);
                break;
            default:
                break;
        }
    }

    /**
     * A precision change on a calc result row recomputes its results: category, ability group and
     * base id are read from that row's "_2" fields, key names the fixed capacity field and key2
     * the calc field for the same base data.
     */
    private void changePrecision(ChangeData changeData) {
        int rowIndex = changeData.getRowIndex();
        Long abilityGroupId = (Long) this.getModel().getValue("abilitygroup_2_id", rowIndex);
        String category = (String) this.getModel().getValue("category_2", rowIndex);
        String key = "A".equals(category) ? "material_1_id" : "materialgroup_1_id";
        String key2 = "A".equals(category) ? "material_2_id" : "materialgroup_2_id";
        Long baseId = (Long) this.getModel().getValue(key2, rowIndex);
        this.calculateAbilityResult(abilityGroupId, category, key, key2, baseId);
    }

    /**
     * A fixed capacity value change recomputes calc results for the same material/group and
     * ability group; here the row's fields are the "_1" ones, so the base id comes from key.
     */
    private void changeAbilityValue(ChangeData changeData) {
        int rowIndex = changeData.getRowIndex();
        Long abilityGroupId = (Long) this.getModel().getValue("abilitygroup_1_id", rowIndex);
        String category = (String) this.getModel().getValue("category_1", rowIndex);
        String key = "A".equals(category) ? "material_1_id" : "materialgroup_1_id";
        String key2 = "A".equals(category) ? "material_2_id" : "materialgroup_2_id";
        Long baseId = (Long) this.getModel().getValue(key, rowIndex);
        this.calculateAbilityResult(abilityGroupId, category, key, key2, baseId);
    }

    /**
     * For each calc result row matching category, ability group and base id, evaluates its
     * capacitycalen formula. Every variable in the formula must equal an ability number of a
     * matching fixed capacity row with a nonzero value; otherwise the result stays empty.
     */
    private void calculateAbilityResult(Long abilityGroupId, String category, String key, String key2, Long baseId) {
        DynamicObjectCollection fixEntry = this.getModel().getEntryEntity("fixedcapacitysubentry");
        DynamicObjectCollection calcEntry = this.getModel().getEntryEntity("calcresultsubentry");
        for (int i = 0; i < calcEntry.size(); i++) {
            DynamicObject calcObject = calcEntry.get(i);// 参与能力计算项
            // A calc row counts only when category, ability group and the base id in key2 all
            // match.
            if (category.equals(calcObject.getString("category_2"))
                    && abilityGroupId.equals(calcObject.getLong("abilitygroup_2_id"))
                    && baseId.equals(calcObject.getLong(key2))) {
                String expression = calcObject.getString("capacitycalen");
                // Rows without a formula are left untouched, so their old result is kept.
                if (StringUtils.isBlank(expression)) {
                    continue;
                }
                // The variable names of the formula are the ability numbers to look up among fixed
                // capacity rows.
                String[] fixCapacitys = FormulaEngine.extractVariables(expression);
                // Holds only variables that found a usable value; its size is compared with the
                // variable count below.
                Map<String, Object> valueMap = new HashMap<>(fixCapacitys.length);
                for (String fixCapacity : fixCapacitys) {
                    // 查找对应固定能力项的能力值
                    Object fixCapacityQty = fixEntry.stream().filter(x -> (fixCapacity.equals(x.get("abilitynumber_1"))
                            && category.equals(x.getString("category_1"))
                            && abilityGroupId.equals(x.getLong("abilitygroup_1_id"))
                            && baseId.equals(x.getLong(key)))).map(x -> x.get("abilityvalue")).findFirst().orElse(null);
                    // 能力值非空且不为0时才参与计算
                    if (Objects.nonNull(fixCapacityQty)
                            && (BigDecimal.ZERO.compareTo(new BigDecimal(fixCapacityQty.toString())) != 0)) {
                        // Example: formula with variables A and B, A = 8 and B = 0: only A is
                        // stored, the sizes differ (1 vs 2) and no result is computed.
                        valueMap.put(fixCapacity, fixCapacityQty);
                    }
                }
                // 不管如何计算需要将完整结果置为空
                this.getModel().setValue("completeresult", null, i);
                // The result is cleared first, so a formula missing any value ends empty instead
                // of keeping a stale number.
                if (valueMap.size() == fixCapacitys.length) {
                    // 所有变量均有值时才计算
                    String result = FormulaEngine.execExcelFormula(expression, valueMap).toString();
                    // 保留两位小数
                    this.getModel().setValue("completeresult", new BigDecimal(result).setScale(2, BigDecimal.ROUND_DOWN),
                            i);
                    // 获得参与能力计算项, 精度
                    int precision = calcObject.getInt("precision");
                    // 精度不为0时按精度截取
                    if (precision != 0) {
                        // A nonzero precision replaces the two-decimal value, e.g. result 12.3456
                        // gives 12.34 by default and 12.345 with precision 3, both truncated, not
                        // rounded.
                        this.getModel().setValue("completeresult",
                                new BigDecimal(result).setScale(precision, BigDecimal.ROUND_DOWN).toString(), i);
                    }
                }
            }
        }
    }

    /**
     * Only priority changes that cross zero matter: turning priority on from 0 sets participation
     * to "1" on calc rows for the current material/group under the same work center, turning it to
     * 0 sets "0". Example: 0 to 2 turns it on, 1 to 2 changes nothing.
     */
    private void changeCalcResult(ChangeData changeData) {
        Integer newValue = (Integer) changeData.getNewValue();
        Integer oldValue = (Integer) changeData.getOldValue();
        // Clearing the priority leaves the calc rows as they are.
        if (newValue == null) {
            return;
        }
        boolean changeCalcResult = (oldValue == 0 && newValue != 0) || (oldValue != 0 && newValue == 0);
        if (changeCalcResult) {
            boolean isChange = false;
            // The current work center and calc rows are remembered so selection can be restored
            // after the loop moves the current row.
            int workCenterRowIndex = this.getModel().getEntryCurrentRowIndex("workcenterentry");
            int calcRowIndex = this.getModel().getEntryCurrentRowIndex("calcresultsubentry");
            String isCalc = 0 == newValue ? "0" : "1";
            int rowIndex = changeData.getRowIndex();
            // The work center of the changed link row; it is matched against workcenter_number_id
            // of the work center entry.
            long workCenterId = (long)this.getModel().getValue("workcenter_id", rowIndex);
            int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("matcategoryentry");
            // The material/group comes from the current matcategoryentry row, the parent of the
            // link row just changed.
            String category = (String) this.getModel().getValue("category", entryCurrentRowIndex);
            String key = "A".equals(category) ? "material_id" : "materialgroup_id";
            String key2 = "A".equals(category) ? "material_2_id" : "materialgroup_2_id";
            long baseDataId = (long)this.getModel().getValue(key, entryCurrentRowIndex);
            DynamicObjectCollection workCenterEntry = this.getModel().getEntryEntity("workcenterentry");
            // The flag updates below are made inside beginInit and endInit.
            this.getModel().beginInit();
            for (int i = 0; i < workCenterEntry.size(); i++) {
                DynamicObject workcenter = workCenterEntry.get(i);
                // Only the work center row matching the changed link is updated.
                if (workCenterId == workcenter.getLong("workcenter_number_id")) {
                    DynamicObjectCollection calcResultColl = workcenter.getDynamicObjectCollection("calcresultsubentry");
                    // Makes this work center row current so the calc result subentry and the
                    // setValue row index refer to its rows.
                    this.getModel().setEntryCurrentRowIndex("workcenterentry", i);
                    for (int j = 0; j < calcResultColl.size(); j++) {
                        DynamicObject calcResult = calcResultColl.get(j);
                        // Calc rows are matched by base data id only, read through the calc field
                        // chosen by category.
                        if (baseDataId == calcResult.getLong(key2)) {
                            this.getModel().setValue("ispartincalc_1",isCalc , j);
                            // Records whether the row just set is the one the user had selected.
                            isChange = workCenterRowIndex == i && calcRowIndex == j;
                        }
                    }
                }

            }
            this.getModel().endInit();
            // Restores the selections saved before the loop.
            EntryGrid control = this.getControl("workcenterentry");
            control.selectRows(workCenterRowIndex);
            EntryGrid control1 = this.getControl("calcresultsubentry");
            control1.selectRows(calcRowIndex);
            // Refreshes the flag cell on screen when the updated calc row was the selected one.
            if(isChange) {
                this.getView().updateView("ispartincalc_1", calcRowIndex);
            }
        }
    }

    /**
     * Finishes the flows paused by a confirm dialog: order model change, supply org change, supply
     * org delete and submit.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        if (CONFIRMKEY_CHANGEORDERMODEL.equals(callBackId)) {
            // Yes rebuilds all entries, including data sources, for the new order model.
            if (event.getResult() == MessageBoxResult.Yes) {
                this.changeEntryByOrderModel((DynamicObject) this.getModel().getValue("ordermodel"), null);
            } else {
                IDataModel model = this.getModel();
                model.beginInit();
                // The custom value carries the old order model pk set by orderModelChanged;
                // writing it back inside beginInit and endInit restores the field before the view
                // is refreshed.
                model.setValue("ordermodel_id", Long.valueOf(event.getCustomVaule()));
                model.endInit();
                model.updateCache();
                this.getView().updateView();
            }
        } else if (CONFIRMKEY_SUPPLYORGMODEL.equals(callBackId)) {
            // 改变供应组织
            if (event.getResult() == MessageBoxResult.Yes) {
                this.changeEntryByOrderModel((DynamicObject) this.getModel().getValue("ordermodel"), "changeOrg");
            } else {
                // Cancel of a supply org change: the previous org is written back to the edited
                // row and rows for other picked orgs are removed.
                IDataModel model = this.getModel();
                model.beginInit();
                // Both values were stored by beforeF7Select; a null id string restores an empty
                // cell.
                String supplyOrgIdStr = this.getPageCache().get(SUPPLYORGID);
                String supplyOrgIdRow = this.getPageCache().get(SUPPLYORGIDROW);
                String customVaule = event.getCustomVaule();
                // The custom value is the JSON map built in supplyOrgChanged; its entry holds the
                // picked org keys as a JSON list.
                Map<String, String> customMap = SerializationUtils.fromJsonString(customVaule, Map.class);
                String primaryKeyStr = customMap.get("primaryKeyValues");
                List<Object> primaryKeys = SerializationUtils.fromJsonString(primaryKeyStr, List.class);
                // Keys are converted to long so they compare with supplyorg_id values below.
                List<Long> primaryKeyList = primaryKeys.stream().map(x -> Long.parseLong(x.toString()))
                        .collect(Collectors.toList());
                // 获取row
                int rowIndex = Integer.parseInt(supplyOrgIdRow);
                model.setValue("supplyorg", supplyOrgIdStr == null ? null : Long.valueOf(supplyOrgIdStr), rowIndex);
                // With several orgs picked, rows holding any of those orgs are collected for
                // deletion into an array one shorter than the key count.
                if (primaryKeyList.size() > 1) {
                    int[] deleteRows = new int[primaryKeyList.size() - 1];
                    int deleteIndex = 0;
                    // 删除多余的行
                    // 获取表单里的供应组织分录
                    DynamicObjectCollection entryEntity = model.getEntryEntity("orgentryentity");
                    for (int i = 0; i < entryEntity.size(); i++) {
                        DynamicObject supplyOrg = entryEntity.get(i);
                        if (primaryKeyList.contains(supplyOrg.getLong("supplyorg_id"))) {
                            deleteRows[deleteIndex++] = i;
                        }
                    }
                    model.deleteEntryRows("orgentryentity", deleteRows);
                }
                // endInit closes the init block, then the cache and view are refreshed to show the
                // restored state.
                model.endInit();
                model.updateCache();
                this.getView().updateView();
            }
        } else if (CONFIRMDELETE_SUPPLYORGMODEL.equals(callBackId)) {
            if (event.getResult() == MessageBoxResult.Yes) {
                // 执行删除组织的动作
                this.getPageCache().put("deleteConfirm", "deleteConfirm");
                this.getView().invokeOperation("deleteorgentry");
            }
        } else if (CONFIRM_SUBMIT.equals(callBackId)) {
            if (event.getResult() == MessageBoxResult.Yes) {
                // The submitConfirm variable tells beforeDoOperation to skip its check for this
                // run.
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("submitConfirm", "submitConfirm");
                this.getView().invokeOperation("submit", operateOption);
            }
        }
    }

    /**
     * Marks the four hidden tag fields as not business-changed, so values this plugin writes into
     * them are not counted as changes of the bill.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        DynamicObject dataEntity = this.getModel().getDataEntity();

        // The ordinal locates the property in the data entity's change state.
        int ordinal = dataEntity.getDynamicObjectType().getProperty("mapping_tag").getOrdinal();
        dataEntity.getDataEntityState().setBizChanged(ordinal, false);

        int ordinal1 = dataEntity.getDynamicObjectType().getProperty("groupmapping_tag").getOrdinal();
        dataEntity.getDataEntityState().setBizChanged(ordinal1, false);

        // 清除标记字段的业务变更状态
        int ordinal2 = dataEntity.getDynamicObjectType().getProperty("sourceConfigIds_tag").getOrdinal();
        dataEntity.getDataEntityState().setBizChanged(ordinal2, false);

        int ordinal3 = dataEntity.getDynamicObjectType().getProperty("allOrderNos_tag").getOrdinal();
        dataEntity.getDataEntityState().setBizChanged(ordinal3, false);
    }

    /**
     * 周期取值范围校验
     */
    private void cycleChanged(ChangeData changeData) {
        // Values outside [1, 365] are cleared, the error tip is shown and focus returns to the
        // field; an in-range value hides the tip. Example: 0 or 400 is rejected, 30 is kept. A
        // null value returns before the tip is touched.
        Integer newValue = (Integer) changeData.getNewValue();
        if (newValue == null) {
            return;
        }
        boolean outOfRange = newValue < CYCLE_MINVALUE || newValue > CYCLE_MAXVALUE;
        this.hideCycleTip(!outOfRange);
        if (outOfRange) {
            // 清空
            this.getModel().setValue("cycle", null);
            DecimalEdit decimalEdit = this.getControl("cycle");
            decimalEdit.setFocus(true);
        }
    }

    /**
     * Success true hides the range tip and false shows it, so cycleChanged passes the negation of
     * its out-of-range flag.
     */
    private void hideCycleTip(boolean hide) {
        // 控件提示
        FieldTip fieldTip = new FieldTip(FieldTip.FieldTipsLevel.Error, FieldTip.FieldTipsTypes.scope, "cycle",
                SCOPE_TIP);
        fieldTip.setSuccess(hide);
        this.getView().showFieldTip(fieldTip);
    }

    static {
        // The first five fixed capacity fields receive the query's product columns 3 to 7, shared
        // with calc rows; the next nine receive columns 8 to 16.
        FIELDS_FIXEDCAPACITY = new String[14];
        FIELDS_FIXEDCAPACITY[0] = "category_1";
        FIELDS_FIXEDCAPACITY[1] = "materialgroup_1_id";
        FIELDS_FIXEDCAPACITY[2] = "material_1_id";
        FIELDS_FIXEDCAPACITY[3] = "unit_1_id";
        FIELDS_FIXEDCAPACITY[4] = "abilitygroup_1_id";
        FIELDS_FIXEDCAPACITY[5] = "abilityname_1";
        FIELDS_FIXEDCAPACITY[6] = "abilitynumber_1";
        FIELDS_FIXEDCAPACITY[7] = "abilityvalue";
        FIELDS_FIXEDCAPACITY[8] = "efficiency";
        FIELDS_FIXEDCAPACITY[9] = "addefficiency";
        FIELDS_FIXEDCAPACITY[10] = "creator_1_id";
        FIELDS_FIXEDCAPACITY[11] = "createtime_1";
        FIELDS_FIXEDCAPACITY[12] = "modifier_1_id";
        FIELDS_FIXEDCAPACITY[13] = "modifytime_1";
        // Calc result fields: the first five match the shared product columns 3 to 7, the last
        // seven match columns 17 to 23 of the work center query.
        FIELDS_CALCRESULT = new String[12];
        FIELDS_CALCRESULT[0] = "category_2";
        FIELDS_CALCRESULT[1] = "materialgroup_2_id";
        FIELDS_CALCRESULT[2] = "material_2_id";
        FIELDS_CALCRESULT[3] = "unit_2_id";
        FIELDS_CALCRESULT[4] = "abilitygroup_2_id";
        FIELDS_CALCRESULT[5] = "abilityname_2";
        FIELDS_CALCRESULT[6] = "expression";
        FIELDS_CALCRESULT[7] = "workstype";
        FIELDS_CALCRESULT[8] = "workunits";
        FIELDS_CALCRESULT[9] = "precision";
        FIELDS_CALCRESULT[10] = "completeresult";
        FIELDS_CALCRESULT[11] = "capacitycalen";
        // Work shift fields in the order createWorkShiftDatas fills each value list.
        FIELDS_WORKSHIFT = new String[6];
        FIELDS_WORKSHIFT[0] = "iscal";
        FIELDS_WORKSHIFT[1] = "sub_workshift";
        FIELDS_WORKSHIFT[2] = "workstarttime";
        FIELDS_WORKSHIFT[3] = "workendtime";
        FIELDS_WORKSHIFT[4] = "worktime";
        FIELDS_WORKSHIFT[5] = "iscrossday";
        // Gives the text followed by "[1,365]" from the two bounds.
        SCOPE_TIP = getOutOfRangeText() + "[" + CYCLE_MINVALUE + "," + CYCLE_MAXVALUE + "]";
    }

    /**
     * Makes participation exclusive per material/group: ticking the flag on one calc row clears it
     * on every other calc row with the same base data id. Unticking changes nothing else.
     */
    private void isPartInCalcChanged(ChangeData changeData) {
        boolean isPartInCalc = (Boolean) changeData.getNewValue();
        if (isPartInCalc) {
            final IDataModel model = this.getModel();
            final int rowIndex = changeData.getRowIndex();
            final String category = (String) model.getValue("category_2", rowIndex);
            // The base data field is chosen from the changed row's category; other rows are read
            // through the same field.
            final String key = "A".equals(category) ? "material_2_id" : "materialgroup_2_id";
            final long currBaseDataId = (long) model.getValue(key, rowIndex);
            final DynamicObjectCollection collection = model.getEntryEntity("calcresultsubentry");
            for (int i = 0; i < collection.size(); i++) {
                // The changed row itself is skipped so the new tick stays.
                if (i != rowIndex) {
                    long baseDataId = collection.get(i).getLong(key);
                    if (currBaseDataId == baseDataId) {
                        model.setValue("ispartincalc_1", Boolean.FALSE, i);
                    }
                }
            }
        }
    }

    /**
     * 删除物料(控制组)时更新计数
     */
    private void updateCountByChangeMaterialCategory(Map<String, Integer> workCenterId2Count, int rowIndex) {
        IDataModel model = this.getModel();
        // Makes the row current so the work center subentry read next is that row's.
        model.setEntryCurrentRowIndex("matcategoryentry", rowIndex);
        DynamicObjectCollection collection = model.getEntryEntity("workcentersubentry");
        for (DynamicObject dynamicObject : collection) {
            String workCenterId = dynamicObject.getString("workcenter_id");
            int count = workCenterId2Count.computeIfAbsent(workCenterId, k -> 0);
            workCenterId2Count.put(workCenterId, count - 1);
        }
    }

    /**
     * 删除没有对应物料(物料控制组)的工作中心行
     */
    private void deleteWorkCenterEntryRows(Map<String, Integer> workCenterId2Count) {
        IDataModel model = this.getModel();
        DynamicObjectCollection collection = model.getEntryEntity("workcenterentry");
        List<Integer> rows = new ArrayList<>();
        for (DynamicObject dynamicObject : collection) {
            String workCenterId = dynamicObject.getString("workcenter_number_id");
            // Ids missing from the map count as 0, so their work center rows are deleted too.
            int count = workCenterId2Count.getOrDefault(workCenterId, 0);
            if (count <= 0) {
                workCenterId2Count.remove(workCenterId);
                rows.add(dynamicObject.getInt("seq") - 1);
            }
        }
        // All selected rows are deleted in one call, after the loop has finished reading the
        // entry.
        model.deleteEntryRows("workcenterentry", rows.stream().mapToInt(Integer::intValue).toArray());
        model.setValue("mapping_tag", SerializationUtils.toJsonString(workCenterId2Count));
    }

    /**
     * Only clearing is handled here: the create org is reset and the row's work center links are
     * removed; picking new values is handled in afterF7Select.
     */
    private void materialCategoryChanged(ChangeData changeData) {
        if (changeData.getNewValue() == null) {
            Map<String, Integer> workCenterId2Count = this.getWorkCenterId2Count();
            this.getModel().setValue("createorg_1", null);
            this.deleteWorkCenterRelationEntryRows(changeData.getRowIndex(), workCenterId2Count);
        }
    }

    /**
     * 删除对应的物料(控制组)工作中心信息, 及未引用的工作中心行
     */
    private void deleteWorkCenterRelationEntryRows(int rowIndex, Map<String, Integer> workCenterId2Count) {
        // Counts must be lowered while the subentry still holds the row's links; deleting the
        // links first would leave nothing to count and keep unused work center rows.
        this.updateCountByChangeMaterialCategory(workCenterId2Count, rowIndex);
        // 删除关联的工作中心
        this.getModel().deleteEntryData("workcentersubentry");
        // 删除没有物料(控制组)的工作中心
        this.deleteWorkCenterEntryRows(workCenterId2Count);
    }

    /**
     * Reads the work center count map from mapping_tag; a blank tag gives a new empty map. Callers
     * change the returned map and write it back.
     */
    private Map<String, Integer> getWorkCenterId2Count() {
        String mappingStr = (String) this.getModel().getValue("mapping_tag");
        return StringUtils.isBlank(mappingStr) ? new HashMap<>()
                : SerializationUtils.fromJsonString(mappingStr, HashMap.class);
    }

    /**
     * A first choice of order model rebuilds the entries directly. Replacing a model asks for
     * confirmation and passes the old pk as the dialog's custom value, which confirmCallBack uses
     * to put it back on cancel.
     */
    private void orderModelChanged(ChangeData changeData) {
        DynamicObject oldDynamicObject = (DynamicObject) changeData.getOldValue();
        if (oldDynamicObject == null) {
            this.changeEntryByOrderModel((DynamicObject) changeData.getNewValue(), null);
        } else {
            String confirmMsg = ResManager.loadKDString("修改订单模型将会重置工作中心和能力项数据, 是否继续修改?", "SchemeEditPlugin_6",
                    "mmc-mrp-formplugin", new Object[0]);
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(
                    CONFIRMKEY_CHANGEORDERMODEL, this);
            this.getView().showConfirm(confirmMsg, null, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                    confirmCallBackListener, null, oldDynamicObject.getPkValue()
                            .toString());
        }
    }

    private void supplyOrgChanged(Object[] primaryKeyValues) {
        DynamicObject orderModel = (DynamicObject) this.getModel().getValue("ordermodel");
        // Without an order model there are no order-based entries to reset.
        if (Objects.isNull(orderModel)) {
            return;
        }
        // No rows are excluded, so the check runs against the orgs now in the entry.
        boolean resultIsChange = this.queryResultIsChange(new ArrayList<>(1));
        if (!resultIsChange) {
            return;
        }
        // The prompt is shown only when the order result differs; otherwise the new org is kept
        // with no rebuild.
        String confirmMsg = ResManager.loadKDString("修改供应组织将会重置工作中心和能力项数据, 是否继续修改?", "SchemeEditPlugin_16",
                "mmc-mrp-formplugin", new Object[0]);
        ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(
                SchemeEditPlugin.CONFIRMKEY_SUPPLYORGMODEL, this);
        Map<String, String> customMap = new HashMap<>(2);
        // The picked keys travel in the dialog's custom value for the cancel branch.
        customMap.put("primaryKeyValues", SerializationUtils.toJsonString(primaryKeyValues));
        this.getView().showConfirm(confirmMsg, null, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                confirmCallBackListener, null, SerializationUtils.toJsonString(customMap));

    }

    /**
     * Returns true when the orders found for the current supply orgs differ from the order numbers
     * saved in allOrderNos_tag, or when no source config is saved. The query result is cached for
     * 30 minutes and its id is stored in the page cache; changeEntryByOrderModel clears that id
     * before it reads the orders again.
     */
    private boolean queryResultIsChange(List<Integer> deleteRowIndexList) {
        // Collects the nonzero supply org ids of rows not listed for deletion; 0 marks a row
        // without org.
        DynamicObjectCollection orgEntity = this
                .getModel().getEntryEntity("orgentryentity");
        Set<Long> productionOrgIds = new HashSet<>(orgEntity.size());
        for (int i = 0; i < orgEntity.size(); i++) {
            DynamicObject org = orgEntity.get(i);
            if (deleteRowIndexList.contains(i)) {
                continue;
            }
            if (org.getLong("supplyorg_id") != 0L) {
                productionOrgIds.add(org.getLong("supplyorg_id"));
            }
        }
        // A serialized order filter may be held in the page cache; when present it narrows the
        // order query.
        String orderQFilterStr = this.getPageCache().get("orderQFilterStr");
        QFilter orderQFilter = null;
        if (StringUtils.isNotBlank(orderQFilterStr)) {
            orderQFilter = QFilter.fromSerializedString(orderQFilterStr);
        }
        String sourceConfigIdStr = (String) this.getModel().getValue("sourceConfigIds_tag");
        // With no saved source configs there is nothing to compare, so the result counts as
        // changed.
        if (StringUtils.isBlank(sourceConfigIdStr)) {
            return true;
        }
        Set<Long> sourceConfigIds = SerializationUtils.fromJsonString(sourceConfigIdStr, Set.class);
        // Queries orders for the saved configs restricted to the remaining orgs, returning the
        // production org and material code fields.
        DataSet plsOrderDataSet = DataConversionUtil.getPlsOrderDataSet(sourceConfigIds,
                Sets.newHashSet("production_org", "materiel_code"), false, productionOrgIds, orderQFilter);
        try {
            String allOrderNoStr = (String) this
                    .getModel().getValue("allOrderNos_tag");
            // 原订单号与查询结果均为空时结果无变化
            if (StringUtils.isEmpty(allOrderNoStr) && !plsOrderDataSet.hasNext()) {
                // No saved order numbers and no orders found: nothing changed.
                return false;
            }
            // 将下推结果缓存
            CacheHint cacheHint = new CacheHint();
            // A fresh id is used for each cached result, and the page cache keeps only the latest
            // one.
            String cacheId = UUID.randomUUID().toString();
            cacheHint.setCacheId(cacheId);
            this.getPageCache().put(CACHEID, cacheId);
            cacheHint.setTimeout(30, TimeUnit.MINUTES);
            CachedDataSet cachedDataSet = plsOrderDataSet.cache(cacheHint);
            int rowCount = cachedDataSet.getRowCount();
            // Compares only when both sides have data. Example: saved {P1, P2} and found P1, P2
            // gives an empty set and false; found P1 leaves P2 and gives true; found P3 fails the
            // remove and gives true.
            if (!StringUtils.isEmpty(allOrderNoStr) && rowCount > 0) {
                // 比对原订单号与查询结果
                Set<String> allOrderNos = SerializationUtils.fromJsonString(allOrderNoStr, Set.class);
                boolean include = true;
                List<Row> list = cachedDataSet.getList(0, rowCount);
                for (Row row : list) {
                    // remove returns false for a number not saved or already removed, which ends
                    // the comparison as changed.
                    boolean isInclude = allOrderNos.remove(row.getString("plan_order_billno"));
                    if (!isInclude) {
                        include = false;
                        break;
                    }
                }
                // 包含,并最终剩余数量为0, 则结果无变化
                if (include && CollectionUtils.isEmpty(allOrderNos)) {
                    return false;
                }
            }
            // 表示结果不一样
            return true;
        } finally {
            // The source DataSet is closed on every return path.
            plsOrderDataSet.close();
        }
    }

    /**
     * 根据选择的订单模型发生变化,重新下推,改变页面物料分录
     */
    private void changeEntryByOrderModel(DynamicObject resourceRegister, String type) {
        // type is null for an order-model change, which also rebuilds the data-source entry.
        // "changeOrg" and "deleteOrg" keep the data sources. Every type clears the cached query
        // first, so the orders are read again for the current order model and supply orgs.
        this.clearAllEntryData(type);
        // A null model leaves all entries cleared.
        if (resourceRegister == null) {
            return;
        }
        // 查询订单模型配置的数据
        List<List<Object>> values = this.getDataSourceConfigs(resourceRegister.getPkValue());
        // A model with no enabled data source config leaves the entries cleared and only shows a
        // tip.
        if (values.isEmpty()) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("该订单模型没有配置数据源。", "SchemeEditPlugin_7", "mmc-mrp-formplugin",
                            new Object[0]));
            return;
        }
        if (type == null) {
            this.fillDataSourceEntryData(values);
        }
        // 将缓存数据清除
        this.getPageCache().put(CACHEID, null);
        StringBuilder sb = new StringBuilder(1000);

        // sb collects lines for materials with missing production info or work centers; both this
        // call and fillOtherEntryData append to it.
        ThreeTuple<Map<Long, String>, Map<Long, Set<Long>>, Map<Long, Long>> threeTuple = this.getMaterialId2Number(values, sb);
        // Null means no orders were found; the tip was already shown.
        if (threeTuple == null) {
            return;
        }
        this.fillOtherEntryData(threeTuple, sb);

        // The collected problems are shown in a single message after all entries are filled.
        if (sb.length() > 0) {
            this.getView()
                    .showMessage(ResManager.loadKDString("订单包含的物料基础资料不全, 请检查对应配置。", "SchemeEditPlugin_8",
                            "mmc-mrp-formplugin", new Object[0]), sb.toString(), MessageTypes.Default);
        }
    }

    /**
     * Queries audited, enabled work centers whose product entry holds a material from item1 or a
     * group from item2. A material counts as covered when it, or a group holding it, appears;
     * uncovered materials are reported. The found links then fill the material/group entry, its
     * work center links and the work center entry.
     */
    private void fillOtherEntryData(ThreeTuple<Map<Long, String>, Map<Long, Set<Long>>, Map<Long, Long>> threeTuple, StringBuilder sb) {
        Map<Long, String> mid2Number = threeTuple.item1;
        Map<Long, Set<Long>> groupId2Mids = threeTuple.item2;
        Map<Long, Long> id2CreateOrg = threeTuple.item3;
        // 初始化物料(控制组)工作中心映射
        String selectFields = "id, entryproduct.materielf7, entryproduct.materialgroup, ctrlstrategy, createorg";
        // Materials are always filtered; groups are OR-ed in only when some exist.
        QFilter filter1 = new QFilter("entryproduct.materielf7", "in", mid2Number.keySet());
        if (!groupId2Mids.isEmpty()) {
            filter1 = filter1.or(new QFilter("entryproduct.materialgroup", "in", groupId2Mids.keySet()));
        }
        QFilter filter2 = new QFilter("status", "=", "C");
        QFilter filter3 = new QFilter("enable", "=", "1");
        QFilter[] filters = new QFilter[] { filter1, filter2, filter3 };

        Map<Long, Set<Long>> mid2WorkCenterIds = Maps.newHashMapWithExpectedSize(mid2Number.size());
        Map<Long, Set<Long>> groupId2WorkCenterIds = Maps.newHashMapWithExpectedSize(groupId2Mids.size());
        try (DataSet dataSet = ORM.create().queryDataSet(algoKey, "mpdm_workcentre", selectFields, filters)) {
            for (Row row : dataSet) {
                // 第一个字段为工作中心
                Long workCenterId = row.getLong(0);
                Long materialId = row.getLong(1);
                // 物料不为空, 添加记录并移除
                if (materialId != 0) {
                    // A 0 material id means the product row names no material; otherwise the
                    // material is marked as covered.
                    mid2Number.remove(materialId);
                    Set<Long> workCenterIds = mid2WorkCenterIds.computeIfAbsent(materialId, k -> new HashSet<>());
                    workCenterIds.add(workCenterId);
                }
                Long materialGroupId = row.getLong(2);
                if (materialGroupId != 0) {
                    // Group 9 holding material 5: a work center row for group 9 removes 9 from
                    // groupId2Mids and 5 from mid2Number, so 5 is not reported.
                    Set<Long> mids = groupId2Mids.remove(materialGroupId);
                    if (mids != null) {
                        for (Long mid : mids) {
                            mid2Number.remove(mid);
                        }
                    }
                    Set<Long> workCenterIds = groupId2WorkCenterIds.computeIfAbsent(materialGroupId,
                            k -> new HashSet<>());
                    workCenterIds.add(workCenterId);
                }
            }
        }
        // Whatever remains in mid2Number had no work center directly or through a group.
        if (!mid2Number.isEmpty()) {
            // 物料: 编码, 没有对应工作中心
            for (Map.Entry<Long, String> entry : mid2Number.entrySet()) {
                String msg = String.format(ResManager.loadKDString("物料编码: %1$s, 没有对应工作中心。", "SchemeEditPlugin_9",
                        "mmc-mrp-formplugin", new Object[0]), entry.getValue());
                sb.append(msg).append("\r\n");
            }
        }
        // 填充物料分录
        this.fillMaterialCategoryEntry(mid2WorkCenterIds, groupId2WorkCenterIds,id2CreateOrg);
        // 填充工作中心分录
        Set<Object> workCenterIds = this.fillWorkCenterSubEntry(mid2WorkCenterIds, groupId2WorkCenterIds);
        // fillMaterialCategoryEntry and fillWorkCenterSubEntry both walk the materials map then
        // the groups map without changes in between, so the n-th material/group row receives the
        // n-th set of work center links.
        this.fillWorkCenterEntry(Lists.newArrayList(workCenterIds));
    }

    /**
     * Reads, for the given work centers, product rows joined with their fixed capacity and calc
     * result rows, and creates both subentries under each work center row. Each work center row
     * also gets the work shift rows of the header's shift or class system.
     */
    private void fillCapacityGroupSubEntry(Map<Object, Integer> id2RowIndex) {
        Map<Object, Tuple<List<List<Object>>, List<List<Object>>>> id2Tuple = Maps.newHashMapWithExpectedSize(id2RowIndex.size());
        // Column positions are used below: 0 work center id, 1 and 2 the fixed and calc row ids, 3
        // to 7 shared product data, 8 to 16 fixed capacity data, 17 to 23 calc data.
        String selectFields = "id, entryproduct.subentryentityfix.id, entryproduct.subentryentitycal.id, entryproduct.producttype, entryproduct.materialgroup, entryproduct.materielf7, entryproduct.unit, entryproduct.capagroupnum, entryproduct.subentryentityfix.capacityname, entryproduct.subentryentityfix.capacitynumber, entryproduct.subentryentityfix.capacityqty, entryproduct.subentryentityfix.efficiencyqty, entryproduct.subentryentityfix.addefficiencyqty, entryproduct.subentryentityfix.createrfield1, entryproduct.subentryentityfix.createdatefield1, entryproduct.subentryentityfix.modifierfield1, entryproduct.subentryentityfix.modifydatefield1, entryproduct.subentryentitycal.capacityname1, entryproduct.subentryentitycal.capacitycal, entryproduct.subentryentitycal.workstype, entryproduct.subentryentitycal.workunits, entryproduct.subentryentitycal.precision, entryproduct.subentryentitycal.completeresult, entryproduct.subentryentitycal.capacitycalen";
        // A product row joined with several fixed and calc rows repeats each of them, so ids seen
        // before are skipped.
        Set<Long> fixedValueIdUniqueSet = new HashSet<>();
        Set<Long> resultValueIdUniqueSet = new HashSet<>();
        try (DataSet dataSet = ORM.create().queryDataSet(algoKey, "mpdm_workcentre", selectFields,
                new QFilter("id", "in", id2RowIndex.keySet()).toArray())) {
            for (Row row : dataSet) {
                Tuple<List<List<Object>>, List<List<Object>>> tuple = id2Tuple.computeIfAbsent(row.get(0),
                        k -> Tuple.create(new ArrayList<>(), new ArrayList<>()));
                List<List<Object>> fixedValues = tuple.item1;
                List<List<Object>> resultValues = tuple.item2;
                List<Object> fixedValue = Lists.newArrayListWithExpectedSize(FIELDS_FIXEDCAPACITY.length);
                List<Object> resultValue = Lists.newArrayListWithExpectedSize(FIELDS_CALCRESULT.length);
                // Columns 3 to 7 start both value lists, matching the first five fields of each
                // field array.
                for (int i = 3; i <= 7; i++) {
                    Object value = row.get(i);
                    fixedValue.add(value);
                    resultValue.add(value);
                }
                Long fixedValueId = row.getLong(1);
                // The id is recorded even when it is 0, and a 0 id means the product row has no
                // fixed capacity row, so nothing is added.
                if (fixedValueIdUniqueSet.add(fixedValueId) && fixedValueId != 0) {
                    for (int i = 8; i <= 16; i++) {
                        fixedValue.add(row.get(i));
                    }
                    fixedValues.add(fixedValue);
                }
                Long resultValueId = row.getLong(2);
                if (resultValueIdUniqueSet.add(resultValueId) && resultValueId != 0) {
                    for (int i = 17; i <= 23; i++) {
                        resultValue.add(row.get(i));
                    }
                    resultValues.add(resultValue);
                }
            }
        }
        // Read once and reused for every work center row.
        List<List<Object>> workShiftDatas = createWorkShiftDatas();
        IDataModel model = this.getModel();
        for (Map.Entry<Object, Tuple<List<List<Object>>, List<List<Object>>>> entry : id2Tuple.entrySet()) {
            // Makes the work center's row current so its subentries receive the new rows.
            model.setEntryCurrentRowIndex("workcenterentry", id2RowIndex.get(entry.getKey()));
            Tuple<List<List<Object>>, List<List<Object>>> tuple = entry.getValue();
            this.batchCreateEntryRow("fixedcapacitysubentry", SchemeEditPlugin.FIELDS_FIXEDCAPACITY, tuple.item1);
            this.batchCreateEntryRow("calcresultsubentry", SchemeEditPlugin.FIELDS_CALCRESULT, tuple.item2);
            // Existing shift rows are removed before the shift list is added again.
            this.getModel().deleteEntryData("workshiftentry");
            this.batchCreateEntryRow("workshiftentry", SchemeEditPlugin.FIELDS_WORKSHIFT, workShiftDatas);
        }
        // Selects the first work center row.
        EntryGrid entryGrid = this.getControl("workcenterentry");
        entryGrid.selectRows(0);
    }

    /**
     * Builds one "A" row per material with group 0 and one "C" row per group with material 0,
     * materials first; the create org comes from item3, or 0 when none was found.
     */
    private void fillMaterialCategoryEntry(Map<Long, Set<Long>> mid2WorkCenterIds,
                                           Map<Long, Set<Long>> groupId2WorkCenterIds, Map<Long, Long> id2CreateOrg) {
        List<List<Object>> materialCategoryValues = Lists.newArrayListWithExpectedSize(mid2WorkCenterIds.size()
                + groupId2WorkCenterIds.size());
        for (Map.Entry<Long, Set<Long>> entry : mid2WorkCenterIds.entrySet()) {
            Long materialId = entry.getKey();
            materialCategoryValues
                    .add(this.wrapMaterialCategoryValue("A", Long.valueOf(0L), materialId, id2CreateOrg.getOrDefault(materialId, Long.valueOf(0L))));
        }
        for (Map.Entry<Long, Set<Long>> entry : groupId2WorkCenterIds.entrySet()) {
            Long materialGroupId = entry.getKey();
            materialCategoryValues.add(
                    this.wrapMaterialCategoryValue("C", materialGroupId, Long.valueOf(0L), id2CreateOrg.getOrDefault(materialGroupId, Long.valueOf(0L))));
        }
        this.batchCreateEntryRow("matcategoryentry", SchemeEditPlugin.FIELDS_MATERIALCATEGORY, materialCategoryValues);
    }

    /**
     * Creates each material/group row's work center links, counting how many rows link each work
     * center, and saves those counts in mapping_tag. Example: material 1 linked to {7, 8} and
     * group 3 linked to {7} gives {7: 2, 8: 1}. The returned ids are the work centers needing a
     * row.
     */
    private Set<Object> fillWorkCenterSubEntry(Map<Long, Set<Long>> mid2WorkCenterIds,
                                               Map<Long, Set<Long>> groupId2WorkCenterIds) {
        IDataModel model = this.getModel();
        int index = 0;
        Map<Object, Integer> workCenterId2Count = new HashMap<>();
        // index follows the material/group rows created by fillMaterialCategoryEntry, so the
        // iteration order must match that method.
        for (Map.Entry<Long, Set<Long>> entry : mid2WorkCenterIds.entrySet()) {
            Set<Long> workCenterIds = entry.getValue();
            // 批量建立工作中心
            model.setEntryCurrentRowIndex("matcategoryentry", index++);
            List<Object> workCenterValues = Lists.newArrayListWithExpectedSize(workCenterIds.size());
            for (Long workCenterId : workCenterIds) {
                int count = workCenterId2Count.computeIfAbsent(workCenterId, k -> 0);
                workCenterId2Count.put(workCenterId, count + 1);
                workCenterValues.add(workCenterId);
            }
            this.batchCreateEntryRow("workcentersubentry", "workcenter_id", workCenterValues);
        }
        for (Map.Entry<Long, Set<Long>> entry : groupId2WorkCenterIds.entrySet()) {
            Set<Long> workCenterIds = entry.getValue();
            model.setEntryCurrentRowIndex("matcategoryentry", index++);
            List<Object> workCenterValues = Lists.newArrayListWithExpectedSize(workCenterIds.size());
            for (Long workCenterId : workCenterIds) {
                int count = workCenterId2Count.computeIfAbsent(workCenterId, k -> 0);
                workCenterId2Count.put(workCenterId, count + 1);
                workCenterValues.add(workCenterId);
            }
            this.batchCreateEntryRow("workcentersubentry", "workcenter_id", workCenterValues);
        }

        EntryGrid entryGrid = this.getControl("matcategoryentry");
        entryGrid.selectRows(0);
        // Replaces any previous counts, since the entries were cleared before this rebuild.
        model.setValue("mapping_tag", SerializationUtils.toJsonString(workCenterId2Count));
        return workCenterId2Count.keySet();
    }

    /**
     * Creates one work center row per id and maps each id to its created row index, the form
     * fillCapacityGroupSubEntry needs.
     */
    private void fillWorkCenterEntry(List<Object> workCenterIds) {
        int[] rowIndexs = this.batchCreateEntryRow("workcenterentry", "workcenter_number_id", workCenterIds);
        Map<Object, Integer> id2RowIndex = Maps.newHashMapWithExpectedSize(workCenterIds.size());
        for (int i = 0; i < workCenterIds.size(); i++) {
            id2RowIndex.put(workCenterIds.get(i), rowIndexs[i]);
        }
        this.fillCapacityGroupSubEntry(id2RowIndex);
    }

    /**
     * Handles materials whose order orgs were not all matched by production info. It looks for
     * enabled, audited production info visible to those orgs; a material found there fills the
     * number, create org and group maps and is removed from id2Orgs. The rest get one message line
     * per material and org with both numbers.
     */
    private void addNonExistentDetailMessage(Map<Long, Set<Long>> id2Orgs, StringBuilder sb,
                                             Map<Long, List<Long>> mid2GroupIds, Map<Long, String> mid2Number, Map<Long, Set<Long>> groupId2Mids,
                                             Map<Long, Long> id2CreateOrg) {
        ORM orm = ORM.create();
        Map<Long, String> mid2Numbers = new HashMap<>(8);
        List<Long> orgList = new ArrayList<>(8);
        for (Map.Entry<Long, Set<Long>> mapEntry : id2Orgs.entrySet()) {
            orgList.addAll(mapEntry.getValue());
        }
        // The base data filter restricts production info to what the collected orgs may use.
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("bd_materialmftinfo", orgList, false);
        DynamicObjectCollection materialmftinfo = QueryServiceHelper.query("bd_materialmftinfo",
                "id, masterid,enable,status,masterid.number number, createorg, mftcontrolentry.materialcontrol group, mftcontrolentry.materialcontrol.createorg groupCreateOrg",
                new QFilter[] { baseDataFilter });
        Map<Long, List<DynamicObject>> materialmftinfoMap = new HashMap<>(8);
        for (DynamicObject dynamicObject : materialmftinfo) {
            // Only enabled ("1") and audited ("C") records count, the same conditions used by the
            // main lookup.
            if ("1".equals(dynamicObject.getString("enable")) && "C".equals(dynamicObject.getString("status"))) {
                List<DynamicObject> mids = materialmftinfoMap.computeIfAbsent(dynamicObject.getLong("masterid"),
                        k -> new ArrayList<>());
                mids.add(dynamicObject);
            }
        }
        List<Long> matidList = Lists.newArrayList(id2Orgs.keySet());
        for (Long matid : matidList) {
            if (materialmftinfoMap.containsKey(matid)) {
                List<DynamicObject> dynamicObjects = materialmftinfoMap.get(matid);
                for (DynamicObject dynamicObject : dynamicObjects) {
                    long groupId = dynamicObject.getLong("group");
                    Long id = dynamicObject.getLong("id");
                    Long createOrgId = dynamicObject.getLong("createorg");
                    // putIfAbsent keeps the first number and create org seen for an id.
                    mid2Number.putIfAbsent(id, dynamicObject.getString("number"));
                    id2CreateOrg.putIfAbsent(id, createOrgId);
                    if (groupId != 0L) {
                        Set<Long> mids = groupId2Mids.computeIfAbsent(groupId, k -> new HashSet<>());
                        mids.add(id);
                        id2CreateOrg.putIfAbsent(groupId, dynamicObject.getLong("groupCreateOrg"));
                        List<Long> groupIds = mid2GroupIds.computeIfAbsent(matid, k -> new ArrayList<>());
                        groupIds.add(groupId);
                    }
                }
                // A found material no longer needs a message.
                id2Orgs.remove(matid);
            }
        }
        // The materials still left are those with no usable production info; their numbers come
        // from the material master.
        QFilter[] matFilters = new QFilter[] { new QFilter("id", "in", id2Orgs.keySet()) };
        try (DataSet dataSet = orm.queryDataSet(algoKey, "bd_material", "id, number", matFilters)) {
            for (Row row : dataSet) {
                mid2Numbers.put(row.getLong(0), row.getString(1));
            }
        }
        Set<Long> orgIds = new HashSet<>();
        for (Map.Entry<Long, Set<Long>> entry : id2Orgs.entrySet()) {
            orgIds.addAll(entry.getValue());
        }
        // id2Orgs剩余的物料和生产组织映射
        Map<Object, String> oid2Number = Maps.newHashMapWithExpectedSize(orgIds.size());
        // Org numbers for the messages are read for all orgs still listed.
        QFilter[] orgFilters = new QFilter[] { new QFilter("id", "in", orgIds) };
        try (DataSet dataSet = orm.queryDataSet(algoKey, "bos_org", "id, number", orgFilters)) {
            for (Row row : dataSet) {
                oid2Number.put(row.get(0), row.getString(1));
            }
        }
        // One line per remaining material and org pair.
        for (Map.Entry<Long, Set<Long>> entry : id2Orgs.entrySet()) {
            for (Object orgId : entry.getValue()) {
                String msg = String.format(
                        ResManager.loadKDString("物料编码: %1$s, 生产组织编码: %2$s, 没有物料生产信息",
                                "SchemeEditPlugin_10", "mmc-mrp-formplugin", new Object[0]),
                        mid2Numbers.get(entry.getKey()), oid2Number.get(orgId));
                sb.append(msg).append("\r\n");
            }
        }
    }

    /**
     * 返回三个Map分别为: <br>
     * item1 - 所有物料Id和编码的映射 <br>
     * item2 - 控制组和物料id的映射 <br>
     * item3 - 物料(控制组)和创建组织的映射 <br>
     */
    private ThreeTuple<Map<Long, String>, Map<Long, Set<Long>>, Map<Long, Long>> getMaterialId2Number(List<List<Object>> dataSourceConfigs, StringBuilder sb) {
        Set<Long> sourceConfigIds = Sets.newHashSetWithExpectedSize(dataSourceConfigs.size());
        for (List<Object> dataSourceConfig : dataSourceConfigs) {
            // The first column of each config list is the config id.
            sourceConfigIds.add((Long) dataSourceConfig.get(0));
        }
        // 保存数据源配置id
        this.getModel().setValue("sourceConfigIds_tag", SerializationUtils.toJsonString(sourceConfigIds));
        // 获得订单数据
        long startTime = System.currentTimeMillis();
        // Null until one of the two branches sets it; the finally block closes it when set.
        DataSet plsOrderDataSet = null;
        // 组织数量
        Set<Long> allOrgIds = new HashSet<>(10);
        Set<String> allOrderNos = new HashSet<>(10);
        // 物料-组织映射(一个物料可能对应多个组织)
        Map<Long, Set<Long>> id2Orgs = new HashMap<>();
        try {
            // The cached result is reused while its id is in the page cache.
            String cacheId = this.getPageCache().get(CACHEID);
            // A cached result from queryResultIsChange is reused only while its id is in the page
            // cache; changeEntryByOrderModel clears it before calling here.
            if (StringUtils.isNotBlank(cacheId)) {
                CachedDataSet cacheDataSet = Algo.getCacheDataSet(cacheId);
                // Turns the cached result back into a DataSet to read.
                plsOrderDataSet = cacheDataSet.toDataSet(Algo.create("phm"), false);
            } else {
                // 供应组织为关联供应组织
                DynamicObjectCollection orgEntity = this
                        .getModel().getEntryEntity("orgentryentity");
                // Orgs come from the supply org entry rows with a nonzero org.
                Set<Long> productionOrgIds = orgEntity.stream().filter(x -> x.getLong("supplyorg_id") != 0L)
                        .map(x -> x.getLong("supplyorg_id")).collect(Collectors.toSet());
                String orderQFilterStr = this.getPageCache().get("orderQFilterStr");
                QFilter orderQFilter = null;
                if (StringUtils.isNotBlank(orderQFilterStr)) {
                    orderQFilter = QFilter.fromSerializedString(orderQFilterStr);
                }
                plsOrderDataSet = DataConversionUtil.getPlsOrderDataSet(sourceConfigIds,
                        Sets.newHashSet("production_org", "materiel_code"), false, productionOrgIds, orderQFilter);
            }
            log.info("PLS-fetch-source-data cost {} ms, sourseConfigIds: {}", (System.currentTimeMillis() - startTime),
                    sourceConfigIds);

            // No orders: the saved order numbers are cleared so a later change check starts from
            // empty, and null tells the caller to stop.
            if (plsOrderDataSet == null || plsOrderDataSet.isEmpty()) {
                // 取消维护订单号
                this.getModel().setValue("allOrderNos_tag", null);
                this.getView().showTipNotification(
                        ResManager.loadKDString(
                                "该方案未获取到来源数据，请检查是否存在满足组织过滤条件及订单模型源单过滤条件的来源订单。",
                                "SchemeEditPlugin_17",
                                "mmc-mrp-formplugin", new Object[0]));
                return null;
            } else {
                // 用于过滤订单号也用于在物料信息中匹配组织
                for (Row row : plsOrderDataSet) {
                    // Collects, per material, every production org its orders came from, plus all
                    // orgs and order numbers.
                    Set<Long> orgIds = id2Orgs.computeIfAbsent(row.getLong("materiel_code"), k -> new HashSet<>());
                    long orgId = row.getLong("production_org");
                    orgIds.add(orgId);
                    allOrgIds.add(orgId);
                    allOrderNos.add(row.getString("plan_order_billno"));
                }
                // Saved so queryResultIsChange can compare later queries with this result.
                this.getModel().setValue("allOrderNos_tag", SerializationUtils.toJsonString(allOrderNos));
            }
        } finally {
            if (plsOrderDataSet != null) {
                plsOrderDataSet.close();
            }
        }

         // 初始化物料编码映射和工作中心
        int size = id2Orgs.size();
        Map<Long, String> mid2Number = Maps.newHashMapWithExpectedSize(size);
        Map<Long, Set<Long>> groupId2Mids = new HashMap<>(16);
        Map<Long, Long> id2CreateOrg = Maps.newHashMapWithExpectedSize(size);
        Map<Long, List<Long>> mid2GroupIds = Maps.newHashMapWithExpectedSize(size);
        // Production info records give the record id, master material id and number, create org,
        // and the control group with its create org.
        String selectFields = "id, masterid, masterid.number number, createorg, mftcontrolentry.materialcontrol group, mftcontrolentry.materialcontrol.createorg groupCreateOrg,ctrlstrategy";
        QFilter filter1 = new QFilter("masterid", "in", id2Orgs.keySet());
        // Production info is looked up only among records created by one of the order orgs.
        QFilter filter2 = new QFilter("createorg", "in", allOrgIds);
        QFilter filter3 = new QFilter("status", "=", "C");
        QFilter filter4 = new QFilter("enable", "=", "1");
        QFilter[] filters = new QFilter[] { filter1, filter2, filter3, filter4 };
        try (DataSet dataSet = ORM.create().queryDataSet(algoKey, "bd_materialmftinfo", selectFields, filters)) {
            for (Row row : dataSet) {
                Long materialId = row.getLong("masterid");

                // 移除id2Orgs中对应于rowOrg的id
                Set<Long> orgIds = id2Orgs.getOrDefault(materialId, Collections.emptySet());
                Long createOrgId = row.getLong("createorg");
                // Accepts a record whose create org is still listed for its material, or any
                // record once the list is empty. Example: orders from orgs {10, 20}: a record by
                // 10 is accepted and 10 removed; one by 20 is accepted and the list empties; a
                // record by 30 while {20} is left is skipped.
                if (orgIds.remove(createOrgId) || orgIds.isEmpty()) {
                    Long id = row.getLong("id");
                    mid2Number.putIfAbsent(id, row.getString("number"));
                    id2CreateOrg.putIfAbsent(id, createOrgId);

                    /**
                     * 控制组处理
                     */
                    Long groupId = row.getLong("group");
                    // Records with a control group link the group to the record id, keep the
                    // group's create org and note the group under the material for
                    // groupmapping_tag.
                    if (groupId != null && !groupId.equals(0L)) {
                        Set<Long> mids = groupId2Mids.computeIfAbsent(groupId, k -> new HashSet<>());
                        mids.add(id);
                        id2CreateOrg.putIfAbsent(groupId, row.getLong("groupCreateOrg"));
                        List<Long> groupIds = mid2GroupIds.computeIfAbsent(materialId, k -> new ArrayList<>());
                        groupIds.add(groupId);
                    }
                }
                // A material whose orgs are all matched drops out, so what remains goes to
                // addNonExistentDetailMessage.
                if (orgIds.isEmpty()) {
                    id2Orgs.remove(materialId);
                }
            }
        }
        if (!id2Orgs.isEmpty()) {
            // id2Orgs剩余的物料和生产组织映射
            this.addNonExistentDetailMessage(id2Orgs, sb, mid2GroupIds, mid2Number, groupId2Mids, id2CreateOrg);
        }
        // 保存物料和控制组对应关系
         this.getModel().setValue("groupmapping_tag", SerializationUtils.toJsonString(mid2GroupIds));
        // The maps were filled by this method and by addNonExistentDetailMessage.
        return new ThreeTuple<>(mid2Number,groupId2Mids,id2CreateOrg);
    }

    private List<Object> wrapMaterialCategoryValue(String category, Long materialGroupId, Long materialId,
                                                   Long createOrgId) {
        // The value order must match FIELDS_MATERIALCATEGORY.
        List<Object> values = Lists.newArrayListWithExpectedSize(FIELDS_MATERIALCATEGORY.length);
        values.add(category);
        values.add(materialGroupId);
        values.add(materialId);
        values.add(createOrgId);
        return values;
    }

    /**
     * A null type also clears the data source entry; every type clears the material/group and work
     * center entries and the work center counts, since no work center row is left to count.
     */
    private void clearAllEntryData(String type) {
        IDataModel model = this.getModel();
        if (type == null) {
            model.deleteEntryData("datasourceentry");
        }
        model.deleteEntryData("matcategoryentry");
        model.deleteEntryData("workcenterentry");
        model.setValue("mapping_tag", null);
    }

    /**
     * Each value list holds the config id and its source bill, matching the two fields.
     */
    private void fillDataSourceEntryData(List<List<Object>> values) {
        this.batchCreateEntryRow("datasourceentry", new String[] { "datasoure_id", "srcentity_id" }, values);
    }

    /**
     * Creates one row per value list, with values in the order of fields, inside beginInit and
     * endInit, then refreshes the entry's view; empty input creates nothing.
     */
    private void batchCreateEntryRow(String entryKey, String[] fields, List<List<Object>> values) {
        if (CollectionUtils.isEmpty(values)) {
            return;
        }
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        TableValueSetter tvs = new TableValueSetter(fields);
        for (List<Object> value : values) {
            tvs.addRow(value.toArray());
        }
        model.batchCreateNewEntryRow(entryKey, tvs);
        model.endInit();
        this.getView().updateView(entryKey);
    }

    /**
     * Creates one row per value in the single field and returns the new row indexes in input
     * order; an empty list gives an empty array, so callers loop zero times.
     */
    private int[] batchCreateEntryRow(String entryKey, String field, List<Object> values) {
        if (values.isEmpty()) {
            return new int[0];
        }
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        TableValueSetter tvs = new TableValueSetter(new String[0]);
        tvs.addField(field, values.toArray());
        int[] rowIndexs = model.batchCreateNewEntryRow(entryKey, tvs);
        model.endInit();
        this.getView().updateView(entryKey);
        return rowIndexs;
    }

    /**
     * Returns the id and source bill of each enabled data source config whose cgnumber equals the
     * order model pk.
     */
    private List<List<Object>> getDataSourceConfigs(Object resourceRegisterId) {
        String selectFields = "id, billfieldtransfer.srcbill";
        QFilter filter1 = new QFilter("cgnumber", "=", resourceRegisterId);
        QFilter filter2 = new QFilter("enable", "=", "1");
        QFilter[] filters = new QFilter[] { filter1, filter2 };
        List<List<Object>> result = new ArrayList<>();
        try (DataSet dataSet = ORM.create().queryDataSet(algoKey, "mrp_resource_dataconfig", selectFields, filters)) {
            for (Row row : dataSet) {
                List<Object> values = new ArrayList<>();
                values.add(row.get(0));
                values.add(row.get(1));
                result.add(values);
            }
        }
        return result;
    }

    /**
     * 计算工作时间
     */
    private void calculateWorkTime(ChangeData changeData) {
        // Times are in seconds of the day and "-1" marks an unset time. Example: 28800 to 61200
        // gives 9.00 hours; 79200 to 21600 crosses midnight and gives (21600 + 86400 - 79200) /
        // 3600 = 8.00 hours. Equal times count as crossing the day and give 24.00.
        int rowIndex = changeData.getRowIndex();
        String workStartTime = this.getModel().getValue("workstarttime", rowIndex).toString();
        String workEndTime = this.getModel().getValue("workendtime", rowIndex).toString();
        if (!StringUtils.equals("-1", workStartTime) && !StringUtils.equals("-1", workEndTime)) {
            BigDecimal startTime = new BigDecimal(workStartTime);
            BigDecimal endTime = new BigDecimal(workEndTime);
            BigDecimal secondsPerHour = new BigDecimal(3600);
            BigDecimal workTime;
            if (startTime.compareTo(endTime) < 0) {
                // Hours are truncated to two decimals.
                workTime = endTime.subtract(startTime).divide(secondsPerHour, 2, BigDecimal.ROUND_DOWN);
                this.getModel().setValue("iscrossday", Boolean.FALSE, rowIndex);
            } else {
                workTime = endTime.add(new BigDecimal(24 * 3600)).subtract(startTime).divide(secondsPerHour, 2,
                        BigDecimal.ROUND_DOWN);
                this.getModel().setValue("iscrossday", Boolean.TRUE, rowIndex);
            }
            this.getModel().setValue("worktime", workTime, rowIndex);
        }
    }

    private List<List<Object>> createWorkShiftDatas() {
        // The isclasssystem flag decides whether the header's class system or work shift supplies
        // the shift rows.
        boolean isClassSystem = (Boolean) this.getModel().getValue("isclasssystem");
        String type = "workshift";
        if (isClassSystem) {
            type = "classsystem";
        }
        DynamicObject obj = (DynamicObject) this.getModel().getValue(type);
        // Null is returned when no shift or class system is set, or when its query returns
        // nothing.
        if (obj == null) {
            return null;
        }
        DynamicObjectCollection col = this.queryDatas(obj, type);
        if (CollectionUtils.isEmpty(col)) {
            return null;
        }
        return createWorkShiftDatas(col, type);
    }

    /**
     * Builds one value list per query row, in FIELDS_WORKSHIFT order, with the calc flag set to
     * true; for a class system the shift id comes from the row's entry, otherwise it is the
     * queried header id.
     */
    private List<List<Object>> createWorkShiftDatas(DynamicObjectCollection col, String type) {
        List<List<Object>> datas = new ArrayList<>(col.size());
        for (int i = 0; i < col.size(); i++) {
            List<Object> value = new ArrayList<>(FIELDS_WORKSHIFT.length);
            DynamicObject obj = col.get(i);
            long workShiftId = obj.getLong("id");
            if (StringUtils.equals("classsystem", type)) {
                workShiftId = obj.getLong("entryentity.workshift");
            }
            value.add(Boolean.TRUE);
            value.add(workShiftId);
            value.add(obj.get("entryentity.workstarttime"));
            value.add(obj.get("entryentity.workendtime"));
            value.add(obj.get("entryentity.worktime"));
            value.add(obj.get("entryentity.iscrossday"));
            datas.add(value);
        }
        return datas;
    }

    /**
     * Reads the chosen work shift or class system by id; the class system query also returns the
     * shift id of each entry row.
     */
    private DynamicObjectCollection queryDatas(DynamicObject obj, String type) {
        long Id = obj.getLong("id");
        QFilter qFilter = new QFilter("id", "=", Id);
        String selectStr = "id,entryentity.workstarttime,entryentity.workendtime,entryentity.worktime,entryentity.iscrossday";
        String entityName = "mpdm_workshifts";
        if (StringUtils.equals("classsystem", type)) {
            selectStr = "id,entryentity.workshift,entryentity.workstarttime,entryentity.workendtime,entryentity.worktime,entryentity.iscrossday";
            entityName = "mpdm_classsystem";
        }
        return QueryServiceHelper.query(entityName, selectStr, new QFilter[] { qFilter });
    }

    /**
     * 班次变更填充工作班次及可用能力
     */

    protected void fillWorkShiftAbility(ChangeData changeData, String type) {
        // A new shift or class system replaces the shift rows of every work center row; clearing
        // it, or a query that yields no rows, removes the shift rows of every work center.
        Object newValue = changeData.getNewValue();
        if (newValue == null) {
            this.deleteWorkShiftEntry();
            return;
        }
        DynamicObjectCollection datas = this.queryDatas((DynamicObject) newValue, type);
        if (datas == null) {
            this.deleteWorkShiftEntry();
            return;
        }
        List<List<Object>> workShiftDatas = this.createWorkShiftDatas(datas, type);
        if (workShiftDatas.isEmpty()) {
            this.deleteWorkShiftEntry();
            return;
        }
        // The same shift list is written under each work center row in turn, after its old rows
        // are deleted.
        DynamicObjectCollection workCenterEntry = this.getModel().getEntryEntity("workcenterentry");
        for (int i = 0; i < workCenterEntry.size(); i++) {
            this.getModel().setEntryCurrentRowIndex("workcenterentry", i);
            this.getModel().deleteEntryData("workshiftentry");
            this.batchCreateEntryRow("workshiftentry", SchemeEditPlugin.FIELDS_WORKSHIFT, workShiftDatas);
        }
    }

    /**
     * Clears the shift subentry under each work center row by making each row current before the
     * delete.
     */
    private void deleteWorkShiftEntry() {
        DynamicObjectCollection workCenterEntry = this.getModel().getEntryEntity("workcenterentry");
        for (int i = 0; i < workCenterEntry.size(); i++) {
            this.getModel().setEntryCurrentRowIndex("workcenterentry", i);
            this.getModel().deleteEntryData("workshiftentry");
        }
    }
}
