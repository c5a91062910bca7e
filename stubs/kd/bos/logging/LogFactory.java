/*
 * Stand-in for the platform's log factory: one java.util.logging logger a class.
 */
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> cls) {
        return new Log(cls.getName());
    }
}
