/*
 * Stand-in for the platform's instance info: the cluster name is the JVM system property
 * "standin.cluster", "cluster" when unset.
 */
package kd.bos.instance;

public class Instance {

    public static String getClusterName() {
        return System.getProperty("standin.cluster", "cluster");
    }
}
