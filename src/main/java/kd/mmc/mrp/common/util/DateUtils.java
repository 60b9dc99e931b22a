package kd.mmc.mrp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date texts of the forecast date columns ("yyyy/MM/dd", ranges joined with "-").
 */
public class DateUtils {

    private static final String DATE = "yyyy/MM/dd";
    private static final String DATE_TIME = "yyyy/MM/dd HH:mm:ss";

    private DateUtils() {
    }

    /**
     * @throws IllegalArgumentException when the text is not a date "yyyy/MM/dd" (time part optional)
     */
    public static Date parseDate(String text) {
        String s = text == null ? "" : text.trim();
        // Text longer than 10 characters takes the time pattern. Null text becomes "" and fails as
        // not a date.
        SimpleDateFormat format = new SimpleDateFormat(s.length() > 10 ? DATE_TIME : DATE);
        // Non-lenient parsing rejects month 13 or day 30 of February instead of rolling them over.
        format.setLenient(false);
        try {
            return format.parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + text, e);
        }
    }

    public static String formatDate(Date date) {
        // A new SimpleDateFormat per call, since instances are not thread-safe. A null date
        // throws.
        return new SimpleDateFormat(DATE).format(date);
    }

    public static String formatDateTime(Date date) {
        return new SimpleDateFormat(DATE_TIME).format(date);
    }
}
