package kd.mmc.mrp.rpt;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.mmc.mrp.model.date.OrgBasedCalendarModel;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.utils.DataSourceUtil;
import kd.mmc.mrp.utils.MRPUtil;
import kd.mpscmm.msplan.mrp.business.helper.PlanScopeHelper;

/**
 * Query of the supply-demand report's detail grid (mrp_supdem_rpt): the lines of the demand and supply data sources
 * that the plan program (mrpplan) of the org's range (app param supdem_range_id -> mrp_supdem_rangenew) lets take
 * part, or in trial mode the lines of the chosen run (mrp_calcdetail of filter_log); of the org, the materials and
 * the plan scope (filter_planscope; a line without one is in the org's default scope). Demands count negative; by
 * date, per material, configured code, track number, aux property, project, unit, config, plan scope and warehouse,
 * leftqty is the running balance and reduceqty the part of a demand that it leaves uncovered. The rows are cached for the summaries and the detail report (detail_dataset_id + page
 * id in the session cache), with the totals of requireqty, supplyqty and reduceqty under cache id + _requireSum ...
 */
public class SupplyDemandRptQuery extends AbstractReportListDataPlugin {
    private static final String ALGO = "SupplyDemandRptQuery";
    /**
     * This field order is also the Object[] layout of a line. Code indexes by position: 0
     * material, 5 billdate, 6 to 11 balance key, 12 qty, 13 leftqty, 14 requireqty, 15 supplyqty,
     * 16 reduceqty, 17 planscope, 18 warehouse. Reordering breaks balance and the plan-scope
     * steps.
     */
    static final RowMeta META = new RowMeta(new String[]{"material", "org", "billid", "srctype", "billnumber",
        "billdate", "tracknumber", "project", "configuredcode", "auxproperty", "unit", "config", "qty", "leftqty",
        "requireqty", "supplyqty", "reduceqty", "planscope", "warehouse"});

    @Override
    public DataSet query(ReportQueryParam queryParam, Object selectedObj) {
        FilterInfo filter = queryParam.getFilter();
        long org = filter.getDynamicObject("filter_org").getLong("id");
        Set<Long> materials = ids(filter.getFilterItem("keymaterial").getValue());
        DynamicObject log = filter.getDynamicObject("filter_log");
        List<Object[]> lines = new ArrayList<>();
        // Trial mode needs both the isStatic flag and a chosen run. Otherwise the live data
        // sources are read.
        if (Boolean.TRUE.equals(queryParam.getCustomParam().get("isStatic")) && log != null) {
            // Run detail lines carry no track number, project, configured code, aux property, plan
            // scope or warehouse. They balance per material and unit, in the org's default scope.
            for (DynamicObject d : QueryServiceHelper.query("mrp_calcdetail",
                    "detailtype,org,material,baseunit,billtype,billno,billid,date,qty", new QFilter[]{
                    new QFilter("caculatelog", "=", log.getString("number")), new QFilter("org", "=", org),
                    new QFilter("material", "in", materials)})) {
                // Detail types D and R are demand; every other type is supply.
                boolean demand = "D".equals(d.getString("detailtype")) || "R".equals(d.getString("detailtype"));
                lines.add(line(d.getLong("material"), org, d.getLong("billid"), d.getString("billtype"),
                        d.getString("billno"), d.getDate("date"), null, null, null, null, d.getLong("baseunit"),
                        null, null, demand, d.getBigDecimal("qty")));
            }
        } else {
            Map<String, Object> param = SystemParamServiceHelper.loadAppParameterFromCache(new AppParam("0MBBBZ1L5IAW", org));
            DynamicObject range = BusinessDataServiceHelper.loadSingle("mrp_supdem_rangenew", "mrpplan", new QFilter[]{
                new QFilter("id", "=", MRPUtil.convert(param.get("supdem_range_id"), 0L))});
            DynamicObject program = BusinessDataServiceHelper.loadSingle(range.getDynamicObject("mrpplan").getPkValue(),
                    "mrp_planprogram");
            // Only program rows with the MRP flag and a data source take part. Demand comes from
            // entryentity, supply from scentryentity.
            for (DynamicObject row : program.getDynamicObjectCollection("entryentity")) {
                if (row.getBoolean("entryismrpoperat") && row.getDynamicObject("resourceregister") != null) {
                    collect(row.getDynamicObject("resourceregister").getLong("id"), true, materials, org, lines);
                }
            }
            for (DynamicObject row : program.getDynamicObjectCollection("scentryentity")) {
                if (row.getBoolean("entryisscmrpoperat") && row.getDynamicObject("resourceregisters") != null) {
                    collect(row.getDynamicObject("resourceregisters").getLong("id"), false, materials, org, lines);
                }
            }
        }
        long orgScope = PlanScopeHelper.getPlanScope(org);
        // Lines without a plan scope (0) take the org's default scope before the filter, so they
        // match a filter on that scope.
        lines.forEach(l -> l[17] = (Long) l[17] == 0L ? orgScope : l[17]);
        DynamicObject scope = filter.getDynamicObject("filter_planscope");
        if (scope != null) {
            // Long against long unboxes, so ids compare by value.
            lines.removeIf(l -> (Long) l[17] != scope.getLong("id"));
        }
        // A fresh id per query, so two pages never share cached rows.
        String cacheId = ALGO + UUID.randomUUID();
        CacheHint hint = new CacheHint();
        hint.setCacheId(cacheId);
        CachedDataSet rows = balance(lines).cache(hint);
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
        // The summary and detail queries find these rows by the page id.
        cache.put("detail_dataset_id" + queryParam.getCustomParam().get("pageid"), cacheId);
        // Pairs of cache-key suffix and column; the loop steps by two.
        String[] totals = {"_requireSum", "requireqty", "_supplySum", "supplyqty", "_reduceSum", "reduceqty"};
        for (int i = 0; i < totals.length; i += 2) {
            BigDecimal sum = BigDecimal.ZERO;
            // balance sorted and filled these arrays in place, so reduceqty is already set here.
            for (Object[] line : lines) {
                sum = sum.add((BigDecimal) line[META.getFieldIndex(totals[i + 1])]);
            }
            // Plain text without an exponent: a sum of 1E+3 is stored as "1000".
            cache.put(cacheId + totals[i], sum.toPlainString());
        }
        return rows.toDataSet(Algo.create(ALGO), false);
    }

