/*
 * Stand-in for the platform's parameter reader: no parameter store here, so the public parameters
 * are one map of this JVM, empty unless something puts into it.
 */
package kd.bos.param;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ParameterReader {

    private static final Map<String, Object> PUBLIC_PARAMETERS = new ConcurrentHashMap<>();

    public static Map<String, Object> loadPublicParameterFromCache() {
        return PUBLIC_PARAMETERS;
    }
}
