package utils;

import java.util.Calendar;

/**
 * Time helpers for the search history.
 */
public final class TimeUtils {

    private TimeUtils() {}

    /** The start (local midnight) of the day that holds the given time in milliseconds. */
    public static long truncateToDay(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }
}
