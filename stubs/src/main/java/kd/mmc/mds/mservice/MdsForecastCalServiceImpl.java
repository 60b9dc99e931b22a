// Stand-in for the demand-management module's forecast-plan calculation service (kd.mmc.mds): runs mds_forecastcalplan.
package kd.mmc.mds.mservice;

public class MdsForecastCalServiceImpl {

    /** Calculates the forecast plan (id): log status C, or E when the plan is missing or not audited. */
    public String runCalculating(String planId) {
        return MdsRunLogs.calculatePlan("mds_forecastcalplan", planId,
                "mds_forecastcallog", "FCL", "forecast plan", "预测计划不存在或未审核");
    }

    /** B while calculating, C done, D/E failed; "" for an unknown log. */
    public String getCalculatingStatus(String logNumber) {
        return MdsRunLogs.status("mds_forecastcallog", logNumber);
    }
}
