/*
 * Scheduled task whose execute method has an empty body, so running it changes nothing.
 */
package kd.mmc.mrp.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;

public class AllocPlanAutoTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> paramMap) throws KDException {
			
    }

}
