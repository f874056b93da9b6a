package ir.obrelin.doqa.Utility;

import java.util.Locale;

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
     * The Jalali date ("yyyy/MM/dd") of the date part of a "yyyy-MM-dd HH:mm:ss[.ffffff]" value;
     * callers append the time themselves. Null gives "".
     */
    public static String formatDate(String dateTime) {
        if (dateTime == null) {
            return "";
        }
        // Only the date part is used. "2016-03-21 10:15:00" gives 2016, 3, 21, which becomes
        // "1395/01/02". A part that is not a number throws NumberFormatException.
        String[] date = dateTime.split(" ")[0].split("-");
        int[] j = jalali(Integer.parseInt(date[0]), Integer.parseInt(date[1]), Integer.parseInt(date[2]));
        // Locale.ROOT keeps ASCII digits whatever the device locale is.
        return String.format(Locale.ROOT, "%d/%02d/%02d", j[0], j[1], j[2]);
    }

    /** Gregorian to Jalali (year, month, day). */
    private static int[] jalali(int gy, int gm, int gd) {
        int[] monthStart = {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334};
        int gy2 = gm > 2 ? gy + 1 : gy;
        int days = 355666 + 365 * gy + (gy2 + 3) / 4 - (gy2 + 99) / 100 + (gy2 + 399) / 400 + gd + monthStart[gm - 1];
        int jy = -1595 + 33 * (days / 12053);
        days %= 12053;
        jy += 4 * (days / 1461);
        days %= 1461;
        if (days > 365) {
            jy += (days - 1) / 365;
            days = (days - 1) % 365;
        }
        // The first six Jalali months have 31 days (186 days in all); the rest have 30.
        int jm = days < 186 ? 1 + days / 31 : 7 + (days - 186) / 30;
        int jd = days < 186 ? 1 + days % 31 : 1 + (days - 186) % 30;
        return new int[] {jy, jm, jd};
    }
}
