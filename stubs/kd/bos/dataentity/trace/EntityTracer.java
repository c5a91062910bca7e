/*
 * Stand-in for the platform's entity tracer: there is no tracing server here, so spans and errors
 * go to the debug log.
 */
package kd.bos.dataentity.trace;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class EntityTracer {

    private static final Log log = LogFactory.getLog(EntityTracer.class);

    public static EntityTraceSpan create(String type, String name) {
        return new EntityTraceSpan(type, name);
    }

    public static void error(Throwable e) {
        log.debug("trace error: {}", e);
    }
}
