// Stand-in for the platform's scheduled task base: the scheduler calls execute with its context
// and the task's parameters.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {
    public abstract void execute(RequestContext requestContext, Map<String, Object> map) throws KDException;

    private final Map<String, Object> feedback = new java.util.LinkedHashMap<>();

    /** Reports the task's progress (percent), with a text and custom data, to the scheduler. */
    public void feedbackProgress(int progress, String desc, Map<String, Object> customData) {
        feedback.put("progress", progress);
        feedback.put("desc", desc);
        if (customData != null) {
            feedback.put("customData", customData);
        }
    }

    public void feedbackCustomdata(Map<String, Object> customData) {
        feedback.put("customData", customData);
    }

    /** What the task reported so far (empty when it reported nothing). */
    public Map<String, Object> feedback() {
        return feedback;
    }
}
