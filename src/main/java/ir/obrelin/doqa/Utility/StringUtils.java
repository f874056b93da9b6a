package ir.obrelin.doqa.Utility;

/**
 * String helpers for server values that may be missing.
 */
public class StringUtils {

    /**
     * True for null or "".
     */
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * Same as isEmpty.
     */
    public static boolean isNullOrEmpty(String s) {
        return isEmpty(s);
    }

    /**
     * The date part ("yyyy-MM-dd") of a "yyyy-MM-dd HH:mm:ss[.ffffff]" value; callers append the
     * time themselves. Input without a space is returned as is, null as "".
     */
    public static String formatDate(String dateTime) {
        if (dateTime == null) {
            return "";
        }
        int space = dateTime.indexOf(' ');
        return space < 0 ? dateTime : dateTime.substring(0, space);
    }
}
