// Part of the host platform stand-in: the runs of the demand-management (mds) and PDM service stand-ins, as log records.
package kd.mmc.mds.mservice;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.host.Values;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** A run finishes at once: its log record holds the run's number, what it ran and its end status. */
public final class MdsRunLogs {
    /** Records a run of the source in the log entity; returns the log record (number PREFIX-001, -002 ...). */
    public static DynamicObject record(String logEntity, String prefix, String what, Object status, String text) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(logEntity);
        log.set("number", String.format("%s-%03d", prefix, Store.rows(logEntity).size() + 1));
        log.set("source", what);
        log.set("status", status);
        log.set("log", text);
        log.set("endtime", new Date());
        Store.save(log);
        Host.out("[" + logEntity + "] " + log.getString("number") + " " + what + ": status " + status
                + (text == null || text.isEmpty() ? "" : ", " + text));
        return log;
    }

    /**
     * Calculates the plan (id) of the plan entity: log status C, or E with the error when the plan is missing or not
     * audited; returns the log number.
     */
    static String calculatePlan(String planEntity, String planId, String logEntity, String prefix, String what,
            String error) {
        DynamicObject plan = Store.copyOut(planEntity, planId);
        boolean ok = plan != null && usable(plan);
        return record(logEntity, prefix, what + " " + (plan == null ? planId : plan.getString("billno")),
                ok ? "C" : "E", ok ? "" : error).getString("number");
    }

    /** The status of the run logged under the number, or "" when there is none. */
    public static String status(String logEntity, String number) {
        for (DynamicObject log : Store.rows(logEntity)) {
            if (Values.eq(log.get("number"), number)) {
                return log.getString("status");
            }
        }
        return "";
    }

    /** True when the record exists, is audited (status or billstatus C) and not disabled. */
    public static boolean usable(DynamicObject o) {
        String status = o.containsProperty("billstatus") ? o.getString("billstatus") : o.getString("status");
        return "C".equals(status) && !"0".equals(o.getString("enable"));
    }
}
