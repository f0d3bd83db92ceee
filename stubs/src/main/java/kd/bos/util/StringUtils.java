/*
 * Stand-in of the kd.bos platform for running here.
 */
package kd.bos.util;

public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
