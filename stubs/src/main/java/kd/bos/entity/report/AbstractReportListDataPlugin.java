// Stand-in for the host platform's report query class (kd.bos): what a report grid's data provider extends.
package kd.bos.entity.report;

import kd.bos.algo.DataSet;

public abstract class AbstractReportListDataPlugin {

    /** The grid's rows for the query (the host runs it when the grid's task is submitted). */
    public abstract DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable;
}
