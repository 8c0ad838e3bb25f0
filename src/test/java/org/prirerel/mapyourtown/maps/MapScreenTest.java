/*
 * Drives MainActivity's map tab under Robolectric as a user would: start-up, the map and its
 * controls, my place and location, the about dialog, the rate prompt and the purchase entry. Its
 * static helpers are shared with FavouritesAndMeasureTest. launch installs the sample town if its
 * map file is missing, starts the activity named by the manifest's launch intent and keeps the
 * controller in a static field, which lets tests pause and resume the activity. touch copies
 * mapsforge's gesture handling by offering a point to the layers from the top down. locate sets up
 * the location shadows before launch so the app sees a fix at start.
 */
package org.prirerel.mapyourtown.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.MapPosition;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.Layers;
import org.mapsforge.map.util.MapViewProjection;
import org.prirerel.mapyourtown.MainActivity;
import org.prirerel.mapyourtown.TownMapApplication;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.geo.HistoryManager;
import location.LocationTracker;
import resources.ResourceLookup;
import sample.SampleTown;

/** Start, the map tab, my place, about and purchase, driven as a user. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w360dp-h640dp-mdpi")
public class MapScreenTest {

    /**
     * Set by each launch and left pointing at the last activity built;
     * mapTabLoadsTownCentresZoomsAndOpensDrawer uses it to drive the lifecycle.
     */
    static ActivityController<? extends MainActivity> controller;

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static File mapDir() {
        // The folder comes from HistoryManager's stored path, so it follows wherever the app looks
        // for maps.
        return new File(HistoryManager.load(app()).path);
    }

    /** Lays the sample town into the map folder (once) and starts the launcher activity. */
    static MainActivity launch() throws Exception {
        // Skips the install when the map file already exists, so repeated launches in one test, as
        // in ratePromptOnlyAfterThreeLaunches, reuse the town.
        if (!new File(mapDir(), SampleTown.NAME + ".map").exists()) SampleTown.install(mapDir());
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        // The class comes from the manifest's launcher entry and must be a MainActivity subclass,
        // or asSubclass throws ClassCastException.
        controller = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(MainActivity.class), launch).setup();
        idle();
        return controller.get();
    }

    static ImprovedMapFragment map(MainActivity a) {
        return (ImprovedMapFragment) a.getSupportFragmentManager().findFragmentById(ResourceLookup.id("mapFragment"));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets worker threads (graph, route) post back to the main thread until cond holds. */
    static void waitFor(BooleanSupplier cond) throws InterruptedException {
        // Runs at most 300 rounds of 100 ms clock time plus 100 ms real sleep, about 30 seconds of
        // wall time, then fails the assertion if cond is still false.
        for (int i = 0; i < 300 && !cond.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        assertTrue(cond.getAsBoolean());
    }

    /** A tap or long press at a point, handed to the layers top down as mapsforge's gesture handler does. */
    static boolean touch(ImprovedMapFragment f, double lat, double lon, boolean longPress) {
        LatLong ll = new LatLong(lat, lon);
        MapViewProjection projection = f.mapView.getMapViewProjection();
        Point tapXY = projection.toPixels(ll);
        Layers layers = f.mapView.getLayerManager().getLayers();
        // Goes from the last layer, the one drawn on top, down to the first, and returns true at
        // the first layer that takes the event; false means no layer handled it.
        for (int i = layers.size() - 1; i >= 0; i--) {
            Layer layer = layers.get(i);
            // Each layer receives its own position in pixels along with the tap's pixels, as its
            // onTap and onLongPress take them.
            Point layerXY = projection.toPixels(layer.getPosition());
            if (longPress ? layer.onLongPress(ll, layerXY, tapXY) : layer.onTap(ll, layerXY, tapXY)) return true;
        }
        return false;
    }

    static ListView drawer(MainActivity a) {
        return a.findViewById(ResourceLookup.id("list_slidermenu"));
    }

    static void clickDrawer(MainActivity a, int position) {
        ListView list = drawer(a);
        // Builds the row view fresh and passes the position as the id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    static String text(String name) {
        // Looks up a string resource by name, so assertions compare against the app's own text.
        return app().getString(ResourceLookup.string(name));
    }

    static void click(MainActivity a, String id) {
        a.findViewById(ResourceLookup.id(id)).performClick();
        idle();
    }

    static Location fix(double lat, double lon) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(10);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    /** Grants location and gives the GPS provider a last fix. */
    static void locate(double lat, double lon) {
        // Tests call this before launch, so the permission and the fix are in place as the app
        // starts.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(lat, lon));
    }

    @Test
    public void startOpensMapTabUnpaidAndBackStepsOut() throws Exception {
        locate(50.0050, 10.0080);
        MainActivity a = launch();
        assertTrue(app() instanceof TownMapApplication);
        assertEquals(0, ((BaseActivity) a).tabHost.getCurrentTab());
        assertFalse(HistoryManager.load(app()).purchased);
        a.getSupportFragmentManager().beginTransaction().add(new Fragment(), null).addToBackStack(null).commit();
        idle();
        assertFalse(a.isFinishing()); // a fragment pushed on the back stack leaves the activity up

        click(a, "imageSearch");
        assertEquals(1, ((BaseActivity) a).tabHost.getCurrentTab());
        // Back on the search tab returns to the map tab, and a second back on the map tab finishes
        // the activity.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(0, ((BaseActivity) a).tabHost.getCurrentTab());
        assertFalse(a.isFinishing());
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(a.isFinishing());
    }

    @Test
    public void mapTabLoadsTownCentresZoomsAndOpensDrawer() throws Exception {
        // The text size preference is written before launch, and the map layer's text scale must
        // then be 1.5.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("settextmapsize_vector", "1.5").apply();
        MainActivity a = launch();
        ImprovedMapFragment f = map(a);
        assertEquals("mapyourtown", f.currentMap.additional);
        assertTrue(f.mapView.getLayerManager().getLayers().contains(f.mapLayer));
        MapPosition start = f.mapView.getModel().mapViewPosition.getMapPosition();
        // With no location fix, the map starts at this centre at zoom 17;
        // positionOutsideMapOffersToCentreOnMap returns to the same point.
        assertEquals(50.0062, start.latLong.latitude, 1e-6);
        assertEquals(10.0102, start.latLong.longitude, 1e-6);
        assertEquals(17, start.zoomLevel);
        assertEquals(1.5f, f.mapLayer.getTextScale(), 0);
        // With is_keepscreenon not set, the window keeps the screen on.
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        click(a, "zoomin");
        assertEquals(18, f.mapView.getModel().mapViewPosition.getZoomLevel());
        // Moves the map so the check after resume can tell a kept position from a reset one.
        f.mapView.getModel().mapViewPosition.setCenter(new LatLong(50.0030, 10.0050));

        click(a, "zoomSlider");
        for (int i = 0; i < 30; i++) { // the drawer slides in as frames are drawn
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // computeScroll advances the drawer's slide one step, standing in for a frame the
            // display would draw.
            f.getView().computeScroll();
        }
        assertTrue(((DrawerLayout) f.getView()).isDrawerOpen(drawer(a)));

        // leaving and coming back keeps the place the user left; the wake lock is let go while away
        controller.pause().stop();
        // getLatestWakeLock is the last wake lock created; it must be released on stop and held
        // again on resume.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        controller.start().resume();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(new LatLong(50.0030, 10.0050), f.mapView.getModel().mapViewPosition.getCenter());
    }

    @Test
    public void emptyMapFolderStartsWithoutSpinner() throws Exception {
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        // Unlike launch, nothing is installed here, so the activity starts on an empty map folder
        // and the progress bar must be gone.
        MainActivity a = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertEquals(View.GONE, a.findViewById(ResourceLookup.id("smartProgressBar")).getVisibility());
    }

    @Test
    public void preferencesHideZoomButtonsSetNameLanguageAndLetScreenSleep() throws Exception {
        // All three preferences are written before launch, because the activity reads them as it
        // starts.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("is_showzoombuttons", false)
                .putBoolean("is_keepscreenon", false).putString("language_map", "de").apply();
        MainActivity a = launch();
        assertEquals(View.INVISIBLE, a.findViewById(ResourceLookup.id("zoomin")).getVisibility());
        assertEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertEquals("de", ((BaseActivity) a).mapLanguage);
        assertEquals("mapyourtown", map(a).currentMap.additional);
    }

    @Test
    public void positionOutsideMapOffersToCentreOnMap() throws Exception {
        // A fix far from the sample town makes start-up show the outside-location dialog.
        locate(48.1, 11.5);
        MainActivity a = launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(text("outsideLocation1"), shadowOf(dialog).getTitle().toString());
        // Moves the map to the fix first, so the effect of item 1 (centring back on the town's
        // start point) can be seen.
        map(a).mapView.getModel().mapViewPosition.setCenter(new LatLong(48.1, 11.5));
        shadowOf(dialog).clickOnItem(1);
        idle();
        assertEquals(new LatLong(50.0062, 10.0102), map(a).mapView.getModel().mapViewPosition.getCenter());
    }

    @Test
    public void myPlaceCentresShowsGpsInfoAndSharesPosition() throws Exception {
        locate(50.0050, 10.0080);
        MainActivity a = launch();
        ImprovedMapFragment f = map(a);
        boolean tracking = false;
        // Once location is granted, some layer must be a LocationTracker.
        for (Layer l : f.mapView.getLayerManager().getLayers()) tracking |= l instanceof LocationTracker;
        assertTrue(tracking);

        click(a, "imageMyPlace");
        MapPosition here = f.mapView.getModel().mapViewPosition.getMapPosition();
        // My place centres on the last known fix at zoom 18.
        assertEquals(new LatLong(50.0050, 10.0080), here.latLong);
        assertEquals(18, here.zoomLevel);

        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // A new fix updates what the GPS dialog (drawer row 1) shows, with latitude given to six
        // decimals.
        shadowOf(lm).simulateLocation(fix(50.0051, 10.0081));
        idle();
        clickDrawer(a, 1);
        Dialog gps = ShadowDialog.getLatestDialog();
        assertTrue(gps.isShowing());
        assertEquals("50.005100", ((TextView) gps.findViewById(ResourceLookup.id("latitudeText"))).getText().toString());

        View info = a.findViewById(ResourceLookup.id("imageButtonInfo"));
        assertEquals(View.VISIBLE, info.getVisibility());
        info.performClick();
        // The share goes through a chooser whose EXTRA_INTENT text holds mlat and mlon parameters
        // taken from the newer fix.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        String shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared, shared.contains("mlat=50.0051&mlon=10.0081"));
    }

    @Test
    public void myPlaceWithoutPermissionAsksForItAndPointsToSettingsWhenRefused() throws Exception {
        // No locate call here, so location permission is not granted.
        MainActivity a = launch();
        click(a, "imageMyPlace");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertNotNull(shadowOf(a).getLastRequestedPermission());
        // The prompt's positive button requests the permissions with request code 1.
        assertEquals(1, shadowOf(a).getLastRequestedPermission().requestCode);
        // The result is fed back by hand with both permissions denied; the app then shows a dialog
        // whose message contains location_services_disabled_message.
        a.onRequestPermissionsResult(1, shadowOf(a).getLastRequestedPermission().requestedPermissions, new int[] {
                PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED });
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains(text("location_services_disabled_message")));
    }

    @Test
    public void aboutShowsVersionPrivacyPolicyAndFeedbackMail() throws Exception {
        MainActivity a = launch();
        clickDrawer(a, 3);
        Dialog about = ShadowDialog.getLatestDialog();
        assertEquals("1.0", ((TextView) about.findViewById(ResourceLookup.id("appVersion_Text2"))).getText().toString());
        about.findViewById(ResourceLookup.id("btnEmail")).performClick();
        // The feedback intent is wrapped in a chooser, and the scheme-specific part of its data
        // URI is the recipient.
        Intent mail = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("feedback@mail.example", mail.getData().getSchemeSpecificPart());
        about.findViewById(ResourceLookup.id("btnPrivacyPolicy")).performClick();
        assertEquals("Privacy Policy", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void ratePromptOnlyAfterThreeLaunches() throws Exception {
        // Builds the prompt from two string resources joined the way the app shows them.
        String prompt = text("app_like") + " " + text("app_name") + "?";
        for (int i = 1; i <= 4; i++) {
            // Clears the latest-dialog record each round, so a dialog from an earlier launch can't
            // be mistaken for this one.
            ShadowAlertDialog.reset();
            launch().finish();
            AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
            String message = shown == null ? null : shadowOf(shown).getMessage().toString();
            // The first three launches show no rate prompt, and the fourth shows it; a null
            // message means no dialog appeared.
            if (i <= 3) assertFalse(prompt.equals(message));
            else assertEquals(prompt, message);
        }
    }

    @Test
    public void purchaseEntryStartsAPurchaseFlowButStaysUnpaid() throws Exception {
        MainActivity a = launch();
        // The drawer has five rows while unpaid; purchasedStateRemovesPurchaseEntry shows four
        // once purchased.
        assertEquals(5, drawer(a).getAdapter().getCount());
        // sessionToken is private to BaseActivity, so it is read by reflection; it stays null
        // until a purchase flow starts.
        Field sessionToken = BaseActivity.class.getDeclaredField("sessionToken");
        sessionToken.setAccessible(true);
        assertNull(sessionToken.get(a));
        clickDrawer(a, 4);
        // Each purchase flow started gets a new 36-character token before the billing client is asked.
        assertEquals(36, ((String) sessionToken.get(a)).length());
        // No purchase completes in the test, so the stored state stays unpaid and the drawer keeps
        // the purchase entry.
        assertFalse(HistoryManager.load(app()).purchased);
        assertEquals(5, drawer(a).getAdapter().getCount());
    }

    @Test
    public void purchasedStateRemovesPurchaseEntry() throws Exception {
        // Writes purchased into the stored state before launch; the activity reads it at start and
        // leaves out the purchase row.
        HistoryManager stored = HistoryManager.load(app());
        stored.purchased = true;
        stored.save(app());
        MainActivity a = launch();
        assertEquals(4, drawer(a).getAdapter().getCount());
        assertTrue(HistoryManager.load(app()).purchased);
    }
}
