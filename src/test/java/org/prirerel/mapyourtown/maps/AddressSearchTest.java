/*
 * Drives the street page of the search tab in MainActivity on the sample town, typing and tapping
 * as a user would. The @Before step installs the town. Each test then calls openStreetPage, which
 * starts the activity, opens the search tab with a plain click on the search button, turns
 * SearchFragment's static viewPager to page 1 and keeps the AddressFragment's view in page. text,
 * list, type and click all look up views inside page, so they need openStreetPage first. idle
 * advances the main looper's clock by 600 ms each time, so work the page posts with a delay up to
 * that long has run before the next assertion.
 */
package org.prirerel.mapyourtown.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.os.Looper;
import android.text.InputType;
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
import org.mapsforge.core.model.MapPosition;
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

/** Address search on the search tab's street page, driven as a user does. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class AddressSearchTest {

    MainActivity activity;
    /**
     * The AddressFragment's root view from the latest openStreetPage call; a second call replaces
     * it with the new activity's page.
     */
    View page;

    @Before
    public void install() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SampleTown.install(new File(HistoryManager.load(app).path));
    }

    /** Starts the app, opens the search tab with the map's search button and turns to the street page. */
    void openStreetPage() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        activity.findViewById(ResourceLookup.id("imageSearch")).performClick();
        idle();
        SearchFragment.viewPager.setCurrentItem(1);
        idle();
        // Scans the fragment manager's fragments for the AddressFragment; if none is found, page
        // keeps its old value, which is null on the first call.
        for (Object f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof AddressFragment) page = ((AddressFragment) f).getView();
        }
    }

    /** The region's top city is taken at once: its streets, then a street's houses, then the map. */
    @Test
    public void pickStreetAndHouseCentresMapAndWritesHistory() {
        openStreetPage();
        // The city is filled in at once and the street list already holds that city's six streets,
        // with no city picked by hand.
        assertEquals("Millbrook", text("srchCity"));
        assertEquals(6, list("streetList").getCount());
        // "hi" narrows the list so that row 0 is the street that later shows as High Street in
        // srchStreet.
        type("edtSearchStreet", "hi");
        click(list("streetList"), 0);

        assertEquals(View.VISIBLE, page.findViewById(ResourceLookup.id("linearLayoutBuilding")).getVisibility());
        EditText houseField = page.findViewById(ResourceLookup.id("edtSearchBuilding"));
        // Masking with TYPE_MASK_CLASS keeps only the class bits, so flags don't affect the
        // comparison; btnChangeToLetter switches the house field from number to text input.
        assertEquals(InputType.TYPE_CLASS_NUMBER, houseField.getInputType() & InputType.TYPE_MASK_CLASS);
        page.findViewById(ResourceLookup.id("btnChangeToLetter")).performClick();
        assertEquals(InputType.TYPE_CLASS_TEXT, houseField.getInputType() & InputType.TYPE_MASK_CLASS);
        ListView houses = list("buildingList");
        // Row 2 of the house list is "10"; clicking it picks the house and returns to the map tab
        // (tab 0).
        assertEquals("10", ((AddressFragment.AddressItem) houses.getItemAtPosition(2)).name);
        click(houses, 2);

        assertEquals("High Street", text("srchStreet"));
        assertEquals("10", text("srchBuilding"));
        assertEquals(0, ((BaseActivity) activity).tabHost.getCurrentTab());
        ImprovedMapFragment map = (ImprovedMapFragment) activity.getSupportFragmentManager().findFragmentById(ResourceLookup.id("mapFragment"));
        MapPosition at = map.mapView.getModel().mapViewPosition.getMapPosition();
        assertEquals(18, at.zoomLevel);
        assertEquals(50.0058, at.latLong.latitude, 1e-6);
        assertEquals(10.0130, at.latLong.longitude, 1e-6);
        boolean labelled = false;
        // Any Marker at exactly the new centre counts; labelled stays false only if no layer is
        // such a Marker.
        for (Layer layer : map.mapView.getLayerManager().getLayers()) {
            labelled |= layer instanceof Marker && ((Marker) layer).getLatLong().equals(at.latLong);
        }
        assertTrue(labelled);
        // The first row of HistoryDatabase.queryAll is taken to be the newest entry.
        HistoryRow row = latestHistory();
        // Each part of the title (house, street, city) is followed by ", ", so the title ends in a
        // comma and a space; isPoint is false for an address entry.
        assertEquals("10, High Street, Millbrook, ", row.title);
        assertFalse(row.isPoint);
    }

    /** One letter matches names starting with it; two or more match any word starting with them. */
    @Test
    public void oneLetterMatchesNameStartLongerTextMatchesWords() {
        openStreetPage();
        // The single letter "s" leaves one street; "st" then matches a word start in three names.
        type("edtSearchStreet", "s");
        assertEquals(1, list("streetList").getCount());
        assertEquals("Station Road", ((AddressFragment.AddressItem) list("streetList").getItemAtPosition(0)).name);
        type("edtSearchStreet", "st");
        assertEquals(3, list("streetList").getCount());
    }

    /** Back from the streets gives the city list; a picked city is remembered for the next start. */
    @Test
    public void stepBackPickCityToMapThenNextRunStartsThere() {
        openStreetPage();
        // clearSelect steps back from the streets to the city list, and the search bar hint
        // changes to search_city_hint.
        page.findViewById(ResourceLookup.id("clearSelect")).performClick();
        idle();
        assertEquals(View.VISIBLE, page.findViewById(ResourceLookup.id("linearLayoutCity")).getVisibility());
        assertEquals(activity.getString(ResourceLookup.string("search_city_hint")),
                ((TextView) page.findViewById(ResourceLookup.id("srchBarEdit"))).getHint().toString());
        type("edtSearchCity", "m");
        assertEquals(1, list("cityList").getCount());
        click(list("cityList"), 0);
        assertEquals(View.VISIBLE, page.findViewById(ResourceLookup.id("linearLayoutStreet")).getVisibility());
        // Picking the city stores its id in HistoryManager's saved state, which the second
        // openStreetPage below reads.
        assertEquals("400", HistoryManager.load(activity).savedCityId);

        // With only a city picked, searchToMap moves the map to zoom 12 and writes a history row
        // titled with the city alone.
        page.findViewById(ResourceLookup.id("searchToMap")).performClick();
        idle();
        ImprovedMapFragment map = (ImprovedMapFragment) activity.getSupportFragmentManager().findFragmentById(ResourceLookup.id("mapFragment"));
        assertEquals(12, map.mapView.getModel().mapViewPosition.getZoomLevel());
        assertEquals("Millbrook, ", latestHistory().title);

        // A second activity in the same test; seeing the street page and its six streets at once
        // shows that the saved city was used at this start.
        openStreetPage();
        assertEquals(View.VISIBLE, page.findViewById(ResourceLookup.id("linearLayoutStreet")).getVisibility());
        assertEquals(6, list("streetList").getCount());
    }

    HistoryRow latestHistory() {
        // Asserts that the cursor has a first row before reading it, so an empty history fails
        // here and not inside fromCursor.
        Cursor c = HistoryDatabase.queryAll(activity);
        assertTrue(c.moveToFirst());
        return HistoryDatabase.fromCursor(c);
    }

    String text(String view) {
        return ((TextView) page.findViewById(ResourceLookup.id(view))).getText().toString();
    }

    ListView list(String name) {
        // These ids name StickyListHeadersListView wrappers; the rows live in the wrapped
        // ListView.
        return ((StickyListHeadersListView) page.findViewById(ResourceLookup.id(name))).getWrappedList();
    }

    void click(ListView list, int position) {
        ListAdapter adapter = list.getAdapter();
        // Passes the adapter's own item id, while the pick helpers in the other tests pass the
        // position as the id.
        list.performItemClick(adapter.getView(position, null, list), position, adapter.getItemId(position));
        idle();
    }

    void type(String field, String text) {
        ((EditText) page.findViewById(ResourceLookup.id(field))).setText(text);
        idle();
    }

    static void idle() {
        // Advances the clock by 600 ms instead of only running tasks due now, so delayed posts run
        // as well.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }
}
