/*
 * Stand-in for the platform's string helper: commons-lang's StringUtils, nothing added.
 */
package kd.bos.dataentity.utils;

public class StringUtils extends org.apache.commons.lang.StringUtils {
}
