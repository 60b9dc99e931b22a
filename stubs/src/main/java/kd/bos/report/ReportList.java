// Stand-in for the host platform's report grid (kd.bos): its model of rows and its row/link listeners.
package kd.bos.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;

public class ReportList extends Control {
    private final AbstractReportListModel model = new AbstractReportListModel();
    private final List<HyperLinkClickListener> hyperListeners = new ArrayList<>();
    private final List<RowClickEventListener> rowListeners = new ArrayList<>();
    private ReportQueryParam lastQuery;

    public ReportList(String key) {
        super(key);
    }

    public AbstractReportListModel getReportModel() {
        return model;
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperListeners.add(listener);
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowListeners.add(listener);
    }

    public List<HyperLinkClickListener> getHyperClickListeners() {
        return hyperListeners;
    }

    public List<RowClickEventListener> getRowClickListeners() {
        return rowListeners;
    }

    /** Remembers the query and runs it (kd.bos.host.ReportQuery: what stands in for the grid's data provider). */
    public void submitTask(ReportQueryParam param, Object selectedObj) {
        lastQuery = param;
        kd.bos.host.ReportQuery.run(this, param);
    }

    public ReportQueryParam getLastQuery() {
        return lastQuery;
    }

    @Override
    public String state() {
        StringBuilder s = new StringBuilder("rows=" + model.getRowCount());
        for (int i = 0; i < model.getRowCount(); i++) {
            s.append("\n    ").append(i).append(": ").append(kd.bos.host.FormCommands.values(model.getRowData(i), null));
        }
        return s.toString();
    }
}
