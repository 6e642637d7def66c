/*
 * Blank checks on strings, handed on to commons-lang.
 */
package kd.bos.dataentity.utils;

public class StringUtils {

    public static boolean isBlank(String s) {
        return org.apache.commons.lang.StringUtils.isBlank(s);
    }

    public static boolean isNotBlank(String s) {
        return org.apache.commons.lang.StringUtils.isNotBlank(s);
    }
}
