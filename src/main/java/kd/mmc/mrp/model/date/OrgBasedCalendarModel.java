package kd.mmc.mrp.model.date;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The work calendar of an org: its default plan calendar (mpdm_calendar_setting of the org with isdefault), one entry
 * row per day (entryentity: date, isworkday). An org without one has an empty model, where every day is a work day.
 */
public class OrgBasedCalendarModel {
    private final List<DateNode> days = new ArrayList<>();

    public OrgBasedCalendarModel(String orgId) {
        // Only the org's default calendar is read. orgId must be the text of a long.
        DynamicObject calendar = QueryServiceHelper.queryOne("mpdm_calendar_setting", "id",
                new QFilter[]{new QFilter("createorg", "=", Long.valueOf(orgId)), new QFilter("isdefault", "=", true)});
        if (calendar != null) {
            for (DynamicObject row : QueryServiceHelper.query("mpdm_calendar_setting",
                    "entryentity.date date,entryentity.isworkday isworkday",
                    new QFilter[]{new QFilter("id", "=", calendar.getLong("id"))})) {
                if (row.getDate("date") != null) {
                    // Days are truncated to 00:00 so that find, which matches exact milliseconds,
                    // hits them after dayOf.
                    days.add(new DateNode(dayOf(row.getDate("date")), row.getBoolean("isworkday")));
                }
            }
            // Sorted because find searches by halves and getMinDate and getMaxDate read the ends.
            Collections.sort(days);
        }
    }

    public boolean isEmpty() {
        return days.isEmpty();
    }

    /** The last day of the calendar; null when it is empty. */
    public DateNode getMaxDate() {
        return days.isEmpty() ? null : days.get(days.size() - 1);
    }

    /** The first day of the calendar; null when it is empty. */
    public DateNode getMinDate() {
        return days.isEmpty() ? null : days.get(0);
    }

    /** A work day of the calendar; every day when the calendar is empty, none outside its range. */
    public boolean isWorkDay(Date date) {
        if (days.isEmpty()) {
            return true;
        }
        DateNode node = find(dayOf(date));
        return node != null && node.isWorkDay();
    }

    /**
     * The day that lies the given number of work days before the date (the date itself when it is 0, or the last
     * work day on or before it). Days before the calendar's range count as work days.
     */
    public Date minusWorkDays(Date date, int workDays) {
        Calendar c = Calendar.getInstance();
        c.setTime(dayOf(date));
        // Steps back to the last work day first: with 0 work days, a Saturday gives the Friday
        // before it. Days after the calendar's last day are not work days, so a date past the
        // range walks back into it.
        while (!isWorkDayOrOutside(c.getTime())) {
            c.add(Calendar.DATE, -1);
        }
        // With weekends off, Monday minus 2 work days skips Sunday and Saturday, counts Friday,
        // then Thursday, and gives Thursday.
        for (int left = workDays; left > 0; ) {
            c.add(Calendar.DATE, -1);
            if (isWorkDayOrOutside(c.getTime())) {
                left--;
            }
        }
        return c.getTime();
    }

    private boolean isWorkDayOrOutside(Date day) {
        // Days before the first calendar day count as work days, so the walk back always ends.
        return days.isEmpty() || day.before(days.get(0).getDate().getTime()) || isWorkDay(day);
    }

    private DateNode find(Date day) {
        int lo = 0;
        int hi = days.size() - 1;
        long t = day.getTime();
        while (lo <= hi) {
            // The unsigned shift keeps the midpoint from overflowing.
            int mid = (lo + hi) >>> 1;
            long m = days.get(mid).getDate().getTimeInMillis();
            if (m == t) {
                return days.get(mid);
            }
            if (m < t) {
                lo = mid + 1;
            } else {
                hi = mid - 1;
            }
        }
        return null;
    }

    /** The date at 00:00. */
    public static Date dayOf(Date date) {
        // Midnight in the JVM's default time zone.
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }
}
