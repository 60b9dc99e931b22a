// Stand-in for the host platform's service factory (kd.bos): gives the host's services by type.
package kd.bos.service;

import kd.bos.host.Scheduler;
import kd.bos.schedule.api.ScheduleManager;

public final class ServiceFactory {

    /** The host's service of the type: the scheduler ({@link Scheduler}). */
    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        if (type == ScheduleManager.class) {
            return (T) Scheduler.INSTANCE;
        }
        throw new IllegalArgumentException("no host service " + type.getName());
    }
}
