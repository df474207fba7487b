// Stand-in for the platform's trace ids: the id of the current request.
package kd.bos.trace.util;

import kd.bos.context.RequestContext;

public class TraceIdUtil {
    private TraceIdUtil() {
    }

    public static String getCurrentTraceIdString() {
        return RequestContext.get().getTraceId();
    }
}
