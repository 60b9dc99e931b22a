// Stand-in for the host platform's report task parameter (kd.bos).
package kd.bos.entity.report;

public class ReportTaskParam {
    private String reportName;
    private ReportQueryParam otherParam;

    public String getReportName() {
        return reportName;
    }

    public void setReportName(String reportName) {
        this.reportName = reportName;
    }

    public ReportQueryParam getOtherParam() {
        return otherParam;
    }

    public void setOtherParam(ReportQueryParam otherParam) {
        this.otherParam = otherParam;
    }
}
