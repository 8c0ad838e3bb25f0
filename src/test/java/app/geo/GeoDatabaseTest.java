/*
 * Runs GeoDatabase queries under Robolectric against the sample town, which is installed into the
 * app's "maps" directory before each test. The first test walks the address levels: it lists the
 * maps, then finds a city, finds it again by saved id, then finds streets and buildings and the
 * top cities. The second test checks that POI queries drop points outside the bounding box, and
 * that distanceMeters is symmetric.
 */
package app.geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import sample.SampleTown;

/**
 * The queries that the map, the search pages and the dialog search rest on, on the sample town.
 */
@RunWith(RobolectricTestRunner.class)
public class GeoDatabaseTest {

    private File dir;

    @Before
    public void installTown() throws Exception {
        dir = RuntimeEnvironment.getApplication().getDir("maps", 0);
        SampleTown.install(dir);
    }

    /**
     * Reduces address items to their names, so result order can be compared as a plain list.
     */
    private List<String> names(List items) {
        List<String> names = new ArrayList<>();
        for (Object item : items) {
            names.add(((AddressItem) item).name);
        }
        return names;
    }

    @Test
    public void searchPlacesFindsEachLevelAndTheSavedCity() {
        // The map's additional value is the key that every later query passes to select the town's
        // data.
        AddressItem map = (AddressItem) GeoDatabase.listMapNames(dir, "org.prirerel.mapyourtown").get(0);
        assertEquals("mapyourtown", map.additional);
        // City level with empty text in First50 mode; the parent id 0 is passed because a city is
        // searched without a parent.
        AddressItem city = (AddressItem) GeoDatabase.searchPlaces(RuntimeEnvironment.getApplication(), dir, map.additional, AddressLevel.City, MatchMode.First50, "default", 0, "").get(0);
        assertEquals("Millbrook", city.name);
        // Saved mode takes the id as text, so the city must come back with the same id.
        assertEquals(city.id, ((AddressItem) GeoDatabase.searchPlaces(RuntimeEnvironment.getApplication(), dir, map.additional, AddressLevel.City, MatchMode.Saved, "default", 0, Long.toString(city.id)).get(0)).id);

        // Streets are searched under the city's id; the sample town has six, with Church Road
        // first in result order.
        List streets = GeoDatabase.searchPlaces(RuntimeEnvironment.getApplication(), dir, map.additional, AddressLevel.Street, MatchMode.First50, "default", city.id, "");
        assertEquals(6, streets.size());
        assertEquals("Church Road", ((AddressItem) streets.get(0)).name);

        // The loop keeps the last street named High Street, whose id is the parent for the
        // building queries.
        AddressItem high = null;
        for (Object street : streets) {
            if (((AddressItem) street).name.equals("High Street")) high = (AddressItem) street;
        }
        assertTrue(GeoDatabase.hasBuildings(dir, map.additional, high.id));
        // The expected order "1", "3", "10" is numeric; plain text order would put "10" before
        // "3".
        assertEquals(List.of("1", "3", "10"), names(GeoDatabase.searchPlaces(RuntimeEnvironment.getApplication(), dir, map.additional, AddressLevel.House, MatchMode.First50, "default", high.id, "")));
        assertEquals("Millbrook", ((AddressItem) GeoDatabase.loadTopCities(dir, map.additional, "default").get(0)).name);
    }

    @Test
    public void poisOutsideTheBoxAreLeftOutAndDistanceGoesBothWays() {
        // The type id of the first POI type loaded for English.
        int foodType = ((PoiType) GeoDatabase.loadPoiTypes(dir, "mapyourtown", "en").get(0)).typeId;
        // The last four arguments bound a box around latitudes 48 to 49 and longitudes 9 to 11.
        // The town lies near 50.006, 10.010, outside that box, so both the type query and the name
        // query return nothing.
        assertEquals(0, GeoDatabase.loadPoisByType(dir, 50.006, 10.010, "mapyourtown", "en", foodType, 49, 48, 11, 9).size());
        assertEquals(0, GeoDatabase.searchPoisByName(dir, 50.006, 10.010, "mapyourtown", "en", "bak", 49, 48, 11, 9).size());

        // One degree of latitude is about 111.2 km, whichever way it is measured.
        assertEquals(111_226, GeoDatabase.distanceMeters(50, 10, 51, 10), 1);
        // Swapping the two points must give the same distance, to within 1e-9 metres.
        assertEquals(GeoDatabase.distanceMeters(51, 10, 50, 10), GeoDatabase.distanceMeters(50, 10, 51, 10), 1e-9);
    }
}
