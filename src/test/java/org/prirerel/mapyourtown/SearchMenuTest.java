/*
 * Drives the long-press search menu of MainActivity under Robolectric, on a sample town installed
 * into the folder that HistoryManager names. Each test calls start first: it installs the town (or
 * skips it), builds the activity and long-presses the search button, so the menu is the latest
 * AlertDialog. pickMenu then clicks one menu entry and returns the dialog that entry opens. pick
 * drives the address pickers (city, street, building) by opening the list, filtering it and
 * clicking a row, checking the filter and the button label along the way. idle runs the main
 * looper's queued work after each step, so later assertions see the dialogs and views that the
 * clicks produced.
 */
package org.prirerel.mapyourtown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.geo.AddressItem;
import app.geo.HistoryManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layer;
import org.prirerel.mapyourtown.maps.PoiFragment;
import org.prirerel.mapyourtown.maps.SearchFragment;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import resources.ResourceLookup;
import sample.SampleTown;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** The dialog search menu opened by a long press on the map's search button. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class SearchMenuTest {

    /**
     * Set by start and read by mapView and by the selectedCity and selectedBuilding assertions, so
     * start must run before any of them.
     */
    MainActivity activity;

    /** Starts the app (on the sample town, or with no map) and long-presses the search button. */
    void start(boolean town) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Installs into the path held in HistoryManager's stored state, which is where the app
        // looks at launch; with town false the folder is left as it is.
        if (town) SampleTown.install(new File(HistoryManager.load(app).path));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // The menu comes from a long press; AddressSearchTest uses a plain click on the same
        // button to reach the search tab instead.
        activity.findViewById(ResourceLookup.id("imageSearch")).performLongClick();
        idle();
    }

    @Test
    public void streetThenBuildingShowsBalloonOnMap() throws Exception {
        start(true);
        // Menu entry 0 opens the address dialog, and its buttons are looked up inside that dialog,
        // not in the activity.
        Dialog address = pickMenu(0);
        Button city = button(address, "CityButton"), street = button(address, "StreetButton"), building = button(address, "BuildingButton");
        assertEquals("Millbrook", city.getText().toString());
        // The building button stays disabled until a street has been picked, which the check after
        // the street pick confirms.
        assertFalse(building.isEnabled());

        pick(city, "mi", "Millbrook");
        pick(street, "hi", "High Street");
        assertTrue(building.isEnabled());
        // With "1" typed, pick asserts that every remaining row contains "1" before it clicks
        // "10".
        pick(building, "1", "10");
        button(address, "ToMapButton").performClick();
        idle();

        assertFalse(address.isShowing());
        // The newest layer is the last one in the layer list, so the balloon added by ToMapButton
        // is expected on top.
        Layer last = mapView().getLayerManager().getLayers().get(mapView().getLayerManager().getLayers().size() - 1);
        assertTrue(last instanceof BalloonMarker);
        assertEquals(50.0058, ((BalloonMarker) last).getLatLong().latitude, 1e-6);
        assertEquals(10.0130, ((BalloonMarker) last).getLatLong().longitude, 1e-6);
        // Checking the centre as well as the marker shows that the map moved to the building and
        // did not only mark it.
        assertEquals(50.0058, mapView().getModel().mapViewPosition.getCenter().latitude, 1e-6);
    }

    /** Each clear button resets its level and those below it. */
    @Test
    public void clearButtonsResetLowerLevels() throws Exception {
        start(true);
        Dialog address = pickMenu(0);
        Button street = button(address, "StreetButton"), building = button(address, "BuildingButton");
        pick(street, "hi", "High Street");
        pick(building, "1", "10");

        // Resetting the street also clears the level below: selectedBuilding becomes null and the
        // building button is disabled again, while the street button goes back to the
        // choose_street prompt.
        address.findViewById(ResourceLookup.id("ResetStreet")).performClick();
        assertEquals(null, activity.selectedBuilding);
        assertFalse(building.isEnabled());
        assertEquals(activity.getString(ResourceLookup.stringId("choose_street")), street.getText().toString());

        // Resetting the city reaches one level further down and disables the street button too.
        address.findViewById(ResourceLookup.id("ResetCity")).performClick();
        assertEquals(null, activity.selectedCity);
        assertFalse(street.isEnabled());
    }

    @Test
    public void searchPoiPicksCategory() throws Exception {
        start(true);
        // Menu entry 1 opens the POI category list, an AlertDialog whose ListView holds the
        // categories.
        AlertDialog categories = (AlertDialog) pickMenu(1);
        ListView list = categories.getListView();
        assertEquals(4, list.getCount());
        // getView with a null convertView builds a fresh row, so its label and its left compound
        // drawable (index 0) can be checked without the list being laid out.
        TextView tourism = (TextView) list.getAdapter().getView(2, null, list);
        assertEquals("Tourism", tourism.getText().toString());
        assertNotNull(tourism.getCompoundDrawables()[0]);
        shadowOf(categories).clickOnItem(2);
        idle();

        // After the category click, the results are read from the first page of SearchFragment's
        // static viewPager, where a sticky-header list wraps an ordinary ListView.
        ListView pois = ((StickyListHeadersListView) SearchFragment.viewPager.getChildAt(0)
                .findViewById(ResourceLookup.id("poiDataList"))).getWrappedList();
        assertEquals(2, pois.getCount());
        assertEquals("Town Museum (Museum)", ((PoiFragment.PoiSearchResult) pois.getItemAtPosition(0)).name);
        assertEquals("Riverside Hotel (Hotel)", ((PoiFragment.PoiSearchResult) pois.getItemAtPosition(1)).name);
    }

    /** With no map loaded the long press opens no menu. */
    @Test
    public void noMenuWithoutMap() throws Exception {
        start(false);
        // Passes if either no AlertDialog was shown at all or the latest one has no item list,
        // meaning no menu appeared.
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(latest == null || shadowOf(latest).getItems() == null);
    }

    /** Picks a menu entry and returns the dialog it opens. */
    Dialog pickMenu(int which) {
        // Acts on the latest AlertDialog, so the menu opened by start must still be the newest
        // dialog when this is called.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
        idle();
        // ShadowDialog.getLatestDialog also returns dialogs that are not AlertDialogs, so the
        // result is typed as Dialog and callers cast it when they need an AlertDialog.
        return ShadowDialog.getLatestDialog();
    }

    /** Opens a picker with its button, types into its filter and picks the row named. */
    void pick(Button opener, String typed, String name) {
        opener.performClick();
        idle();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        View content = shadowOf(picker).getView();
        // Relies on the picker's custom view holding the filter field as child 0 and the list as
        // child 1.
        EditText filter = (EditText) ((android.view.ViewGroup) content).getChildAt(0);
        ListView list = (ListView) ((android.view.ViewGroup) content).getChildAt(1);
        // The list is read with no idle in between, so the filter must apply at once. Only the row
        // side is lower-cased in the check, so the typed text must already be lower case.
        filter.setText(typed);
        for (int i = 0; i < list.getCount(); i++) {
            assertTrue(((AddressItem) list.getItemAtPosition(i)).name.toLowerCase().contains(typed));
        }
        for (int i = 0; i < list.getCount(); i++) {
            if (((AddressItem) list.getItemAtPosition(i)).name.equals(name)) {
                // The row view is built fresh for the click, and the position doubles as the id.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                idle();
                // A pick must close the picker and write the picked name onto the button that
                // opened it.
                assertFalse(picker.isShowing());
                assertEquals(name, opener.getText().toString());
                return;
            }
        }
        // Reached only when no row left after filtering equals name exactly; for example,
        // pick(street, "hi", "High Road") fails with "High Road not listed for hi".
        throw new AssertionError(name + " not listed for " + typed);
    }

    Button button(Dialog dialog, String id) {
        return (Button) dialog.findViewById(ResourceLookup.id(id));
    }

    MapView mapView() {
        return (MapView) activity.findViewById(ResourceLookup.id("mapView"));
    }

    static void idle() {
        // Runs every task queued on the main looper without moving the clock, unlike
        // AddressSearchTest's idle, which advances time by 600 ms.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
