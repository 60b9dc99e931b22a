// Stand-in for the host platform's scheduler service (kd.bos): jobs, their plans and their run-now tasks.
package kd.bos.schedule.api;

import java.util.Date;
import java.util.Map;

public interface ScheduleManager {

    /** Stops further triggers of the job. */
    void disableSchedule(String jobId);

    /** Creates (blank jobId) or updates the job that runs the task class with the params; returns its id. */
    String saveJob(String jobId, String number, String taskClassName, Map<String, Object> params);

    /** Sets the job's plan: a Quartz cron expression, fired from start until end (null: no end). */
    void savePlan(String jobId, String cron, Date start, Date end);

    /** Runs the job's task once now (a sch_task row); returns the task id. */
    String dispatch(String jobId);

    /** Removes the job, its plan and its tasks. */
    void deleteJob(String jobId);
}
