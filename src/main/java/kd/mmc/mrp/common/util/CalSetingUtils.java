package kd.mmc.mrp.common.util;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.IFormView;
import kd.bos.list.BillList;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Publishing of plan dispatch schemes (mrp_plandispatch) to the platform scheduler: one job per scheme (its
 * "jobid") that runs BaseCalcRunningTask with the scheme's number, planned by the release settings.
 */
public class CalSetingUtils {
    private static final String ENTITY = "mrp_plandispatch";
    private static final String TASK_CLASS = "kd.mmc.mrp.task.BaseCalcRunningTask";
    private static final String JOBID = "jobid";

    private CalSetingUtils() {
    }

    /** Below, equal to or above 0 as the first date is before, at or after the second. */
    public static int compare(Date d1, Date d2) {
        // Neither date may be null.
        return d1.compareTo(d2);
    }

    /** Repeat type "0" repeats on week days, "1" on month days, "2" by the cron plan. */
    public static boolean isWeek(Map<String, Object> setting) {
        // A missing repeattype becomes "null", so it does not count as week.
        return "0".equals(String.valueOf(setting.get("repeattype")));
    }

    /** The chosen day numbers (daysofweek / daysofmon) joined with ",". */
    @SuppressWarnings("unchecked")
    public static String createExp(String key, Map<String, Object> setting) {
        // The list must hold strings. For example, ["1","3","5"] gives "1,3,5". A missing list
        // gives "".
        List<String> days = (List<String>) setting.get(key);
        return days == null ? "" : String.join(",", days);
    }

