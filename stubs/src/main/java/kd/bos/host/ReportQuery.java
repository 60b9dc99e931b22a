// Part of the host platform stand-in: a report grid's query task, run by the query class the report's form names.
package kd.bos.host;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.algo.Algo;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportCacheManager;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.report.ReportList;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;

/**
 * As the platform's form metadata does, a report's form file names per grid its query class (an
 * AbstractReportListDataPlugin) and the base data its columns refer to:
 * <pre>"reports": {"reportlistap": {"query": "kd.mmc.mrp.rpt.SupplyDemandRptQuery",
 *                                "refs": {"material": "bd_material", "org": "bos_org"}}}</pre>
 * When the grid's task is submitted, the query runs on the query parameter the report cache holds for the page (else
 * the given one); its rows are cached as a data set under the task's result id, become the grid's rows (a column of
 * {@code refs} holds a reference to the record of its id), the report plug-ins' processRowData runs on them and
 * their setSortAndFilter gets the columns.
 */
public final class ReportQuery {
    private static int nextResult;

    /** Runs the grid's query when its form file names the grid's query class. */
    public static void run(ReportList grid, ReportQueryParam param) {
        if (!(grid.getView() instanceof FormView)) {
            return;
        }
        FormView view = (FormView) grid.getView();
        JsonNode spec = view.getMeta().getReports().path(grid.getKey());
        if (spec.isMissingNode()) {
            return;
        }
        ReportQueryParam cached = ReportCacheManager.getInstance().getCache().getReportQueryParam(view.getPageId());
        ReportQueryParam query = cached != null ? cached : param;
        List<Row> data = new ArrayList<>();
        RowMeta meta;
        try (DataSet ds = ((AbstractReportListDataPlugin) Class.forName(spec.path("query").asText())
                .getDeclaredConstructor().newInstance()).query(query, null)) {
            meta = ds.getRowMeta();
            ds.forEach(data::add);
        } catch (RuntimeException e) {
            throw e;
        } catch (Throwable e) {
            throw new IllegalStateException(spec.path("query").asText() + ": " + e, e);
        }
        String[] columns = meta.getFieldNames();
        DynamicObjectType type = new DynamicObjectType(grid.getKey());
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (Row r : data) {
            DynamicObject row = new DynamicObject(type);
            for (int i = 0; i < columns.length; i++) {
                String ref = spec.path("refs").path(columns[i]).asText(null);
                Object v = r.get(i);
                row.set(columns[i], ref == null ? v : Values.isEmptyId(v) ? null : DynamicObject.reference(ref, v));
            }
            rows.add(row);
        }
        String resultId = "report-" + ++nextResult;
        Algo.putCacheDataSet(resultId, new CachedDataSet(meta, data));
        view.fire(p -> {
            if (p instanceof AbstractReportFormPlugin) {
                ((AbstractReportFormPlugin) p).processRowData(grid.getKey(), rows, query);
            }
        });
        grid.getReportModel().setRows(rows, resultId);
        List<SortAndFilterEvent> events = new ArrayList<>();
        for (String c : columns) {
            events.add(new SortAndFilterEvent(c));
        }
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
