/*
 * Stand-in for the platform's trace span: there is no tracing server here, so every span counts as
 * realtime and its tags, errors and end (with the elapsed time) go to the debug log.
 */
package kd.bos.dataentity.trace;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class EntityTraceSpan implements AutoCloseable {

    private static final Log log = LogFactory.getLog(EntityTraceSpan.class);

    private final String type;
    private final String name;
    private final long start = System.currentTimeMillis();

    EntityTraceSpan(String type, String name) {
        this.type = type;
        this.name = name;
    }

    public boolean isRealtime() {
        return true;
    }

    public void addTag(String key, Object value) {
        log.debug("trace {}.{} tag {}={}", type, name, key, value);
    }

    public void addLocaleTag(String key, Object value) {
        log.debug("trace {}.{} locale tag {}={}", type, name, key, value);
    }

    public void throwException(Throwable e) {
        log.debug("trace {}.{} exception: {}", type, name, e);
    }

    @Override
    public void close() {
        log.debug("trace {}.{} closed after {} ms", type, name, System.currentTimeMillis() - start);
    }
}
