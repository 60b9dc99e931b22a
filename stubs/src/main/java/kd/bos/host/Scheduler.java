// Part of the host platform stand-in: the scheduler behind ScheduleManager; jobs are sch_job records, runs sch_task rows.
package kd.bos.host;

import java.text.ParseException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.quartz.CronExpression;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * A job holds its task class, params and plan (Quartz cron, start, end, enable). Plans are stored and their next
 * fire time printed; time does not pass in a console run, so a task runs when the job is dispatched (run now):
 * in the caller's thread, before dispatch returns. Its sch_task row is BEGIN while it runs, then COMPLETED or
 * FAILED (unless the task itself closed it).
 */
public final class Scheduler implements ScheduleManager {
    public static final Scheduler INSTANCE = new Scheduler();
    private static final String JOB = "sch_job";
    private static final String TASK = "sch_task";

    private Scheduler() {
    }

    private static DynamicObject job(String jobId) {
        DynamicObject job = Store.copyOut(JOB, jobId);
        if (job == null) {
            throw new KDBizException("调度作业不存在：" + jobId);
        }
        return job;
    }

    @Override
    public void disableSchedule(String jobId) {
        DynamicObject job = Store.copyOut(JOB, jobId);
        if (job != null) {
            job.set("enable", false);
            Store.save(job);
        }
        Host.out("schedule of job " + jobId + " disabled");
    }

    @Override
    public String saveJob(String jobId, String number, String taskClassName, Map<String, Object> params) {
        DynamicObject job = jobId == null || jobId.isEmpty() ? null : Store.copyOut(JOB, jobId);
        if (job == null) {
            job = BusinessDataServiceHelper.newDynamicObject(JOB);
            job.set("enable", true);
        }
        job.set("number", number);
        job.set("taskclassname", taskClassName);
        job.set("params", new LinkedHashMap<>(params));
        String id = String.valueOf(Store.save(job));
        Host.out("[schedule] job " + id + " " + number + ": " + taskClassName + " " + params);
        return id;
    }

    @Override
    public void savePlan(String jobId, String cron, Date start, Date end) {
        DynamicObject job = job(jobId);
        CronExpression expression;
        try {
            expression = new CronExpression(cron);
        } catch (ParseException e) {
            throw new KDBizException("cron表达式错误：" + cron + "（" + e.getMessage() + "）");
        }
        job.set("cron", cron);
        job.set("startdate", start);
        job.set("enddate", end);
        job.set("enable", true);
        Store.save(job);
        // The next fire time counts from now, or from start when start lies ahead; if that time
        // falls after end, the plan prints no further run.
        Date from = start != null && start.after(new Date()) ? start : new Date();
        Date next = expression.getNextValidTimeAfter(from);
        boolean fires = next != null && (end == null || !next.after(end));
        Host.out("[schedule] job " + jobId + " plan \"" + cron + "\""
                + (end == null ? "" : " until " + Values.formatDate(end))
                + (fires ? ", next run " + Values.formatDate(next) : ", no further run"));
    }

    @Override
    public String dispatch(String jobId) {
        DynamicObject job = job(jobId);
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject(TASK);
        task.set("job", DynamicObject.reference(JOB, job.getPkValue()));
        task.set("status", "BEGIN");
        task.set("starttime", new Date());
        String taskId = String.valueOf(Store.save(task));
        String name = job.getString("taskclassname");
        Host.out("[schedule] task " + taskId + " of job " + jobId + " BEGIN: " + name);
        String status = "COMPLETED";
        String message = "";
        try {
            @SuppressWarnings("unchecked")
            Map<String, Object> params = (Map<String, Object>) job.get("params");
            AbstractTask runner = (AbstractTask) Class.forName(name).getDeclaredConstructor().newInstance();
            runner.execute(RequestContext.get(), new LinkedHashMap<>(params));
        } catch (ReflectiveOperationException | RuntimeException e) {
            status = "FAILED";
            message = ": " + (e.getMessage() == null ? e.getClass().getName() : e.getMessage());
        }
        // The row is read again after the run so that a status the task wrote to its own row is
        // kept; only a row still at BEGIN gets the outcome.
        task = Store.copyOut(TASK, taskId);
        if ("BEGIN".equals(task.getString("status"))) {
            task.set("status", status);
            Store.save(task);
        }
        Host.out("[schedule] task " + taskId + " of job " + jobId + " " + status + message);
        return taskId;
    }

    @Override
    public void deleteJob(String jobId) {
        List<Object> tasks = new java.util.ArrayList<>();
        for (DynamicObject task : Store.rows(TASK)) {
            if (Values.eq(task.get("job"), jobId)) {
                tasks.add(task.getPkValue());
            }
        }
        Store.delete(TASK, tasks);
        Store.delete(JOB, List.of(jobId));
        Host.out("[schedule] job " + jobId + " deleted");
    }
}
