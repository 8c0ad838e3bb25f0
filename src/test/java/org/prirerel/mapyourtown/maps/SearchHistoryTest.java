/*
 * Tests the history page of the search tab. Entries are written straight into the history
 * database, or made by an address search. The page is opened through the map's search button and
 * the pager. Rows, section headers, icons, item clicks and the long-press menu are then checked.
 * Setup resets the HistoryDatabase singleton by reflection so each test opens its own file, then
 * installs the sample town and starts MainActivity. The idle helper runs the main looper and waits
 * while the history fragment's loader is running, so the list is settled before each assert.
 */
package org.prirerel.mapyourtown.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;

import app.geo.HistoryManager;
import history.HistoryDatabase;
import history.HistoryRow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.MapPosition;
import org.mapsforge.map.model.IMapViewPosition;
import org.prirerel.mapyourtown.MainActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.locks.LockSupport;

import resources.ResourceLookup;
import sample.SampleTown;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** The search tab's history page. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class SearchHistoryTest {

    Application app = RuntimeEnvironment.getApplication();
    MainActivity activity;

    @Before
    public void start() throws Exception {
        // the history database is a process-wide singleton: let it open this test's own file
        Field instance = HistoryDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // A null target sets the static field, so the next HistoryDatabase use opens this test's
        // database file anew.
        instance.set(null, null);
        SampleTown.install(new File(HistoryManager.load(app).path));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    /** A POI entry as the POI page writes it: the point in area*. */
    long point(String name, double latitude, double longitude) {
        HistoryRow row = new HistoryRow();
        row.isPoint = true;
        row.title = row.areaName = name;
        row.areaLatitude = latitude;
        row.areaLongitude = longitude;
        return HistoryDatabase.addEntry(app, row);
    }

    /** Opens the search tab with the map's search button and turns to the given page. */
    View openPage(Class<?> type, int page) {
        activity.findViewById(ResourceLookup.id("imageSearch")).performClick();
        idle();
        // Page indices used here: 0 is POI, 1 is address, 2 is history.
        SearchFragment.viewPager.setCurrentItem(page);
        idle();
        // Returns the view of the first attached fragment of the given type, or null when none is
        // attached.
        for (Object f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return ((Fragment) f).getView();
        }
        return null;
    }

    ListView history() {
        return openPage(SearchHistoryFragment.class, 2).findViewById(ResourceLookup.id("historySearchList"));
    }

    String text(View row, String view) {
        return ((TextView) row.findViewById(ResourceLookup.id(view))).getText().toString();
    }

    @Test
    public void listsNewestFirstByDayAndShowsAnEntryAgain() {
        long old = point("Town Museum", 50.0082, 10.0096);
        // Opens the same history.db file directly, because the Modified time can't be set through
        // addEntry.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("history.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        ContentValues yesterday = new ContentValues();
        // 86,400,000 ms is 24 hours, so the museum entry moves to the previous day and gets a
        // section of its own.
        yesterday.put("Modified", System.currentTimeMillis() - 86_400_000L);
        db.update("History", yesterday, "_id = ?", new String[]{String.valueOf(old)});
        db.close();
        point("The Old Mill", 50.0064, 10.0085);
        // an address search ended with the to-map button on High Street's house list
        View street = openPage(AddressFragment.class, 1);
        ((EditText) street.findViewById(ResourceLookup.id("edtSearchStreet"))).setText("hi");
        idle();
        ((StickyListHeadersListView) street.findViewById(ResourceLookup.id("streetList"))).getWrappedList().performItemClick(null, 0, 0);
        idle();
        street.findViewById(ResourceLookup.id("searchToMap")).performClick();
        idle();
        IMapViewPosition position = ((ImprovedMapFragment) activity.getSupportFragmentManager().findFragmentById(ResourceLookup.id("mapFragment"))).mapView.getModel().mapViewPosition;
        // Moves the map away, to zoom 14, so the clicks on history rows below can be seen to move
        // it.
        position.setMapPosition(new MapPosition(new LatLong(50.01, 10.0), (byte) 14));

        ListView list = history();
        assertEquals(3, list.getChildCount());
        String[] titles = {"High Street, Millbrook, ", "The Old Mill", "Town Museum"};
        // A header shows only on a day's first row: the address search and the mill share today,
        // so the mill's header is hidden; the museum is yesterday's first row.
        int[] headers = {View.VISIBLE, View.GONE, View.VISIBLE};
        // The address entry uses the search icon and both POI entries the point icon, compared by
        // the resource the drawable was created from.
        String[] icons = {"btn_search", "btn_point", "btn_point"};
        for (int i = 0; i < 3; i++) {
            View row = list.getChildAt(i);
            assertEquals(titles[i], text(row, "titleText"));
            assertEquals(headers[i], row.findViewById(ResourceLookup.id("sectionText")).getVisibility());
            assertEquals(ResourceLookup.getDrawableId(icons[i]),
                    shadowOf(((ImageView) row.findViewById(ResourceLookup.id("iconImage"))).getDrawable()).getCreatedFromResId());
        }
        // Today's and yesterday's section labels must differ.
        assertNotEquals(text(list.getChildAt(0), "sectionText"), text(list.getChildAt(2), "sectionText"));
        // from the POI page to the street page the history page is built again beside it, on its loader's used cursor
        SearchFragment.viewPager.setCurrentItem(0);
        idle();
        list = openPage(SearchHistoryFragment.class, 1).findViewById(ResourceLookup.id("historySearchList"));
        // The rebuilt page must still hide and show the same headers.
        for (int i = 0; i < 3; i++) assertEquals(headers[i], list.getChildAt(i).findViewById(ResourceLookup.id("sectionText")).getVisibility());
        list = history();

        // Clicking the address entry switches to the first tab and shows the street at zoom 17.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        idle();
        assertEquals(0, ((BaseActivity) activity).tabHost.getCurrentTab());
        assertEquals(new MapPosition(new LatLong(50.0060, 10.0100), (byte) 17), position.getMapPosition());
        list = history();
        // The POI entry is shown at its own point, closer in at zoom 19.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        idle();
        assertEquals(new MapPosition(new LatLong(50.0064, 10.0085), (byte) 19), position.getMapPosition());
    }

    @Test
    public void deleteOneThenClearAllShowsEmptyMessage() {
        point("Town Museum", 50.0082, 10.0096);
        point("The Old Mill", 50.0064, 10.0085);
        ListView list = history();
        list.getChildAt(0).performLongClick();
        idle();
        // Menu item 0 deletes only the pressed row, the newest entry The Old Mill, leaving the
        // museum.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        idle();
        assertEquals(1, list.getCount());
        assertEquals("Town Museum", ((HistoryRow) list.getChildAt(0).getTag()).title);
        list.getChildAt(0).performLongClick();
        idle();
        // Menu item 1 clears the whole history, both on screen and in the database.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        idle();
        assertEquals(0, list.getCount());
        // The empty message is a sibling of the list, so it is looked up through the list's
        // parent.
        assertEquals(View.VISIBLE, ((View) list.getParent()).findViewById(ResourceLookup.id("emptyHistorySearch")).getVisibility());
        assertFalse(HistoryDatabase.queryAll(app).moveToFirst());
    }

    /** Runs the main looper, and on until the history loader's query in the background has handed over its cursor. */
    void idle() {
        // 600 ms covers delayed work posted on the main looper before the loader check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            while (f instanceof SearchHistoryFragment && LoaderManager.getInstance(f).hasRunningLoaders()) {
                // Parks for 1 ms so the loader's background thread can finish its query; the
                // following idle then delivers its cursor on the main looper.
                LockSupport.parkNanos(1_000_000);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }
}
