/*
 * Stand-in for the platform's app group info: a gray upgrade is in progress when the JVM system
 * property "standin.grayupgrade" is "true".
 */
package kd.bos.instance;

public class AppGroup {

    public static boolean isGrayUpgrade() {
        return Boolean.getBoolean("standin.grayupgrade");
    }
}
