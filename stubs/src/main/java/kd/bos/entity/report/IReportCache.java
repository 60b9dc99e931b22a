// Stand-in for the host platform's report cache (kd.bos): query and task parameters by page.
package kd.bos.entity.report;

public interface IReportCache {
    void setReportQueryParam(String pageId, ReportQueryParam param);

    ReportQueryParam getReportQueryParam(String pageId);

    void setReportTaskParam(String pageId, String controlId, ReportTaskParam param);
}
