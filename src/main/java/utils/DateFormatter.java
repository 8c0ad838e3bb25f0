package utils;

import android.content.res.Resources;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formats history times in the locale of the given resources: the day for a section header and
 * the time of day for a row.
 */
public final class DateFormatter {

    private DateFormatter() {}

    public static String formatDate(Resources resources, long time) {
        return DateFormat.getDateInstance(DateFormat.LONG, locale(resources)).format(new Date(time));
    }

    public static String formatTime(Resources resources, long time) {
        return DateFormat.getTimeInstance(DateFormat.SHORT, locale(resources)).format(new Date(time));
    }

    private static Locale locale(Resources resources) {
        return resources.getConfiguration().getLocales().get(0);
    }
}
