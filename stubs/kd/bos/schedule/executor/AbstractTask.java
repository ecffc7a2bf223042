// Stand-in for the host platform's scheduled task: the scheduler calls execute and reads the
// progress that the task reports into its map.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {

    public abstract void execute(RequestContext requestContext, Map<String, Object> map) throws KDException;

    public void feedbackProgress(int progress, String desc, Map<String, Object> param) {
        param.put("progress", progress);
        param.put("desc", desc);
    }
}
