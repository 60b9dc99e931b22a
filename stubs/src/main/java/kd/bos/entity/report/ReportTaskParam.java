// Stand-in for the host platform's report task parameter (kd.bos).
package kd.bos.entity.report;

/**
 * Both setters drop their value in this stub, unlike the platform's class, which keeps it.
 */
public class ReportTaskParam {
    public void setReportName(String reportName) {
    }

    public void setOtherParam(ReportQueryParam otherParam) {
    }
}
