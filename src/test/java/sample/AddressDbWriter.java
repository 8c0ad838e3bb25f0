/*
 * Turns a parsed SampleTown into a fresh SQLite file, one table at a time. The static
 * tag-to-category map feeds both the poitype rows and the Poi filter. Place nodes set the city id
 * that every street row then refers to. Highway ways fill a name-to-id map that building rows use
 * to find their street, so streets must be inserted before buildings.
 */
package sample;

import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Writes a town as the ".smdb" address/POI database that app.geo.GeoDatabase reads: city,
 * street (one row per named highway), building (house nodes by addr:street), Types and poitype
 * (POI categories by tag value) and Poi. Names are in "name", "name_en" and "name_de"; category
 * names in the language columns "en" and "de". Runs on Android's SQLite (Robolectric).
 */
final class AddressDbWriter {

    /** tag value -> category id; categories: id -> {icon, en, de}. */
    private static final Map<String, Integer> TYPE_OF = new LinkedHashMap<>();
    /**
     * Category rows in order: row i gets id i + 1 and ordershow i, so the ids 1 to 4 used in
     * TYPE_OF point one past their index here.
     */
    private static final String[][] TYPES = {
            {"poi_food", "Food and drink", "Essen und Trinken"},
            {"poi_shop", "Shops", "Geschäfte"},
            {"poi_tourism", "Tourism", "Tourismus"},
            {"poi_health", "Health", "Gesundheit"}};

    static {
        // Insertion order fixes the order of poitype rows. Several tag values may share an id,
        // e.g. restaurant and cafe both land in category 1, Food and drink.
        TYPE_OF.put("restaurant", 1);
        TYPE_OF.put("cafe", 1);
        TYPE_OF.put("bakery", 2);
        TYPE_OF.put("supermarket", 2);
        TYPE_OF.put("museum", 3);
        TYPE_OF.put("hotel", 3);
        TYPE_OF.put("pharmacy", 4);
    }

    private AddressDbWriter() {
    }

    static void write(SampleTown town, File file) {
        // Deleting first lets openOrCreateDatabase start empty, so the create table statements
        // don't fail on tables left from an earlier run.
        file.delete();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("create table city (id integer primary key, name text, name_en text, name_de text, city_type text,"
                + " latitude real, longitude real, nearestcity text, nearestcitydistance real)");
        db.execSQL("create table street (id integer primary key, city integer, name text, name_en text, name_de text,"
                + " citypart text, latitude real, longitude real)");
        db.execSQL("create table building (id integer primary key, street integer, name text, latitude real, longitude real)");
        db.execSQL("create table Types (id integer primary key, ordershow integer, nameicon text, en text, de text)");
        db.execSQL("create table poitype (typeid integer, tagvalue text, en text, de text)");
        db.execSQL("create table Poi (id integer primary key, typeid integer, subtype text, name text, Latitude real, Longitude real)");

        Map<String, Long> streets = new LinkedHashMap<>();
        // With several place nodes the last one's id wins and every street is attached to it; with
        // none, streets get city 0.
        long city = 0;
        for (SampleTown.Node n : town.nodes) {
            if (n.tags.containsKey("place")) {
                city = n.id;
                // The plain name fills both name and name_en; the nearest-city columns stay null.
                db.execSQL("insert into city values (?, ?, ?, ?, ?, ?, ?, null, null)", new Object[]{n.id,
                        n.tags.get("name"), n.tags.get("name"), de(n.tags), n.tags.get("place"), n.lat, n.lon});
            }
        }
        for (SampleTown.Way w : town.ways) {
            if (w.tags.containsKey("highway")) {
                // The middle node gives the street's position, e.g. index 2 of 5 nodes, index 1 of
                // 2.
                SampleTown.Node mid = w.nodes.get(w.nodes.size() / 2);
                // Keyed by name, so two highways with the same name both get street rows, but
                // building lookups only find the later id.
                streets.put(w.tags.get("name"), w.id);
                db.execSQL("insert into street values (?, ?, ?, ?, ?, '', ?, ?)", new Object[]{w.id, city,
                        w.tags.get("name"), w.tags.get("name"), de(w.tags), mid.lat, mid.lon});
            }
        }
        for (int i = 0; i < TYPES.length; i++) {
            db.execSQL("insert into Types values (?, ?, ?, ?, ?)", new Object[]{i + 1, i, TYPES[i][0], TYPES[i][1], TYPES[i][2]});
        }
        for (Map.Entry<String, Integer> e : TYPE_OF.entrySet()) {
            String value = e.getKey();
            // The English label is the tag value capitalised, e.g. "cafe" becomes "Cafe"; the same
            // text also fills the de column.
            String en = Character.toUpperCase(value.charAt(0)) + value.substring(1);
            db.execSQL("insert into poitype values (?, ?, ?, ?)", new Object[]{e.getValue(), value, en, en});
        }
        for (SampleTown.Node n : town.nodes) {
            // A house-number node whose addr:street matches no highway name gets a null street.
            if (n.tags.containsKey("addr:housenumber")) {
                db.execSQL("insert into building values (?, ?, ?, ?, ?)", new Object[]{n.id,
                        streets.get(n.tags.get("addr:street")), n.tags.get("addr:housenumber"), n.lat, n.lon});
            }
            // Only named nodes become POIs, and the tag key is not checked, so amenity=cafe and
            // shop=cafe both match category 1.
            for (String value : n.tags.values()) {
                if (TYPE_OF.containsKey(value) && n.tags.containsKey("name")) {
                    db.execSQL("insert into Poi values (?, ?, ?, ?, ?, ?)", new Object[]{n.id, TYPE_OF.get(value),
                            value, n.tags.get("name"), n.lat, n.lon});
                }
            }
        }
        db.close();
    }

    private static String de(Map<String, String> tags) {
        // Falls back to the plain name when there is no name:de tag, and gives null if neither
        // exists.
        return tags.containsKey("name:de") ? tags.get("name:de") : tags.get("name");
    }
}
