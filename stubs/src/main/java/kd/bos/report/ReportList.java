// Stand-in for the host platform's report grid (kd.bos): its model of rows; row/link listeners as an entry grid's.
package kd.bos.report;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.control.EntryGrid;

public class ReportList extends EntryGrid {
    private final AbstractReportListModel model = new AbstractReportListModel();

    public ReportList(String key) {
        super(key);
    }

    public AbstractReportListModel getReportModel() {
        return model;
    }

    /** Runs the query (kd.bos.host.ReportQuery: what stands in for the grid's data provider). */
    public void submitTask(ReportQueryParam param, Object selectedObj) {
        kd.bos.host.ReportQuery.run(this, param);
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
