// Stand-in for the demand-management module's forecast-plan calculation service (kd.mmc.mds): runs mds_forecastcalplan.
package kd.mmc.mds.mservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class MdsForecastCalServiceImpl {

    /** Calculates the forecast plan (id): log status C, or E when the plan is missing or not audited. */
    public String runCalculating(String planId) {
        DynamicObject plan = Store.copyOut("mds_forecastcalplan", planId);
        boolean ok = plan != null && MdsRunLogs.usable(plan);
        return MdsRunLogs.record("mds_forecastcallog", "FCL", "forecast plan " + (plan == null ? planId
                : plan.getString("billno")), ok ? "C" : "E", ok ? "" : "预测计划不存在或未审核").getString("number");
    }

    /** B while calculating, C done, D/E failed; "" for an unknown log. */
    public String getCalculatingStatus(String logNumber) {
        return MdsRunLogs.status("mds_forecastcallog", logNumber);
    }
}
