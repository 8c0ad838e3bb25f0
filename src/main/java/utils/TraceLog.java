package utils;

import android.util.Log;

/**
 * Debug trace of the app's lifecycle steps, written to the Android log.
 */
public final class TraceLog {

    private TraceLog() {}

    public static void log(String tag) {
        Log.d(tag, tag);
    }

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }

    public static void trace(String tag) {
        Log.v(tag, tag);
    }
}
