// Stand-in for the host platform's scheduled task base (kd.bos): the scheduler (console `task`) calls execute.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {
    private volatile boolean stopped;

    public abstract void execute(RequestContext requestContext, Map<String, Object> map) throws KDException;

    public void stop() {
        stopped = true;
    }

    public boolean isStop() {
        return stopped;
    }
}