    /** The lines of a data source for the materials (and org: 0 keeps every org) as report lines. */
    static void collect(long register, boolean demand, Set<Long> materials, long org, List<Object[]> into) {
        // No filter is passed, so the data source's saved filter applies.
        for (Map<String, Object> r : DataSourceUtil.queryRows(register, null, ALGO)) {
            long lineOrg = id(r.get(RequireField.PRODUCTIONORGUNIT.getName()));
            long material = id(r.get(RequireField.MATERIAL.getName()));
            // Org 0 keeps every org. A line without an org matches any asked org and is given it.
            if (materials.contains(material) && (org == 0L || lineOrg == org || lineOrg == 0L)) {
                into.add(line(material, lineOrg == 0L ? org : lineOrg,
                        id(r.get(RequireField.BILLID.getName())), (String) r.get("srcbill"),
                        r.get(RequireField.BILLNUMBER.getName()), (Date) r.get(RequireField.DATE.getName()),
                        r.get(RequireField.TRACKNUMBER.getName()), r.get(RequireField.PROJECTNUMBER.getName()),
                        r.get(RequireField.CONFIGUREDCODE.getName()), r.get(RequireField.MATERIALFLEXPROPS.getName()),
                        r.get(RequireField.BASEUNIT.getName()), r.get(RequireField.PLANSCOPE.getName()),
                        r.get(RequireField.WAREHOUSE.getName()), demand, (BigDecimal) r.get(RequireField.QTY.getName())));
            }
        }
    }

    /**
     * A demand of 5 gives qty -5, requireqty 5, supplyqty 0; a supply of 5 gives qty 5, supplyqty
     * 5. A null qty counts as 0. config and leftqty start null.
     */
    private static Object[] line(long material, long org, long billId, String srcType, Object billNo, Date date,
            Object track, Object project, Object configuredCode, Object auxProperty, Object unit, Object planScope,
            Object warehouse, boolean demand, BigDecimal qty) {
        BigDecimal q = qty == null ? BigDecimal.ZERO : qty;
        return new Object[]{material, org, billId, srcType, billNo, date, id(track), id(project), id(configuredCode),
            id(auxProperty), id(unit), null, demand ? q.negate() : q, null, demand ? q : BigDecimal.ZERO,
            demand ? BigDecimal.ZERO : q, BigDecimal.ZERO, id(planScope), id(warehouse)};
    }

