// Stand-in for the host platform's scheduler service (kd.bos): job control.
package kd.bos.schedule.api;

public interface ScheduleManager {

    /** Stops further triggers of the job. */
    void disableSchedule(String jobId);
}
