/*
 * Checks point-to-point routing on the map fragment, using MapScreenTest's static helpers to
 * launch, touch, wait and read strings. routeHere centres the map on a point, long-presses it and
 * picks the menu's first entry. On a first press that entry is from-here and on the second
 * to-here, so two calls make a route. launchWithGraph reads the fragment's private graphReady flag
 * by reflection and waits until it is true. The first two tests therefore start with a loaded
 * graph. The third deletes the graph folder to see the state where there is none.
 */
package org.prirerel.mapyourtown.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.prirerel.mapyourtown.maps.MapScreenTest.app;
import static org.prirerel.mapyourtown.maps.MapScreenTest.idle;
import static org.prirerel.mapyourtown.maps.MapScreenTest.launch;
import static org.prirerel.mapyourtown.maps.MapScreenTest.map;
import static org.prirerel.mapyourtown.maps.MapScreenTest.mapDir;
import static org.prirerel.mapyourtown.maps.MapScreenTest.text;
import static org.prirerel.mapyourtown.maps.MapScreenTest.touch;
import static org.prirerel.mapyourtown.maps.MapScreenTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.PreferenceManager;

import com.graphhopper.GraphHopper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.MapPosition;
import org.mapsforge.map.layer.Layers;
import org.mapsforge.map.layer.overlay.Marker;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Comparator;

import sample.SampleTown;
import transport.TravelMode;

/** A route from one long press to another, and the state before the graph is there. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w360dp-h640dp-mdpi")
public class RoutingTest {

    /** Long press at a point and picks the menu's routing entry ("from here" / "to here"). */
    static String routeHere(ImprovedMapFragment f, double lat, double lon) {
        // Zoom 16 centred on the point keeps the pressed spot on screen, so the touch maps back to
        // the same coordinates.
        f.mapView.getModel().mapViewPosition.setMapPosition(new MapPosition(new LatLong(lat, lon), (byte) 16));
        // The true flag makes this a long press; the test needs the touch to have been handled
        // before a menu can exist.
        assertTrue(touch(f, lat, lon, true));
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // The entry's label is returned so callers can tell whether this press set the start or
        // the end.
        String entry = menu.getListView().getAdapter().getItem(0).toString();
        shadowOf(menu).clickOnItem(0);
        idle();
        return entry;
    }

    /** Starts the app and waits until the graph is loaded. */
    static ImprovedMapFragment launchWithGraph() throws Exception {
        ImprovedMapFragment f = map(launch());
        // graphReady is private, so it is read by reflection on each poll.
        Field ready = ImprovedMapFragment.class.getDeclaredField("graphReady");
        ready.setAccessible(true);
        // The supplier can't throw checked exceptions, so an IllegalAccessException is rethrown as
        // an AssertionError that fails the test.
        waitFor(() -> { try { return ready.getBoolean(f); } catch (IllegalAccessException e) { throw new AssertionError(e); } });
        return f;
    }

    @Test
    public void routeOnFootFromOneLongPressToAnother() throws Exception {
        // Written before launch so the fragment starts with the Foot profile, which is checked
        // later as TravelMode.FOOT.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("route_profile", "Foot").apply();
        ImprovedMapFragment f = launchWithGraph();
        Field hopper = ImprovedMapFragment.class.getDeclaredField("graphHopper");
        hopper.setAccessible(true);
        // Keeps the first graph instance so the restart below can be shown to replace it.
        GraphHopper first = (GraphHopper) hopper.get(f);
        MapScreenTest.controller.pause().stop().start().resume(); // the graph loaded again replaces the first
        // Polls until the field holds a different instance; the test then requires the first
        // instance's storage to be closed.
        waitFor(() -> { try { return hopper.get(f) != first; } catch (IllegalAccessException e) { throw new AssertionError(e); } });
        assertTrue(first.getGraphHopperStorage().isClosed());

        assertEquals(text("p2p_from_here"), routeHere(f, 50.0020, 10.0040)); // Mill Lane, west end
        Layers layers = f.mapView.getLayerManager().getLayers();
        assertTrue(layers.contains(f.routeStartMarker));
        assertEquals(text("p2p_to_here"), routeHere(f, 50.0100, 10.0160)); // Church Road, east end
        // The route line appears some time after the menu click, so the test polls for it instead
        // of asserting at once.
        waitFor(() -> f.routeLine != null);

        assertEquals(TravelMode.FOOT, f.routeProfile);
        assertTrue(layers.contains(f.routeLine) && layers.contains(f.routeOutline) && layers.contains(f.routeEndMarker));
        // More than one instruction marker is required so that index 1, the turn used below,
        // exists.
        assertTrue(f.instructionMarkers.size() > 1);
        for (Object marker : f.instructionMarkers) assertTrue(layers.contains((Marker) marker));
        LatLong turn = ((Marker) f.instructionMarkers.get(1)).getLatLong();
        touch(f, turn.latitude, turn.longitude, false); // the turn's balloon
        assertTrue(layers.contains(f.routeInfoMarker));
        assertTrue(f.routeInfoMarker.getBitmap().toString().contains(" rC 1 ")); // its bitmap is counted once
        assertEquals(text("dialog_routing_disclaimer_title"), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        String length = ShadowToast.getTextOfLatestToast();
        // Matches e.g. "<label> 1.73 km" or "<label> 1,7 km": either decimal separator and any
        // further digits, i.e. a length from 1.7 up to but not including 1.8 km.
        assertTrue(length, length.matches(text("route_general_information") + " 1[.,]7\\d* km"));
    }

    /** A start that GraphHopper can't place on a road ends in the "can't build" toast and a fresh start. */
    @Test
    public void routeFromFarOffRoadsCantBeBuiltAndStartsOver() throws Exception {
        ImprovedMapFragment f = launchWithGraph();
        routeHere(f, 50.0300, 10.0100); // about 2 km north of the town's roads
        routeHere(f, 50.0100, 10.0160);
        // The failure arrives later as a toast, so the test polls the latest toast's text.
        waitFor(() -> text("dialog_routing_cant_build_route").equals(ShadowToast.getTextOfLatestToast()));
        Layers layers = f.mapView.getLayerManager().getLayers();
        // After the failure neither the start nor the end marker is left on the map.
        assertFalse(layers.contains(f.routeStartMarker) || layers.contains(f.routeEndMarker));
        assertNull(f.routeLine);
        // The next press offers from-here again, showing the route state was reset.
        assertEquals(text("p2p_from_here"), routeHere(f, 50.0020, 10.0040));
    }

    @Test
    public void withoutGraphRoutingSaysStillLoadingAndDrawsNoRoute() throws Exception {
        SampleTown.install(mapDir());
        try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(new File(mapDir(), "graph").toPath())) {
            // Sorting paths in reverse puts each child after its parent is passed, so files and
            // subfolders are deleted before the folder that holds them, as File.delete needs empty
            // directories.
            files.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
        }
        ImprovedMapFragment f = map(launch());
        routeHere(f, 50.0020, 10.0040);
        routeHere(f, 50.0100, 10.0160);
        // Compared with a literal string instead of a resource looked up through text().
        assertEquals("Loading graph. Preparation still in progress...", ShadowToast.getTextOfLatestToast());
        assertNull(f.routeLine);
        assertNull(f.routeEndMarker);
    }
}
