/*
 * Pairs a day with its work-day flag. Ordering compares the stored instants, so a sorted list runs
 * in time order.
 */
package kd.mmc.mrp.model.date;

import java.util.Calendar;
import java.util.Date;

/** One day of a plan calendar. */
public class DateNode implements Comparable<DateNode> {
    private final Calendar date;
    private final boolean workDay;

    public DateNode(Date day, boolean workDay) {
        this.date = Calendar.getInstance();
        this.date.setTime(day);
        this.workDay = workDay;
    }

    /** The day (a copy). */
    public Calendar getDate() {
        // A clone, so a caller that changes the result cannot shift the node's day.
        return (Calendar) date.clone();
    }

    public boolean isWorkDay() {
        return workDay;
    }

    @Override
    public int compareTo(DateNode o) {
        return date.compareTo(o.date);
    }
}