    /**
     * Sorts the lines by material and date (undated last; a day's supplies first) and sets leftqty and reduceqty, run
     * per material, track number, project, configured code, aux property, unit, config, plan scope and warehouse.
     */
    static DataSet balance(List<Object[]> lines) {
        // false sorts before true, so on the same day supplies come before demands and cover them.
        // List.sort is stable, so source order holds otherwise.
        lines.sort(Comparator.comparing((Object[] l) -> (Long) l[0]).thenComparing(l -> (Date) l[5],
                Comparator.nullsLast(Comparator.naturalOrder())).thenComparing(l -> ((BigDecimal) l[12]).signum() < 0));
        Map<List<Object>, BigDecimal> lefts = new HashMap<>();
        DataSetBuilder builder = Algo.create(ALGO).createDataSetBuilder(META);
        for (Object[] l : lines) {
            // Arrays.asList gives a key compared by value and allows the null config. Each key's
            // balance starts at the first line's qty.
            BigDecimal left = lefts.merge(Arrays.asList(l[0], l[6], l[7], l[8], l[9], l[10], l[11], l[17], l[18]),
                    (BigDecimal) l[12], BigDecimal::add);
            // For example, with a balance of 3 then a demand of 5, left is -2 and reduceqty is
            // min(5, 2) = 2. A supply has requireqty 0, so its reduceqty stays 0.
            l[13] = left;
            // the part of a demand that the balance before it does not cover
            l[16] = ((BigDecimal) l[14]).min(left.negate()).max(BigDecimal.ZERO);
            builder.append(l);
        }
        return builder.build();
    }

    static Set<Long> ids(Object value) {
        Set<Long> ids = new HashSet<>();
        // A single value is wrapped and nulls are skipped. No material chosen gives an empty set,
        // and then no line matches.
        for (Object v : value instanceof Collection ? (Collection<?>) value : Collections.singleton(value)) {
            if (v != null) {
                ids.add(id(v));
            }
        }
        return ids;
    }

    static long id(Object v) {
        if (v instanceof DynamicObject) {
            return id(((DynamicObject) v).getPkValue());
        }
        // null and empty text mean none (0). Other text must be digits, or parseLong throws.
        return v instanceof Number ? ((Number) v).longValue() : v == null || v.toString().isEmpty() ? 0L : Long.parseLong(v.toString());
    }

    private static CachedDataSet detail(ReportQueryParam queryParam) {
        // No cached rows gives an empty set, so the grids show nothing instead of failing.
        CachedDataSet detail = Algo.getCacheDataSet(String.valueOf(queryParam.getCustomParam().get("detail_dataset_id")));
        return detail == null ? new CachedDataSet(META, new ArrayList<>()) : detail;
    }

    /**
     * Query of the old supply-demand report (mrp_supdem_query): the lines of the demand data sources (range 1, 2) and
     * supply data sources (range 1, 3) of the single mrp_supdem_range, for the materials.
     */
    public static class Range extends AbstractReportListDataPlugin {
        @Override
        public DataSet query(ReportQueryParam queryParam, Object selectedObj) {
            // Range 1 reads demand and supply, range 2 demand only, and any other value supply
            // only.
            String range = queryParam.getFilter().getString("range");
            DynamicObject config = BusinessDataServiceHelper.loadSingle("mrp_supdem_range",
                    "demandentry.demandconfig,supplyentry.supplyconfig", new QFilter[]{new QFilter("1", "=", "1", true)});
            Set<Long> materials = ids(queryParam.getFilter().getFilterItem("keymaterial").getValue());
            List<Object[]> lines = new ArrayList<>();
            for (String side : "1".equals(range) ? new String[]{"demand", "supply"} : "2".equals(range)
                    ? new String[]{"demand"} : new String[]{"supply"}) {
                for (DynamicObject row : config.getDynamicObjectCollection(side + "entry")) {
                    collect(row.getLong(side + "config_id"), "demand".equals(side), materials, 0L, lines);
                }
            }
            return balance(lines);
        }
    }

