// Stand-in for the host platform's scheduled task base (kd.bos): the scheduler (console `task`) calls execute.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public abstract class AbstractTask {

    public abstract void execute(RequestContext requestContext, Map<String, Object> map) throws KDException;

    /** Ends the running task: throws the "stopped by user" error, which unwinds execute. */
    public void stop() {
        throw new KDException(new ErrorCode("TASK_STOPED_BY_USER", "任务已被用户终止"));
    }
}
