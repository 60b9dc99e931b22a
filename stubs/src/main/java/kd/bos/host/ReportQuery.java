// Part of the host platform stand-in: a report grid's query task, in place of the report's data provider.
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.algo.Algo;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportCacheManager;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.report.ReportList;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;

/**
 * The data providers of the product's reports (the query classes a report grid names in the platform's form
 * metadata) are not in the repository. A form file names, per report grid, what stands in for the provider:
 * <pre>"reports": {"reportlistap": {"rows": ENTITY, "columns": [...], "match": {"material": "keymaterial"},
 *                                "publish": "detail_dataset_id", "totals": {"_requireSum": "requireqty"}}}</pre>
 * The grid's rows are the store records of ENTITY whose {@code match} fields refer to a record the query's filter
 * item holds (a record or a list of them; a blank item keeps every row). As the platform does, the rows (columns
 * {@code columns}) are cached as a data set under the task's result id, the report plug-ins' processRowData runs
 * on them and they fill the grid. {@code publish}: the result id goes into the session cache under KEY + page id;
 * {@code totals}: each named column's sum under result id + KEY. The plug-ins' setSortAndFilter gets the columns.
 */
public final class ReportQuery {
    private static final AtomicInteger NEXT_RESULT = new AtomicInteger();

    private ReportQuery() {
    }

    /** Runs the grid's query when its form file names what stands in for the grid's provider. */
    public static void run(ReportList grid, ReportQueryParam param) {
        if (!(grid.getView() instanceof FormView)) {
            return;
        }
        FormView view = (FormView) grid.getView();
        JsonNode spec = spec(view.getMeta().getFormId()).path(grid.getKey());
        if (spec.isMissingNode()) {
            return;
        }
        // the platform's query reads the query parameter the report cache holds for the page
        ReportQueryParam cached = ReportCacheManager.getInstance().getCache().getReportQueryParam(view.getPageId());
        ReportQueryParam query = cached != null ? cached : param;
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (DynamicObject r : Store.rows(spec.path("rows").asText())) {
            if (matches(r, spec.path("match"), query.getFilter())) {
                rows.add(r);
            }
        }
        List<String> columns = new ArrayList<>();
        spec.path("columns").forEach(c -> columns.add(c.asText()));
        RowMeta meta = new RowMeta(columns.toArray(new String[0]));
        List<Row> data = new ArrayList<>();
        for (DynamicObject r : rows) {
            Object[] values = new Object[columns.size()];
            for (int i = 0; i < values.length; i++) {
                Object v = r.get(columns.get(i));
                values[i] = v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
            }
            data.add(new Row(meta, values));
        }
        String resultId = "report-" + NEXT_RESULT.incrementAndGet();
        Algo.putCacheDataSet(resultId, new CachedDataSet(meta, data));
        DistributeSessionlessCache session = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
        if (spec.has("publish")) {
            session.put(spec.path("publish").asText() + view.getPageId(), resultId);
        }
        Iterator<Map.Entry<String, JsonNode>> totals = spec.path("totals").fields();
        while (totals.hasNext()) {
            Map.Entry<String, JsonNode> t = totals.next();
            BigDecimal sum = BigDecimal.ZERO;
            for (DynamicObject r : rows) {
                Object v = r.get(t.getValue().asText());
                sum = v == null ? sum : sum.add(Values.toBigDecimal(v));
            }
            session.put(resultId + t.getKey(), sum.toPlainString());
        }
        view.fire(p -> {
            if (p instanceof AbstractReportFormPlugin) {
                ((AbstractReportFormPlugin) p).processRowData(grid.getKey(), rows, query);
            }
        });
        grid.getReportModel().setRows(rows, resultId);
        // the grid's columns: the plug-ins say which ones the user may filter on
        List<SortAndFilterEvent> events = new ArrayList<>();
        columns.forEach(c -> events.add(new SortAndFilterEvent(c)));
        view.fire(p -> {
            if (p instanceof AbstractReportFormPlugin) {
                ((AbstractReportFormPlugin) p).setSortAndFilter(events);
            }
        });
        List<String> filterable = new ArrayList<>();
        events.stream().filter(SortAndFilterEvent::isFilter).forEach(e -> filterable.add(e.getColumnName()));
        Host.out("[report] " + grid.getKey() + " " + rows.size() + " rows"
                + (query.getCustomParam().isEmpty() ? "" : " params=" + query.getCustomParam())
                + (filterable.isEmpty() ? "" : " filter columns=" + filterable));
    }

    /** The "reports" of the form's file (a missing node when it names none). */
    private static JsonNode spec(String formId) {
        try (InputStream in = ReportQuery.class.getClassLoader().getResourceAsStream("forms/" + formId + ".json")) {
            return in == null ? com.fasterxml.jackson.databind.node.MissingNode.getInstance()
                    : new ObjectMapper().readTree(in).path("reports");
        } catch (IOException e) {
            throw new IllegalStateException("forms/" + formId + ".json: " + e.getMessage(), e);
        }
    }

    private static boolean matches(DynamicObject row, JsonNode match, FilterInfo filter) {
        Iterator<Map.Entry<String, JsonNode>> it = match.fields();
        while (it.hasNext()) {
            Map.Entry<String, JsonNode> m = it.next();
            FilterItemInfo item = filter.getFilterItem(m.getValue().asText());
            Object v = item == null ? null : item.getValue();
            Set<Long> ids = new HashSet<>();
            for (Object one : v instanceof Collection ? (Collection<?>) v : java.util.Collections.singleton(v)) {
                if (one != null) {
                    ids.add(Values.toLong(one));
                }
            }
            if (!ids.isEmpty() && !ids.contains(Values.toLong(row.get(m.getKey())))) {
                return false;
            }
        }
        return true;
    }

    /** A multi-select base-data field's value as a report filter holds it: its records; null for other entries. */
    public static DynamicObjectCollection filterValue(DynamicObjectCollection rows) {
        if (rows.getDynamicObjectType() == null || rows.getDynamicObjectType().getProperty("fbasedataid") == null) {
            return null;
        }
        DynamicObjectCollection records = new DynamicObjectCollection();
        for (DynamicObject row : rows) {
            if (row.get("fbasedataid") instanceof DynamicObject) {
                records.add((DynamicObject) row.get("fbasedataid"));
            }
        }
        return records;
    }
}
