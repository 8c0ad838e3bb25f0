package utils;

import android.content.res.Configuration;

import org.prirerel.mapyourtown.TownMapApplication;

/**
 * Facts about the device the app runs on.
 */
public final class DeviceUtils {

    private DeviceUtils() {}

    /** A large or extra-large screen. */
    public static boolean isTablet() {
        int size = TownMapApplication.getAppContext().getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
