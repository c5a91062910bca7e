/*
 * Stand-in for the platform's developer-portal settings: the new Git mode is on when the JVM
 * system property "devportal.newgit.enable" is "true".
 */
package kd.bos.servicehelper.util;

public class DevportalCommonUtil {

    public static boolean isEnableNewGit() {
        return Boolean.getBoolean("devportal.newgit.enable");
    }
}
