/*
 * Application class that keeps a static reference to itself and to the application context, and
 * installs MultiDex as the base context attaches. Static helpers built on it give the package
 * name, which is used as the app's folder name under a storage location and as the map filter.
 * Other helpers probe whether a folder is writable, list external files folders through
 * reflection, and detect an emulator from build properties.
 */
package org.prirerel.mapyourtown;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

import com.google.gson.Gson;

import androidx.multidex.MultiDex;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class TownMapApplication extends Application {

    private static TownMapApplication instance;

    /**
     * Null until onCreate runs; getAppPackage and getMapFilter depend on it.
     */
    private static Context appContext;

    private final Gson gson;

    /**
     * Probes writability by creating a temp file in dir and deleting it; any exception, such as
     * dir not existing, gives false.
     */
    public static boolean isDirWritable(File dir) {

        File test = null;

        try {

            test = File.createTempFile("temp", null, dir);

        } catch (Exception ignored) {
        }

        if (test != null && test.exists()) {

            test.delete();

            return true;

        } else {

            return false;

        }

    }

    public static TownMapApplication getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static String getAppPackage() {
        return appContext.getPackageName();
    }

    /**
     * The map and database pair is named by the text after the last dot of this filter.
     */
    public static String getMapFilter() {
        return getAppPackage();
    }

    /**
     * Emulators draw the map view in software.
     */
    public static boolean isSoftwareRenderingRequired() {
        return isEmulator();
    }

    public static File[] getExternalDirs(Context context) {

        try {

            // Looked up by reflection; any failure to find or call the method returns null instead
            // of an array.
            Method method = Context.class.getMethod("getExternalFilesDirs", String.class);

            return (File[]) method.invoke(context, new String());


        } catch (NoSuchMethodException | IllegalArgumentException | IllegalAccessException | InvocationTargetException e) {

            return null;

        }

    }

    public static boolean isEmulator() {

        boolean isEmulator = false;
        // The checks run in three groups; the first group that matches returns true without
        // evaluating later ones.
        isEmulator |= (Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")
                || Build.MANUFACTURER.contains("Genymotion"));

        if (isEmulator) {

            return isEmulator;

        }

        isEmulator |= (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"));

        if (isEmulator) {

            return isEmulator;

        }

        isEmulator |= "google_sdk".equals(Build.PRODUCT);

        return isEmulator;

    }

    public TownMapApplication() {

        // Initialise instance.
        instance = this;

        // Instantiate Gson
        gson = new Gson();

    }

    @Override
    protected void attachBaseContext(final Context base) {

        super.attachBaseContext(base);

        // Runs here, before onCreate, so classes in secondary dex files can load before any other
        // app code needs them.
        MultiDex.install(this);

    }

    @Override
    public void onConfigurationChanged(final Configuration cfg) {

        super.onConfigurationChanged(cfg);

    }

    @Override
    public void onCreate() {

        super.onCreate();

        // Set only once, from the first onCreate.
        if (appContext == null) {

            appContext = this.getApplicationContext();

        }

    }

    @Override
    public void onLowMemory() {

        super.onLowMemory();

    }

    @Override
    public void onTerminate() {

        super.onTerminate();

    }

}