    /** The schemes selected on the list, loaded whole. */
    public static DynamicObject[] selectedData(IFormView listView) {
        BillList list = listView.getControl("billlistap");
        List<DynamicObject> rows = new ArrayList<>();
        for (ListSelectedRow row : list.getSelectedRows()) {
            // Each selected row is loaded in a query of its own.
            rows.add(BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(), ENTITY));
        }
        return rows.toArray(new DynamicObject[0]);
    }

    /** Runs the scheme once now through its job (made when it has none). */
    public static void runImediatly(Object pk, IFormView view) {
        // An unsaved scheme only gets a tip and is never run.
        if (pk == null || !QueryServiceHelper.exists(ENTITY, pk)) {
            view.showTipNotification(ResManager.loadKDString("请先保存计划调度方案。", "CalSetingUtils_0", "mmc-mrp-common"));
            return;
        }
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(pk, ENTITY);
        String jobId = obj.getString(JOBID);
        // A stored job id whose job no longer exists is replaced. The new id is saved on the
        // scheme before dispatch.
        if (StringUtils.isBlank(jobId) || !QueryServiceHelper.exists("sch_job", jobId)) {
            jobId = scheduler().saveJob(null, obj.getString("number"), TASK_CLASS, params(obj));
            obj.set(JOBID, jobId);
            SaveServiceHelper.update(obj);
        }
        scheduler().dispatch(jobId);
        view.showSuccessNotification(ResManager.loadKDString("计划调度已执行，请查看运行状态。", "CalSetingUtils_1", "mmc-mrp-common"));
    }

    /**
     * Publishes the scheme: its job, planned by the settings. Without repeat it runs once, at the reserved time
     * (runningtype "1", predtime = seconds of the day) or at once (an earlier plan of the job is disabled); with
     * repeat at that time of day (the release time when not reserved) on the week days (1 = Monday .. 7 = Sunday)
     * or month days, or by the cron plan; until losedate.
     */
    public static void runSgl(DynamicObject planDispatch) {
        ScheduleManager scheduler = scheduler();
        // Whatever id saveJob returns is what gets stored, whether or not the scheme already had a
        // job.
        String jobId = scheduler.saveJob(planDispatch.getString(JOBID), planDispatch.getString("number"), TASK_CLASS,
                params(planDispatch));
        planDispatch.set(JOBID, jobId);
        planDispatch.set("isrelease", Boolean.TRUE);
        // The scheme is saved as released before its plan is set.
        SaveServiceHelper.update(planDispatch);
        String cron = cron(planDispatch);
        if (cron == null) {
            // For a run at once, any earlier plan of the job is disabled so it does not fire
            // again, and the job is dispatched now.
            scheduler.disableSchedule(jobId);
            scheduler.dispatch(jobId);
        } else {
            // The plan starts now and ends at losedate.
            scheduler.savePlan(jobId, cron, new Date(), planDispatch.getDate("losedate"));
        }
    }

    private static String cron(DynamicObject o) {
        boolean reserved = "1".equals(o.getString("runningtype"));
        boolean repeat = o.getBoolean("repeat");
        String repeattype = o.getString("repeattype");
        // The cron plan is used as stored, ignoring runningtype and predtime.
        if (repeat && "2".equals(repeattype)) {
            return o.getString("plan");
        }
        if (!reserved && !repeat) {
            return null;
        }
        LocalDateTime now = LocalDateTime.now();
        int seconds = reserved ? o.getInt("predtime") : now.toLocalTime().toSecondOfDay();
        // Cron fields are seconds, minutes, hours. For example, 30600 seconds gives "0 30 8 ". The
        // %24 keeps the hour below 24.
        String time = (seconds % 60) + " " + (seconds / 60 % 60) + " " + (seconds / 3600 % 24) + " ";
        if (!repeat) {
            // A one-shot time not after now moves to tomorrow, so the plan never lies in the past.
            LocalDateTime at = now.toLocalDate().atStartOfDay().plusSeconds(seconds);
            if (!at.isAfter(now)) {
                at = at.plusDays(1);
            }
            // This gives a single-fire cron with an explicit day, month and year.
            return time + at.getDayOfMonth() + " " + at.getMonthValue() + " ? " + at.getYear();
        }
        if ("0".equals(repeattype)) {
            List<String> days = new ArrayList<>();
            for (String d : o.getString("daysofweek").split(",")) {
                // This maps 1 = Monday .. 7 = Sunday onto cron's 1 = Sunday .. 7 = Saturday, so 1
                // becomes 2 and 7 becomes 1. Every entry must be an integer; a blank entry throws
                // NumberFormatException.
                days.add(String.valueOf(Integer.parseInt(d.trim()) % 7 + 1));
            }
            return time + "? * " + String.join(",", days);
        }
        // The month days go in as stored. For example, "1,15" gives "0 30 8 1,15 * ?".
        return time + o.getString("daysofmon") + " * ?";
    }

    /** Takes the scheme off the scheduler: its job and plan are removed. */
    public static void unrelease(DynamicObject planDispatch) {
        String jobId = planDispatch.getString(JOBID);
        if (StringUtils.isNotBlank(jobId) && QueryServiceHelper.exists("sch_job", jobId)) {
            scheduler().deleteJob(jobId);
        }
        // jobid is cleared in memory only. The caller saves the scheme.
        planDispatch.set(JOBID, "");
    }

    /** Clears the stage statuses and logs of the last run (and the run status with clearRunStatus); not saved. */
    public static void clearLogAndStatus(DynamicObject planDispatch, boolean clearRunStatus) {
        for (String field : new String[]{"dataversionlog", "dataversionstatus", "forecastplanstatus", "forecastplanlog",
                "forecastplanlogno", "forecastlognumber", "dsplog", "dpsrunstatus", "forecastrunstatus", "reqplanlog",
                "reqplanrunstatus", "mrplog", "mrprunstatus", "mrpexp", "ecorunstatus", "ecorunlogid"}) {
            planDispatch.set(field, "");
        }
        // forecastlogid is numeric, so it is reset to 0 rather than "".
        planDispatch.set("forecastlogid", 0L);
        if (clearRunStatus) {
            planDispatch.set("runstatus", "");
        }
    }

    private static Map<String, Object> params(DynamicObject planDispatch) {
        Map<String, Object> params = new HashMap<>();
        // The task gets only the scheme number, so it must find the scheme by number.
        params.put("number", planDispatch.getString("number"));
        return params;
    }

    private static ScheduleManager scheduler() {
        return ServiceFactory.getService(ScheduleManager.class);
    }
}
