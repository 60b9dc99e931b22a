package kd.mmc.mrp.common.util;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

/**
 * Conversions between Date and LocalDate in the system time zone.
 */
public class LocalDateUtil {

    private LocalDateUtil() {
    }

    public static LocalDate date2LocalDate(Date date) {
        // Null stays null. The day is taken in the JVM's default zone, so one Date can give
        // different days on servers in different zones.
        return date == null ? null : date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    /** The start of the given day. */
    public static Date localDate2Date(LocalDate localDate) {
        // Midnight of the day in the JVM's default zone.
        return localDate == null ? null : Date.from(localDate.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
