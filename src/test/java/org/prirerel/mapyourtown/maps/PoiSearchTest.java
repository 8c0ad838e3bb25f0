/*
 * Drives the POI page of the search tab through Robolectric as a user would. Setup installs the
 * sample town in the history manager's directory, starts MainActivity, clicks the map's search
 * button and keeps the pager's first page. The tests read that page's sticky-header lists, type
 * into its search fields and click rows. Every helper looks up views by resource name on the
 * stored page. The click and type helpers then run the main looper so posted work has run before
 * the asserts. Results are checked on list counts, on the history database and on the map's marker
 * layers.
 */
package org.prirerel.mapyourtown.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.geo.HistoryManager;
import history.HistoryDatabase;
import history.HistoryRow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.overlay.Marker;
import org.prirerel.mapyourtown.MainActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.time.Duration;

import resources.ResourceLookup;
import sample.SampleTown;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** POI search on the search tab's POI page, driven as a user does. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class PoiSearchTest {

    MainActivity activity;
    /**
     * First child of the search tab's static view pager, taken as the POI page; it can only be
     * read after the search button's click has built the pager.
     */
    View page;

    /** Starts the app on the sample town and opens the search tab with the map's search button. */
    @Before
    public void openPoiPage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The sample town goes into the directory the history manager loads for this app, before
        // the activity is built, so it is in place at start-up.
        SampleTown.install(new File(HistoryManager.load(app).path));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A zero-length idle runs only the main-looper tasks already due, so posted start-up work
        // has finished before the search button is clicked.
        idle(0);
        activity.findViewById(ResourceLookup.id("imageSearch")).performClick();
        idle(0);
        page = SearchFragment.viewPager.getChildAt(0);
    }

    @Test
    public void categoryListsNearestFirstAndPickShowsMarker() {
        ListView categories = list("poiList");
        // The sample town yields four POI categories; "Food and drink" comes first.
        assertEquals(4, categories.getCount());
        // getView with a null convertView builds a fresh row, so its text and icon can be read
        // whatever the ListView has laid out.
        View row = categories.getAdapter().getView(0, null, categories);
        assertEquals("Food and drink", ((TextView) row.findViewById(ResourceLookup.id("listview_text"))).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(ResourceLookup.id("listview_icon")).getVisibility());
        click(categories, 0);

        ListView pois = list("poiDataList");
        assertEquals(3, pois.getCount());
        // Starts below zero, so the first distance, which is never negative, passes the ordering
        // check.
        double last = -1;
        for (int i = 0; i < pois.getCount(); i++) {
            String dist = ((TextView) pois.getAdapter().getView(i, null, pois).findViewById(ResourceLookup.id("textView_dist"))).getText().toString();
            assertTrue(dist, dist.endsWith(" m"));
            // Drops the two-character " m" suffix and turns a decimal comma into a dot, e.g.
            // "123,4 m" becomes "123,4", then "123.4", then 123.4.
            double d = Double.parseDouble(dist.substring(0, dist.length() - 2).replace(',', '.'));
            // Each distance must be no smaller than the one before it.
            assertTrue("nearest first", d >= last);
            last = d;
        }

        // The filter "mill" leaves only The Old Mill among the three food POIs.
        type("edtSearchPOI", "mill");
        assertEquals(1, pois.getCount());
        click(pois, 0);

        // Picking a POI switches to the first tab and writes a point entry to history, read here
        // as the cursor's first row.
        assertEquals(0, ((BaseActivity) activity).tabHost.getCurrentTab());
        Cursor c = HistoryDatabase.queryAll(activity);
        assertTrue(c.moveToFirst());
        HistoryRow h = HistoryDatabase.fromCursor(c);
        assertEquals("The Old Mill (Restaurant)", h.title);
        assertTrue(h.isPoint);
        // The last Marker among the map's layers wins; if there is none, marker stays null and the
        // latitude check fails with an exception.
        Marker marker = null;
        for (Layer layer : ((MapView) activity.findViewById(ResourceLookup.id("mapView"))).getLayerManager().getLayers()) {
            if (layer instanceof Marker) marker = (Marker) layer;
        }
        assertEquals(50.0064, marker.getLatLong().latitude, 1e-6);
        assertEquals(10.0085, marker.getLatLong().longitude, 1e-6);
    }

    /** Search-all starts at two letters, also when "mu" was cut to "m" at once; a name with no match shows the empty text. */
    @Test
    public void searchAllNeedsTwoLettersAndShowsEmptyText() {
        ListView all = list("poiAllDataList");
        ((EditText) page.findViewById(ResourceLookup.id("edtSearchAllPOI"))).setText("mu");
        // "mu" is set without idling and then cut to "m" at once, so only the one-letter text is
        // left when the looper runs; the results layout must stay hidden.
        type("edtSearchAllPOI", "m");
        assertEquals(View.GONE, page.findViewById(ResourceLookup.id("linearLayoutPoiAllData")).getVisibility());
        type("edtSearchAllPOI", "mu");
        assertEquals(View.VISIBLE, page.findViewById(ResourceLookup.id("linearLayoutPoiAllData")).getVisibility());
        assertEquals(1, all.getCount());
        assertEquals("Town Museum (Museum)", ((PoiFragment.PoiSearchResult) all.getItemAtPosition(0)).name);
        // A name with no match empties the list and shows the empty-text view instead of hiding
        // the layout.
        type("edtSearchAllPOI", "zz");
        assertEquals(0, all.getCount());
        assertEquals(View.VISIBLE, page.findViewById(ResourceLookup.id("emptyAllElementList")).getVisibility());
    }

    /**
     * StickyListHeadersListView wraps a plain ListView; getWrappedList returns it, so counts,
     * adapters and item clicks use the ordinary ListView API.
     */
    ListView list(String name) {
        return ((StickyListHeadersListView) page.findViewById(ResourceLookup.id(name))).getWrappedList();
    }

    void click(ListView list, int position) {
        ListAdapter adapter = list.getAdapter();
        // Passes a freshly built row, its position and the adapter's id, the same arguments a tap
        // gives the item-click listener.
        list.performItemClick(adapter.getView(position, null, list), position, adapter.getItemId(position));
        idle(0);
    }

    void type(String field, String text) {
        ((EditText) page.findViewById(ResourceLookup.id(field))).setText(text);
        // Advances 600 ms of looper time, so work the text change posted with a delay up to that
        // length runs before the asserts.
        idle(600);
    }

    static void idle(long ms) {
        // idleFor moves the paused main looper's clock forward by ms and runs every task due by
        // then; with 0 it runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
