/*
 * Checks that StorageActivity moves the installed maps from the first external storage to a second
 * one, and that the app then finds them there. The TwoStorages shadow makes getExternalFilesDirs
 * return two folders. A @Before step installs the sample town into the folder that HistoryManager
 * currently stores, and that folder becomes oldDir. The first test reaches StorageActivity through
 * the drawer and the settings screen, picks the last storage row and waits for the move; the
 * second covers the choices that move nothing. press and assertMessage act on the latest
 * AlertDialog, so the dialog under test must be the newest one.
 */
package org.prirerel.mapyourtown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.ListView;

import app.geo.HistoryManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.prirerel.mapyourtown.maps.ImprovedMapFragment;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.io.File;
import java.nio.file.Files;

import sample.SampleTown;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = StorageMoveTest.TwoStorages.class)
public class StorageMoveTest {

    /** A second mounted storage ("sd1"), listed by getExternalFilesDirs after the first. */
    @Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
    public static class TwoStorages extends ShadowContextImpl {
        @Implementation
        @Override
        protected File[] getExternalFilesDirs(String type) {
            File first = super.getExternalFilesDirs(type)[0];
            // Derives the second folder from the first by replacing "external-files" in its path
            // with "sd1", so both keep the same layout; the move test later checks for "sd1"
            // followed by a separator in the new path.
            File second = new File(first.getPath().replace("external-files", "sd1"));
            // Created here so the second storage already exists as a directory when the activity
            // lists it.
            second.mkdirs();
            return new File[] {first, second};
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private File oldDir;

    @Before
    public void installTownOnFirstStorage() throws Exception {
        oldDir = new File(HistoryManager.load(app).path);
        SampleTown.install(oldDir);
    }

    @Test
    public void settingsMoveMapsToOtherStorageAndTheMapIsFoundThereAfterRestart() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ListView) main.findViewById(R.id.list_slidermenu)).performItemClick(null, 2, 2);
        Intent settings = shadowOf(main).getNextStartedActivity();
        PreferenceActivity prefs = Robolectric.buildActivity(QuickPrefsActivity.class, settings).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Turns the zoom-button preference off, which the restarted activity later shows as an
        // invisible zoom-in button.
        tap(prefs, "is_showzoombuttons");
        // Tapping pref_storage starts StorageActivity, whose intent is picked up from the shadow a
        // few lines below.
        tap(prefs, "pref_storage");

        // A graph folder left on the other storage by an earlier move holds stale data.
        File stale = new File(app.getExternalFilesDirs(null)[1], "graph/nodes");
        stale.getParentFile().mkdirs();
        Files.write(stale.toPath(), new byte[] {1});
        StorageActivity storage = Robolectric.buildActivity(StorageActivity.class, shadowOf(prefs).getNextStartedActivity()).setup().get();
        ListView list = storage.listView.getWrappedList();
        // The last row is the second storage, because TwoStorages lists it after the first.
        list.performItemClick(null, list.getCount() - 1, 0);
        // Here the neutral button starts the move; the second test shows the positive button
        // starting none.
        press(DialogInterface.BUTTON_NEUTRAL);
        // The move finishes asynchronously, so this loop idles the main looper every 20 ms until
        // the activity finishes or 30 seconds pass; on timeout the assertion below fails.
        for (long end = System.currentTimeMillis() + 30_000; !storage.isFinishing() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(storage.isFinishing());

        String newPath = HistoryManager.load(app).path;
        File newDir = new File(newPath);
        assertTrue(newPath.contains("sd1" + File.separator));
        // Each of the town's three files must exist in the new folder and be gone from the old
        // one.
        for (String name : new String[] {".map", ".smdb", ".ghz"}) {
            assertTrue(new File(newDir, SampleTown.NAME + name).isFile());
            assertFalse(new File(oldDir, SampleTown.NAME + name).exists());
        }
        assertEquals(new File(oldDir, "graph/nodes").length(), new File(newDir, "graph/nodes").length());

        // A fresh MainActivity reads the stored path again, so finding currentMap shows that the
        // new location was saved and not only held in memory.
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class).setup().get();
        ImprovedMapFragment map = (ImprovedMapFragment) restarted.getSupportFragmentManager().findFragmentById(R.id.mapFragment);
        assertNotNull(map.currentMap);
        assertEquals(newDir, map.getMapDir());
        // The zoom-button preference set before the move must still apply after it.
        assertEquals(View.INVISIBLE, restarted.findViewById(R.id.zoomin).getVisibility());
    }

    @Test
    public void tapsOnCurrentStorageOnTooSmallStorageAndCancelMoveNothing() {
        StorageActivity storage = Robolectric.buildActivity(StorageActivity.class).setup().get();
        ListView list = storage.listView.getWrappedList();

        // Row 0 is the current storage: picking it only shows storage_already_set, and the neutral
        // button then closes the activity.
        list.performItemClick(null, 0, 0);
        assertMessage(storage, R.string.storage_already_set);
        press(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(storage.isFinishing());

        storage = Robolectric.buildActivity(StorageActivity.class).setup().get();
        list = storage.listView.getWrappedList();
        list.performItemClick(null, list.getCount() - 1, 0);
        // The positive button leaves progressDialog null, so no move was started.
        press(DialogInterface.BUTTON_POSITIVE);
        assertNull(storage.progressDialog);

        // Maps larger than the free space of the other storage.
        storage.storageSize = Long.MAX_VALUE;
        // With storageSize at Long.MAX_VALUE the maps count as larger than any free space, so the
        // pick shows storage_enough_memory and both the map file and the stored path stay as they
        // were.
        list.performItemClick(null, list.getCount() - 1, 0);
        assertMessage(storage, R.string.storage_enough_memory);
        assertTrue(new File(oldDir, SampleTown.NAME + ".map").isFile());
        // The stored path ends with a separator, so it is compared with oldDir's absolute path
        // plus File.separator.
        assertEquals(oldDir.getAbsolutePath() + File.separator, HistoryManager.load(app).path);
    }

    private static void assertMessage(StorageActivity storage, int text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(storage.getString(text), shadowOf(dialog).getMessage().toString());
    }

    private static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the row of the preference with this key. */
    private static void tap(PreferenceActivity screen, String key) {
        ListView list = screen.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Matches by identity against the object that findPreference returns, as the adapter
            // holds the Preference objects themselves; a key with no row taps nothing.
            if (list.getAdapter().getItem(i) == screen.findPreference(key)) {
                list.performItemClick(null, i, i);
            }
        }
    }
}