    /**
     * Query of the supply-demand detail report (mrp_supdem_query_detail): the cached detail lines (detail_dataset_id)
     * dated from startdate to enddate, of the track number and project (0: none).
     */
    public static class Detail extends AbstractReportListDataPlugin {
        @Override
        public DataSet query(ReportQueryParam queryParam, Object selectedObj) {
            Map<String, Object> p = queryParam.getCustomParam();
            DataSetBuilder builder = Algo.create(ALGO).createDataSetBuilder(META);
            CachedDataSet detail = detail(queryParam);
            for (Row r : detail.getList(0, detail.getRowCount())) {
                Date date = r.getDate("billdate");
                // Days compare as epoch milliseconds. Undated lines get Long.MIN_VALUE, which
                // falls before any start date.
                long day = date == null ? Long.MIN_VALUE : OrgBasedCalendarModel.dayOf(date).getTime();
                // A missing track number or project parameter is 0, which selects lines without
                // one.
                if (day >= id(p.get("startdate")) && day <= id(p.get("enddate")) && id(r.get("tracknumber")) == id(p.get("tracknumber"))
                        && id(r.get("project")) == id(p.get("project"))) {
                    Object[] values = new Object[META.getFieldCount()];
                    for (int i = 0; i < values.length; i++) {
                        values[i] = r.get(i);
                    }
                    builder.append(values);
                }
            }
            return builder.build();
        }
    }

    /**
     * Query of a summary grid of the supply-demand report: the cached detail lines (detail_dataset_id) added up per
     * material, org, period (from its first day), track number and project; columns PERIOD, PERIODtrack,
     * PERIODproject, requireqty, supplyqty (and a blank srctype, which the report plug-ins read on every row).
     */
    abstract static class Summary extends AbstractReportListDataPlugin {
        private final String period;

        Summary(String period) {
            this.period = period;
        }

        abstract Date start(Calendar day);

        @Override
        public DataSet query(ReportQueryParam queryParam, Object selectedObj) {
            Map<List<Object>, BigDecimal[]> sums = new LinkedHashMap<>();
            CachedDataSet detail = detail(queryParam);
            for (Row r : detail.getList(0, detail.getRowCount())) {
                // Undated lines belong to no period and are left out.
                if (r.getDate("billdate") != null) {
                    // A new calendar per row, because start changes it in place.
                    Calendar c = Calendar.getInstance();
                    c.setTime(OrgBasedCalendarModel.dayOf(r.getDate("billdate")));
                    // The key holds the period's first day, so all days of a week or month add
                    // into one row. LinkedHashMap keeps first-seen order.
                    BigDecimal[] sum = sums.computeIfAbsent(List.of(r.getLong("material"), r.getLong("org"), start(c),
                            r.getLong("tracknumber"), r.getLong("project")), k -> new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO});
                    sum[0] = sum[0].add(r.getBigDecimal("requireqty"));
                    sum[1] = sum[1].add(r.getBigDecimal("supplyqty"));
                }
            }
            DataSetBuilder builder = Algo.create(ALGO).createDataSetBuilder(new RowMeta(new String[]{"material", "org",
                "srctype", period, period + "track", period + "project", "requireqty", "supplyqty"}));
            sums.forEach((k, v) -> builder.append(new Object[]{k.get(0), k.get(1), "", k.get(2), k.get(3), k.get(4), v[0],
                v[1]}));
            return builder.build();
        }
    }

    public static class Day extends Summary {
        public Day() {
            super("day");
        }

        @Override
        Date start(Calendar day) {
            return day.getTime();
        }
    }

    /** Weeks from Monday. */
    public static class Week extends Summary {
        public Week() {
            super("week");
        }

        @Override
        Date start(Calendar day) {
            // DAY_OF_WEEK runs from Sunday 1 to Saturday 7, and (d + 5) % 7 counts days since
            // Monday. Monday 2 gives 0; Sunday 1 gives 6, so a Sunday goes back six days.
            day.add(Calendar.DATE, -((day.get(Calendar.DAY_OF_WEEK) + 5) % 7));
            return day.getTime();
        }
    }

    public static class Month extends Summary {
        public Month() {
            super("month");
        }

        @Override
        Date start(Calendar day) {
            day.set(Calendar.DAY_OF_MONTH, 1);
            return day.getTime();
        }
    }
}
