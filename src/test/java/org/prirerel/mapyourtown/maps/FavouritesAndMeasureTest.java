/*
 * Tests favourites added by a long press on the map, and the measure tool, reusing MapScreenTest's
 * static helpers: launch starts the app on the sample town, map returns its ImprovedMapFragment,
 * touch hands a tap or long press to the map layers, and idle runs the main looper. Favourites are
 * read back from HistoryManager's stored state for the "mapyourtown" map. The number of map layers
 * is counted before and after each step to show markers and measure lines being added and removed.
 * Dialog contents are reached by child index within each dialog's custom view.
 */
package org.prirerel.mapyourtown.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.prirerel.mapyourtown.maps.MapScreenTest.app;
import static org.prirerel.mapyourtown.maps.MapScreenTest.click;
import static org.prirerel.mapyourtown.maps.MapScreenTest.clickDrawer;
import static org.prirerel.mapyourtown.maps.MapScreenTest.idle;
import static org.prirerel.mapyourtown.maps.MapScreenTest.launch;
import static org.prirerel.mapyourtown.maps.MapScreenTest.map;
import static org.prirerel.mapyourtown.maps.MapScreenTest.touch;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.MapPosition;
import org.prirerel.mapyourtown.MainActivity;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import app.geo.HistoryManager;
import common.FavoriteItem;
import resources.ResourceLookup;

/** Favourites from a long press, their markers and list; measuring by taps. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w360dp-h640dp-mdpi")
public class FavouritesAndMeasureTest {

    /**
     * Loads the saved state anew on each call, so the list reflects what was written and not an
     * object held by the test.
     */
    static List favourites() {
        return HistoryManager.load(app()).getFavorites(app(), "mapyourtown");
    }

    static int layerCount(ImprovedMapFragment f) {
        return f.mapView.getLayerManager().getLayers().size();
    }

    static ViewGroup content(AlertDialog dialog) {
        return (ViewGroup) shadowOf(dialog).getView();
    }

    /** Long press at a point, "add to favourites", and returns the add dialog. */
    static AlertDialog longPressAddFavourite(ImprovedMapFragment f, double lat, double lon) {
        // Centres the map on the point at zoom 18 first, so the point lies in view when touch
        // projects it to pixels.
        f.mapView.getModel().mapViewPosition.setMapPosition(new MapPosition(new LatLong(lat, lon), (byte) 18));
        // Some layer must take the long press; entry 1 of the menu it opens adds a favourite.
        assertTrue(touch(f, lat, lon, true));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    @Test
    public void longPressAddsFavouriteNamedAfterNearbyPlaceAndListSearchesAndDeletes() throws Exception {
        MainActivity a = launch();
        ImprovedMapFragment f = map(a);
        int layers = layerCount(f);
        AlertDialog add = longPressAddFavourite(f, 50.0064, 10.0085); // The Old Mill
        // The add dialog's name field (child 1) is prefilled with the name of the nearby place.
        assertTrue(((EditText) content(add).getChildAt(1)).getText().toString().startsWith("The Old Mill"));
        press(add, AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, favourites().size());
        // The save adds exactly one layer, the favourite's marker.
        assertEquals(layers + 1, layerCount(f));

        clickDrawer(a, 0);
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        EditText search = (EditText) content(list).getChildAt(0);
        ListView items = (ListView) content(list).getChildAt(1);
        search.setText("zz");
        assertEquals(0, items.getAdapter().getCount());
        // "zz" matches no favourite, while "old m" matches The Old Mill despite the different case
        // and the space.
        search.setText("old m");
        assertEquals(1, items.getAdapter().getCount());
        // Calls the long-click listener directly to open the delete prompt; confirming removes the
        // favourite, its marker layer and its row in the filtered list.
        items.getOnItemLongClickListener().onItemLongClick(items, null, 0, 0);
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, favourites().size());
        assertEquals(layers, layerCount(f));
        assertEquals(0, items.getAdapter().getCount());
    }

    @Test
    public void tappingFavouriteSharesEditsAndDeletesIt() throws Exception {
        MainActivity a = launch();
        ImprovedMapFragment f = map(a);
        press(longPressAddFavourite(f, 50.0040, 10.0060), AlertDialog.BUTTON_POSITIVE);
        // At this point the favourite's comment is its coordinates, written without trailing
        // zeros.
        assertEquals("50.004, 10.006", ((FavoriteItem) favourites().get(0)).getComment());

        // A tap on an existing favourite opens its dialog; the neutral button shares it through a
        // chooser whose wrapped intent carries the coordinates joined by a comma with no space.
        touch(f, 50.0040, 10.0060, false);
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEUTRAL);
        Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("50.004,10.006"));

        touch(f, 50.0040, 10.0060, false);
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) content(edit).getChildAt(1)).setText("Meeting point");
        ((ViewGroup) content(edit).getChildAt(0)).getChildAt(1).performClick(); // colour icon
        // The colour picker is the latest dialog, and its palette is the first child of its
        // content view; after the pick, the stored type must be 7.
        ViewGroup colours = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        ((ViewGroup) colours.getChildAt(1)).getChildAt(2).performClick(); // red
        press(edit, AlertDialog.BUTTON_POSITIVE);
        FavoriteItem edited = (FavoriteItem) favourites().get(0);
        assertEquals("Meeting point", edited.getComment());
        assertEquals(7, edited.getType());

        // Counted after the edit, so deleting with the negative button must remove exactly one
        // layer.
        int layers = layerCount(f);
        touch(f, 50.0040, 10.0060, false);
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(0, favourites().size());
        assertEquals(layers - 1, layerCount(f));
    }

    @Test
    public void measureSumsTappedLegsAndClears() throws Exception {
        MainActivity a = launch();
        ImprovedMapFragment f = map(a);
        int layers = layerCount(f);
        // Turning on measuring shows the clear button; each later tap adds a point.
        click(a, "imageMeasure");
        assertEquals(View.VISIBLE, a.findViewById(ResourceLookup.id("imageButtonMeasureClear")).getVisibility());
        // Three taps give two legs, and measureDistance is their sum in metres, checked with a
        // tolerance of 1.
        touch(f, 50.0020, 10.0040, false);
        touch(f, 50.0020, 10.0100, false);
        touch(f, 50.0060, 10.0100, false);
        assertEquals(873.6, f.measureDistance, 1); // 429 m east, then 445 m north
        assertEquals(layers + 3, layerCount(f)); // start pin, line, total label

        // Clearing removes the three added layers, sets the distance back to zero and shows the
        // measure button again.
        click(a, "imageButtonMeasureClear");
        assertEquals(layers, layerCount(f));
        assertEquals(0, f.measureDistance, 0);
        assertEquals(View.VISIBLE, a.findViewById(ResourceLookup.id("imageMeasure")).getVisibility());
    }
}
