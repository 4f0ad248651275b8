/*
 * Stand-in for the host platform's string utilities.
 */
package kd.bos.dataentity.utils;

public class StringUtils {

    public static boolean isBlank(CharSequence text) {
        return text == null || text.toString().trim().isEmpty();
    }
}
