// Stand-in for the host platform's result of a report task (kd.bos): the id its rows are kept under.
package kd.bos.entity.report;

public class ReportTaskResult {
    private final String resultId;

    public ReportTaskResult(String resultId) {
        this.resultId = resultId;
    }

    public String getResultId() {
        return resultId;
    }
}
