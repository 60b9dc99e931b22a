// Stand-in for the host platform's model of a report grid (kd.bos): its rows and the task they came from.
package kd.bos.report;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.ReportTaskResult;

public class AbstractReportListModel {
    private DynamicObjectCollection rows = new DynamicObjectCollection();
    private ReportTaskResult taskResult = new ReportTaskResult("");

    public void setRows(DynamicObjectCollection rows, String resultId) {
        this.rows = rows;
        this.taskResult = new ReportTaskResult(resultId);
    }

    public int getRowCount() {
        return rows.size();
    }

    /** The row by 0-based index. */
    public DynamicObject getRowData(int index) {
        return index >= 0 && index < rows.size() ? rows.get(index) : null;
    }

    public ReportTaskResult getReportTaskResult() {
        return taskResult;
    }
}
