/*
 * Stand-in for the platform's tenant parameters: JVM system property "<tenantId>_<key>", else
 * "<key>", else the default.
 */
package kd.bos.session;

public class SystemPropertyUtils {

    public static String getProptyByTenant(String key, String tenantId) {
        String value = System.getProperty(tenantId + "_" + key);
        return value != null ? value : System.getProperty(key);
    }

    public static Boolean getBooleanExt(String tenantId, String key, boolean defaultValue) {
        String value = getProptyByTenant(key, tenantId);
        return value == null ? defaultValue : Boolean.valueOf(value.trim());
    }
}
