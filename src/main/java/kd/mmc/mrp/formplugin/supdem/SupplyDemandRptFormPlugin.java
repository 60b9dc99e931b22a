/*
 * Report form plugin that validates the query filter, decorates each result row with a parent
 * product number and a source text, and builds a summary entry for one material from the cached
 * result set, both after the query and on each row click. Row decoration and the summary share one
 * lookup path: addToSrcOrgMap groups bill ids by source type and select expression, then
 * getSrcNameMap runs one query per group and maps each bill id to "number name" of its partner,
 * while other source types fall back to the row's org. The summary keys quantities by SumSrcOrg,
 * totals them in QTY in row order, and setSumEntry writes them with a running quantity. The
 * setting button opens the first TB_RANGE record in a modal bill, or a new one if none exists,
 * when the permission check passes.
 */
package kd.mmc.mrp.formplugin.supdem;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.report.ReportTaskResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.orm.query.QFilter;
import kd.bos.report.AbstractReportListModel;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class SupplyDemandRptFormPlugin extends AbstractReportFormPlugin implements RowClickEventListener {
    /**
     * TB_RANGE holds the configuration read by verifyQuery and opened by the setting button;
     * TB_QUERY is only the entity passed to the permission check.
     */
    private static final String TB_RANGE = "mrp_supdem_range";
    private static final String TB_QUERY = "mrp_supdem_query";

    /**
     * Source type values stored in the row field "srctype"; the two component-list types feed
     * parent numbers, and the other types choose which partner field names the source.
     */
    private static final String TYPE_SCZJQD = "pom_mftstock";
    private static final String TYPE_WWZJQD = "om_mftstock";
    private static final String TYPE_XSDD = "sm_salorder";
    private static final String TYPE_WWGD = "om_mftorder";
    private static final String TYPE_CGDD = "pm_purorderbill";

    /**
     * Wires the setting button to click and the report grid to entryRowClick, and makes the
     * summary entry read-only because it is only ever rebuilt in code.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Button toolb = getControl("setting");
        toolb.addClickListener(this);

        ReportList reportList = getControl("reportlistap");
        reportList.addRowClickListener(this);

        this.getView().setEnable(Boolean.FALSE, "sumentry");
    }

    /**
     * Grouping key for the summary: two rows land in the same summary line only when every
     * dimension id and the resolved source text are equal, which equals and hashCode both check.
     */
    private static class SumSrcOrg {
        Long mt, configuredcode, tracknumber, auxproperty, project, unit, config;
        String orgNumber;

        SumSrcOrg(Long mt, Long configuredcode, Long tracknumber, Long auxproperty, Long project, Long unit, Long config, String orgNumber) {
            this.mt = mt;
            this.configuredcode = configuredcode;
            this.tracknumber = tracknumber;
            this.project = project;
            this.auxproperty = auxproperty;
            this.unit = unit;
            this.config = config;
            this.orgNumber = orgNumber;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            SumSrcOrg sumSrcOrg = (SumSrcOrg) o;
            return Objects.equals(mt, sumSrcOrg.mt) &&
                Objects.equals(configuredcode, sumSrcOrg.configuredcode) &&
                Objects.equals(tracknumber, sumSrcOrg.tracknumber) &&
                Objects.equals(project, sumSrcOrg.project) &&
                Objects.equals(auxproperty, sumSrcOrg.auxproperty) &&
                Objects.equals(unit, sumSrcOrg.unit) &&
                Objects.equals(config, sumSrcOrg.config) &&
                Objects.equals(orgNumber, sumSrcOrg.orgNumber);
        }

        @Override
        public int hashCode() {

            return Objects.hash(mt, configuredcode, tracknumber, project, auxproperty, unit, config, orgNumber);
        }
    }

    /**
     * Mutable running total kept as the map value so computeIfAbsent(...).add can accumulate in
     * place; null quantities are ignored rather than failing.
     */
    private static class QTY {
        BigDecimal qty = BigDecimal.ZERO;

        void add(BigDecimal add) {
            if (add != null) {
                qty = qty.add(add);
            }
        }
    }

    /**
     * Rebuilds the summary for the clicked row's material; a row with no data object leaves the
     * current summary unchanged.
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

    /**
     * Reads every row of the report's cached result, keeps only those of material mid, resolves
     * each row's source text and sums qty per SumSrcOrg key before handing the map to setSumEntry.
     */
    private void fillSum(long mid) {
        ReportList reportList = getControl("reportlistap");
        AbstractReportListModel reportModel = (AbstractReportListModel) reportList.getReportModel();

        ReportTaskResult result = reportModel.getReportTaskResult();
        String resultId = result.getResultId();
        CachedDataSet cacheDataSet = Algo.getCacheDataSet(resultId);
        List<Row> list = cacheDataSet.getList(0, cacheDataSet.getRowCount());
        // Zero means no row was chosen, as when afterQuery calls in, so the first cached row's
        // material is used; with an empty result mid stays 0 and only rows whose material is null
        // or 0 match.
        if (mid == 0L) {
            if (list.size() > 0) {
                Long material = list.get(0).getLong("material");
                mid = material == null ? 0L : material;
            }
        }

        long mmid = mid;
        // Null materials are compared as 0, so a row without a material never matches a real id.
        List<Row> material = list.stream()
            .filter(x -> {
                long mt = x.getLong("material") == null ? 0L : x.getLong("material");
                return mmid == mt;
            })
            .collect(Collectors.toList());
        // Only the filtered rows are used from here on.
        list.clear();

        Map<Tuple<String, String>, Set<Long>> srcOrgMap = new HashMap<>(32);
        Set<Long> orgIds = new HashSet<>(32);
        {
            // First pass only collects ids: bills whose type has a partner field are grouped for
            // getSrcNameMap, and every other row contributes its org id for getOrgMap, so each
            // lookup runs once instead of once per row.
            for (Row r : material) {
                Long billId = r.getLong("billid");
                String type = r.getString("srctype");

                boolean added = addToSrcOrgMap(srcOrgMap, type, billId);
                if (!added) {
                    orgIds.add(r.getLong("org"));
                }
            }
        }

        Map<String, Map<Long, String>> srcNameMap = getSrcNameMap(srcOrgMap);
        Map<Long, String> orgNameMap = getOrgMap(orgIds);

        Map<SumSrcOrg, QTY> sumMap = new LinkedHashMap<>(32);

        for (Row r : material) {
            Long mt = r.getLong("material");
            Long cc = r.getLong("configuredcode");
            Long tn = r.getLong("tracknumber");
            Long ap = r.getLong("auxproperty");
            Long pj = r.getLong("project");
            Long unit = r.getLong("unit");
            Long config = r.getLong("config");

            Long billId = r.getLong("billid");
            String type = r.getString("srctype");
            Long org = r.getLong("org");
            BigDecimal qty = r.getBigDecimal("qty");

            Map<Long, String> map = srcNameMap.get(type);

            // A type with an entry in srcNameMap takes its partner text by bill id; any other type
            // uses the org text, and a missing id in either map gives a null source.
            String orgName;
            if (null == map) {
                orgName = orgNameMap.get(org);
            } else {
                orgName = map.get(billId);
            }

            // Rows with the same dimensions and the same source text merge; for example two rows
            // of qty 5 and 3 from the same supplier give one line of 8.
            SumSrcOrg sumSrcOrg = new SumSrcOrg(mt, cc, tn, ap, pj, unit, config, orgName);
            sumMap.computeIfAbsent(sumSrcOrg, k -> new QTY())
                .add(qty);
        }

        setSumEntry(sumMap);
    }

    /**
     * Clears the summary entry and, when there is data, writes one row per key in insertion order;
     * an empty map leaves the entry empty.
     */
    private void setSumEntry(Map<SumSrcOrg, QTY> sumMap) {
        this.getModel().deleteEntryData("sumentry");
        if (sumMap.isEmpty()) {
            return;
        }
        // The entry collection is read after the batch create so index i lines up with the rows
        // just created; the i < length guard keeps writes inside that count.
        int[] sumentries = this.getModel().batchCreateNewEntryRow("sumentry", sumMap.size());
        int length = sumentries.length;

        DynamicObjectCollection cols = this.getModel().getEntryEntity("sumentry");
        int i = 0;
        // The last-seen trackers start at 0, so a first key whose four ids are all 0 counts as
        // continuing the group; since left is still zero the result is the same.
        BigDecimal left = BigDecimal.ZERO;
        Long lastConfig = 0L;
        Long lastauxproperty = 0L;
        Long lastProject = 0L;
        Long lastTrack = 0L;

        for (Map.Entry<SumSrcOrg, QTY> entry : sumMap.entrySet()) {
            if (i < length) {
                SumSrcOrg key = entry.getKey();
                QTY value = entry.getValue();
                DynamicObject dyn = cols.get(i++);
                dyn.set("sum_material_id", key.mt);
                dyn.set("sum_configuredcode_id", key.configuredcode);
                dyn.set("sum_tracknumber_id", key.tracknumber);
                dyn.set("sum_auxproperty_id", key.auxproperty);
                dyn.set("sum_project_id", key.project);
                dyn.set("sum_config_id", key.config);
                dyn.set("sum_srcorg", key.orgNumber);
                dyn.set("sum_unit_id", key.unit);
                dyn.set("sum_qty", value.qty);

                // Running quantity: consecutive keys that share configured code, aux property,
                // project and track number add up, and any change restarts it; for quantities 8,
                // 2, 4 where the third key changes project, the column shows 8, 10, 4. Only
                // adjacent keys are compared, so the order of the cached rows decides the
                // grouping.
                if (Objects.equals(lastConfig, key.configuredcode) && Objects.equals(lastauxproperty, key.auxproperty)
                    && Objects.equals(lastProject, key.project) && Objects.equals(lastTrack, key.tracknumber)) {
                    left = left.add(value.qty);
                } else {
                    left = value.qty;
                    lastConfig = key.configuredcode;
                    lastauxproperty = key.auxproperty;
                    lastProject = key.project;
                    lastTrack = key.tracknumber;
                }

                dyn.set("sum_leftqty", left);
            }
        }

        this.getView().updateView("sumentry");
    }

    /**
     * Maps each org id to "number name" with one query over all ids.
     */
    private Map<Long, String> getOrgMap(Set<Long> orgIds) {
        Map<Long, String> idMap = new HashMap<>(32);

        try (DataSet ds = QueryServiceHelper.queryDataSet("SupplyDemandRptFormPlugin.putOrgMap", "bos_org", "id,name,number", new QFilter[]{new QFilter("id", "in", orgIds)}, null)) {
            for (Row d : ds) {
                String join = String.join(" ", d.getString("number"), d.getString("name"));
                idMap.put(d.getLong("id"), join);
            }
        }

        return idMap;
    }

    /**
     * Handles the setting button only; without the permission the click does nothing and shows no
     * message.
     */
    @Override
    public void click(EventObject evt) {
        Object source = evt.getSource();

        if (source instanceof Button) {
            Button bt = (Button) source;
            String key = bt.getKey();

            if ("setting".equals(key)) {
                if (editPerm()) {
                    // The query has no filter, so whichever TB_RANGE record comes back first is
                    // edited, and a new one is created only when the entity has none.
                    DynamicObject queryOne = QueryServiceHelper.queryOne(TB_RANGE, "id", null);
                    if (queryOne == null) {
                        showCreate();
                    } else {
                        showEdit(queryOne.getLong("id"));
                    }
                }
            }
        }
    }

    private boolean editPerm() {
        return PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "0MBBBZ1L5IAW", TB_QUERY, "1WTPJUI3R1+2");
    }

    private void showEdit(long id) {
        BillShowParameter parameter = getParam();
        parameter.setStatus(OperationStatus.EDIT);
        parameter.setPkId(id);
        getView().showForm(parameter);
    }

    /**
     * Shared setup for create and edit: the TB_RANGE bill opened as a modal dialog.
     */
    private BillShowParameter getParam() {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(TB_RANGE);

        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setHasRight(true);
        return parameter;
    }

    private void showCreate() {
        BillShowParameter parameter = getParam();
        parameter.setStatus(OperationStatus.ADDNEW);
        getView().showForm(parameter);
    }

    /**
     * Shows the grid and split panel once results exist, then fills the summary with the first
     * row's material.
     */
    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        this.getView().setVisible(Boolean.TRUE, "reportlistap", "splitcontainerap");

        fillSum(0L);
    }

    /**
     * Runs in two passes over rowData: the first gathers bill ids per type, the queries then run
     * once per type or group, and the second pass writes parentnumber and srcorg into each row.
     */
    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        // 组件清单类单据取其产品编码作为父项编码
        Map<String, Set<Long>> pnumberMap = new HashMap<>(32);
        Map<Tuple<String, String>, Set<Long>> srcOrgMap = new HashMap<>(32);

        for (DynamicObject row : rowData) {
            String srcType = row.getString("srctype");
            long billId = row.getLong("billid");
            // Only the two component-list types get a parent number, read from the bill's
            // productid.number.
            if (TYPE_SCZJQD.equals(srcType) || TYPE_WWZJQD.equals(srcType)) {
                pnumberMap.computeIfAbsent(srcType, k -> new HashSet<>(8)).add(billId);
            }

            addToSrcOrgMap(srcOrgMap, srcType, billId);
        }

        Map<String, Map<Long, String>> idParentMap = new HashMap<>(32);
        for (Map.Entry<String, Set<Long>> entry : pnumberMap.entrySet()) {
            String key = entry.getKey();
            Set<Long> value = entry.getValue();

            // One query per component-list type using the type value as the entity name, so the
            // set of ids per type is queried in a single call.
            try (DataSet ds = QueryServiceHelper.queryDataSet("SupplyDemandRptFormPlugin.processRowData", key,
                "id,productid.number", new QFilter[]{new QFilter("id", "in", value)}, null)) {
                Map<Long, String> idToParentMap = new HashMap<>();

                for (Row d : ds) {
                    idToParentMap.put(d.getLong("id"), d.getString("productid.number"));
                }
                idParentMap.put(key, idToParentMap);
            }
        }

        Map<String, Map<Long, String>> srcMap = getSrcNameMap(srcOrgMap);

        for (DynamicObject row : rowData) {
            String srcType = row.getString("srctype");
            long billId = row.getLong("billid");

            Map<Long, String> idPMap = idParentMap.get(srcType);
            if (idPMap != null) {
                String pnumber = idPMap.get(billId);
                row.set("parentnumber", pnumber);
            }

            // Types known to addToSrcOrgMap take the partner text even when the bill id was not
            // found, which sets srcorg to null; all other types build it from the row's org
            // fields.
            Map<Long, String> map = srcMap.get(srcType);
            if (map != null) {
                String srcOrg = map.get(billId);
                row.set("srcorg", srcOrg);
            } else {
                String srcNumber = row.getString("org.number");
                String srcName = row.getString("org.name");

                // Null or the literal text "null", ignoring case and surrounding spaces, becomes
                // empty; a number "1001" with a null name gives "1001 " because the space joiner
                // is always added.
                srcNumber = srcNumber == null ? "" : srcNumber;
                srcNumber = srcNumber.trim().equalsIgnoreCase("null") ? "" : srcNumber;

                srcName = srcName == null ? "" : srcName;
                srcName = srcName.trim().equalsIgnoreCase("null") ? "" : srcName;

                row.set("srcorg", String.join(" ", srcNumber, srcName));
            }
        }
    }

    /**
     * Runs one query per (type, select) group, using the type as entity name, and returns per type
     * a map from bill id to "number name" with null parts replaced by empty text.
     */
    private Map<String, Map<Long, String>> getSrcNameMap(Map<Tuple<String, String>, Set<Long>> srcOrgMap) {
        Map<String, Map<Long, String>> srcMap = new HashMap<>(32);

        for (Map.Entry<Tuple<String, String>, Set<Long>> entry : srcOrgMap.entrySet()) {
            Tuple<String, String> t = entry.getKey();
            String key = t.t1;
            String sel = t.t2;

            Set<Long> value = entry.getValue();

            try (DataSet ds = QueryServiceHelper.queryDataSet("SupplyDemandRptFormPlugin.srcMap", key,
                sel, new QFilter[]{new QFilter("id", "in", value)}, null)) {

                Map<Long, String> idMap = new HashMap<>();

                for (Row d : ds) {
                    // The aliases name and number come from the select built in addToSrcOrgMap, so
                    // these reads depend on that exact alias text.
                    String join = String.join(" ", d.getString("number") == null ? "" : d.getString("number"),
                        d.getString("name") == null ? "" : d.getString("name"));

                    idMap.put(d.getLong("id"), join);
                }

                srcMap.put(key, idMap);
            }
        }

        return srcMap;
    }

    /**
     * Chooses which partner field identifies a bill's source for each type; a type with no case in
     * the switch, such as TYPE_SCZJQD, is not added.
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
            default:
                break;
        }

        if (sel != null) {
            // For "customer" the select becomes "(customer.name) as name,(customer.number) as
            // number,id", giving every group the same column names whatever the partner field.
            sel = "(" + sel + ".name) as name,(" + sel + ".number) as number,id";
            Tuple<String, String> t = new Tuple<>(srcType, sel);

            srcOrgMap.computeIfAbsent(t, k -> new HashSet<>(8)).add(billId);
        }

        // Callers use false to mean the row's org should be the source instead.
        return sel != null;
    }

    /**
     * Immutable pair used as a map key; value equality on both parts lets rows of one type with
     * the same select share a single id set.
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

    /**
     * Blocks the query with a tip when the materials are missing or exceed 100, when no TB_RANGE
     * record exists, or when the chosen range has no matching configured entries.
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        FilterInfo filter = queryParam.getFilter();
        FilterItemInfo material = filter.getFilterItem("keymaterial");
        List<DynamicObject> value = (List<DynamicObject>) material.getValue();

        if (value == null || value.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("物料不能为空。", "SupplyDemandRptFormPlugin_0", "mmc-mrp-formplugin"));
            return false;
        }

        // 物料最多选择100
        if (value.size() > 100) {
            this.getView().showTipNotification(ResManager.loadKDString("最多可选100个物料。", "SupplyDemandRptFormPlugin_1", "mmc-mrp-formplugin"));
            return false;
        }

        // The filter 1 = 1 matches every record, so this loads whichever configuration record the
        // store returns first.
        DynamicObject dyn = BusinessDataServiceHelper.loadSingle(TB_RANGE, "demandentry.demandconfig,supplyentry.supplyconfig", new QFilter[]{new QFilter("1", "=", "1", true)});
        if (dyn == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先点击更多进行供需设置。", "SupplyDemandRptFormPlugin_11", "mmc-mrp-formplugin"));
            return false;
        }

        FilterItemInfo rangeItem = filter.getFilterItem("range");
        String range = rangeItem.getString();

        DynamicObjectCollection demandentry = dyn.getDynamicObjectCollection("demandentry");
        DynamicObjectCollection supplyentry = dyn.getDynamicObjectCollection("supplyentry");

        // Range "1" covers both sides, "2" only demand and "3" only supply; any other value
        // enables neither, so the query is always rejected.
        boolean showDem = "1".equals(range) || "2".equals(range);
        boolean showSup = "1".equals(range) || "3".equals(range);

        boolean hasDem = showDem && !demandentry.isEmpty();
        boolean hasSup = showSup && !supplyentry.isEmpty();

        // For example range "2" with an empty demand entry fails here even if supply entries
        // exist.
        if (!hasDem && !hasSup) {
            this.getView().showTipNotification(ResManager.loadKDString("请先点击更多进行供需设置。", "SupplyDemandRptFormPlugin_11", "mmc-mrp-formplugin"));
            return false;
        }

        return true;
    }
}
