/*
 * Reads offline map data from SQLite files named after a map with the suffix ".smdb", kept in one
 * directory: it finds available maps, checks for streets and buildings, loads POI categories and
 * POIs, and searches cities, streets and houses. Each query method opens its own database from the
 * directory plus the map name, may probe the schema with hasColumn, turns rows into AddressItem or
 * PoiType objects, and closes the database before returning, so no state is kept between calls.
 * These methods catch every exception and return false, an empty list or the rows read before the
 * failure. Address lookups chain by id: the street queries take a city id as parent, and the
 * building queries take a street id.
 */
package app.geo;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import resources.ResourceLookup;

import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public abstract class GeoDatabase {

    /**
     * Builds a single AddressItem from the filter and adds that same instance once for each ".map"
     * file that has a matching ".smdb" file and whose base name equals the filter's name, ignoring
     * case.
     */
    public static ArrayList listMapNames(final File filesDir, String databaseNameFilter) {
        ArrayList names = new ArrayList();
        AddressItem item = new AddressItem();
        // Keeps the text after the last dot, so "maps.berlin" gives "berlin"; with no dot,
        // lastIndexOf returns -1, and +1 makes it keep the whole string.
        String databaseName = databaseNameFilter.substring(databaseNameFilter.lastIndexOf(".")+1);
        item.name = databaseName;
        // The lower-cased copy in additional is what each candidate map name is compared against
        // below.
        item.additional = databaseName.toLowerCase();
        // The same array is scanned twice: the outer loop looks for maps and the inner loop looks
        // for each map's database file.
        File[] files = filesDir.listFiles();
        for (final File file : files) {
            // Skips directories and any file whose path does not end in ".map".
            if (!file.isFile() || !file.getPath().endsWith(".map")) {
                continue;
            }
            int dotIndex = file.getName().lastIndexOf(".");
            String mapName;
            // A file named exactly ".map" has its dot at index 0, so it gets an empty map name.
            if (dotIndex > 0) {
                mapName = file.getName().substring(0,dotIndex);
            } else {
                mapName = "";
            }
            // Looks for a regular file named exactly mapName + ".smdb" in the same directory; case
            // matters in this name check.
            for (final File dbFile : files) {
                if (dbFile.isFile() && dbFile.getName().equals(mapName + ".smdb")) {
                    // Only the map whose name equals the filter's name, compared in lower case, is
                    // accepted, so "Berlin.map" with "Berlin.smdb" matches the filter
                    // "maps.berlin".
                    if (mapName.toLowerCase().equals(item.additional))
                        names.add(item);
                }
            }
        }
        // Orders by name using String.compareTo, which is case-sensitive and puts upper-case
        // letters before lower-case ones.
        Collections.sort(names, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareByName((AddressItem) o1, (AddressItem) o2);
            }
            public int compareByName(AddressItem lhs, AddressItem rhs) {
                return lhs.name.compareTo(rhs.name);
            }
        });
        return names;
    }

    /**
     * Returns true when at least one street row has this city id, and false when there is none or
     * when opening or querying fails.
     */
    public static boolean hasStreets(File databasePath, String mapName, int cityId) {
        boolean found = false;
        SQLiteDatabase sqLiteDatabase = null;
        try
        {
            // The flags do not include OPEN_READONLY, so the file is opened read-write;
            // NO_LOCALIZED_COLLATORS means the file needs no android_metadata locale table.
            sqLiteDatabase = SQLiteDatabase.openDatabase(databasePath + File.separator + mapName + ".smdb", null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            Cursor cursor = sqLiteDatabase.rawQuery("select count(*) as cnt from street where city=" +
                    cityId, new String[0]);
            // count(*) always yields exactly one row, so moveToFirst fails only on an error; the
            // answer depends only on whether the count is above zero.
            if (cursor.moveToFirst() &&
                    cursor.getInt(cursor.getColumnIndex("cnt")) > 0) {
                found = true;
            }
            cursor.close();
            sqLiteDatabase.close();
            return found;
        }
        catch (Exception e)
        {
            // The database may be null if openDatabase itself threw; otherwise it is closed before
            // falling through to return false.
            if (sqLiteDatabase != null) {
                sqLiteDatabase.close();
            }
        }
        // Reached only through the catch block, where found is still false unless the count was
        // already read.
        return found;
    }

    /**
     * Same pattern as hasStreets, but it counts building rows whose street column equals streetId.
     */
    public static boolean hasBuildings(File databasePath, String mapName, long streetId) {
        boolean found = false;
        SQLiteDatabase sqLiteDatabase = null;
        try
        {
            sqLiteDatabase = SQLiteDatabase.openDatabase(databasePath + File.separator + mapName + ".smdb", null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            Cursor cursor = sqLiteDatabase.rawQuery("select count(*) as cnt from building where street=" +
                    streetId, new String[0]);
            if (cursor.moveToFirst() &&
                    cursor.getInt(cursor.getColumnIndex("cnt")) > 0) {
                found = true;
            }
            cursor.close();
            sqLiteDatabase.close();
            return found;
        }
        catch (Exception e)
        {
            if (sqLiteDatabase != null) {
                sqLiteDatabase.close();
            }
        }
        return found;
    }

    /**
     * Returns every row of Types, in ascending ordershow order, as PoiType objects with the name
     * taken from the column named by lang.
     */
    public static ArrayList loadPoiTypes(File databasePath, String mapName, String lang) {
        ArrayList poiTypes = new ArrayList();
        SQLiteDatabase sqLiteDatabase = null;
        try {
            sqLiteDatabase = SQLiteDatabase.openDatabase(databasePath + File.separator + mapName + ".smdb", null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            Cursor cursor;
            // lang is used directly as a column name; when Types has no such column, the English
            // column "en" is read instead.
            if (hasColumn(sqLiteDatabase, "Types", lang)) {
                cursor = sqLiteDatabase.rawQuery(String.format("SELECT %s as TypeName, nameicon as NameIcon, id as ID FROM  Types ORDER BY ordershow ASC", lang), new String[0]);
            } else {
                String strDefaultLang = "en";
                cursor = sqLiteDatabase.rawQuery(String.format("SELECT %s as TypeName, nameicon as NameIcon, id as ID FROM  Types ORDER BY ordershow ASC", strDefaultLang), new String[0]);
            }
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    PoiType poiType = new PoiType();
                    // A null value in any of these columns makes toString throw; the catch then
                    // returns the types read so far.
                    poiType.typeName = cursor.getString(cursor.getColumnIndex("TypeName")).toString();
                    poiType.nameIcon = cursor.getString(cursor.getColumnIndex("NameIcon")).toString();
                    poiType.typeId = cursor.getInt(cursor.getColumnIndex("ID"));
                    poiTypes.add(poiType);
                }
                cursor.close();
            }
            sqLiteDatabase.close();
        } catch (Exception e) {
            if (sqLiteDatabase != null)
            {
                sqLiteDatabase.close();
            }
        }
        return poiTypes;
    }

    /**
     * Returns the POIs of one type inside the box, each with its distance from (latitude, longitude).
     */
    public static ArrayList loadPoisByType(File databasePath, double latitude, double longitude, String mapName, String lang, int poiType, double maxLatitude, double minLatitude, double maxLongitude, double minLongitude) {
        // Results keep database order and are not sorted by the computed distance.
        ArrayList arrayList = new ArrayList();
        SQLiteDatabase sqLiteDatabase = null;
        try
        {
            sqLiteDatabase = SQLiteDatabase.openDatabase(databasePath + File.separator + mapName + ".smdb", null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            String rawQueryString;
            // The type name comes from the poitype column named lang, or from "en" when that
            // column does not exist; the join on typeid and subtype = tagvalue picks the label for
            // each POI's subtype.
            if (GeoDatabase.hasColumn(sqLiteDatabase, "poitype", lang)) {
                rawQueryString = String.format("select  p.*, t.%s as TypeName from Poi as p, poitype as t where p.typeid=%s and t.typeid=p.typeid and p.subtype = t.tagvalue", lang, poiType);
            } else {
                String strDefaultLang = "en";
                rawQueryString = String.format("select  p.*, t.%s as TypeName from Poi as p, poitype as t where p.typeid=%s and t.typeid=p.typeid and p.subtype = t.tagvalue", strDefaultLang, poiType);
            }

            // Only the type is filtered in SQL; the rows are then checked against the box one by
            // one below.
            Cursor cursor = sqLiteDatabase.rawQuery(rawQueryString, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    double poiLongitude = cursor.getDouble(cursor.getColumnIndex("Longitude"));
                    double poiLatitude = cursor.getDouble(cursor.getColumnIndex("Latitude"));
                    // The bounds are inclusive, and the parameters arrive as max before min; with
                    // latitudes 52.4 to 52.6, a POI at 52.6 is kept and one at 52.61 is skipped.
                    if (poiLatitude < minLatitude || poiLatitude > maxLatitude || poiLongitude < minLongitude || poiLongitude > maxLongitude)
                        continue;
                    AddressItem item = new AddressItem();
                    item.distance = distanceMeters(latitude, longitude, poiLatitude, poiLongitude);
                    // An unnamed POI is shown by its type name alone, while a named one becomes,
                    // for example, "Central (Cafe)"; additional always holds the type name.
                    if (cursor.getString(cursor.getColumnIndex("name")).length() == 0) {
                        item.name = cursor.getString(cursor.getColumnIndex("TypeName")).toString();
                        item.additional = cursor.getString(cursor.getColumnIndex("TypeName")).toString();
                    } else {
                        item.name = cursor.getString(cursor.getColumnIndex("name")).toString() + " (" + cursor.getString(cursor.getColumnIndex("TypeName")).toString() + ")";
                        item.additional = cursor.getString(cursor.getColumnIndex("TypeName")).toString();
                    }
                    item.longitude = poiLongitude;
                    item.latitude = poiLatitude;
                    arrayList.add(item);
                }
                cursor.close();
            }
            sqLiteDatabase.close();
        } catch (Exception e) {
            if (sqLiteDatabase != null)
            {
                sqLiteDatabase.close();
            }
        }
        return arrayList;
    }

    /**
     * Like loadPoisByType but for every type, with the box applied inside SQL rather than in Java.
     */
    public static ArrayList loadPoisInArea(File databasePath, double latitude, double longitude, String mapName, String lang, double maxLatitude, double minLatitude, double maxLongitude, double minLongitude) {
        ArrayList arrayList = new ArrayList();
        SQLiteDatabase sqLiteDatabase = null;
        try {
            sqLiteDatabase = SQLiteDatabase.openDatabase(databasePath + File.separator + mapName + ".smdb", null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            String rawQueryString;
            if (GeoDatabase.hasColumn(sqLiteDatabase, "poitype", lang)) {
                // The subquery intersects the ids inside the latitude range with those inside the
                // longitude range; BETWEEN includes both ends, and the bounds are pasted in as
                // Java double text.
                rawQueryString = String.format("select  p.*, t.%s as TypeName from Poi as p, poitype as t where p.id in  (   select id from poi where latitude between " + minLatitude + " and " + maxLatitude + "  intersect   select id from poi where longitude between " + minLongitude + " and " + maxLongitude + " ) and t.typeid=p.typeid and p.subtype = t.tagvalue", lang);
            } else {
                String strDefaultLang = "en";
                rawQueryString = String.format("select  p.*, t.%s as TypeName from Poi as p, poitype as t where p.id in  (   select id from poi where latitude between " + minLatitude + " and " + maxLatitude + "  intersect   select id from poi where longitude between " + minLongitude + " and " + maxLongitude + " ) and t.typeid=p.typeid and p.subtype = t.tagvalue", strDefaultLang);
            }
            Cursor cursor = sqLiteDatabase.rawQuery(rawQueryString, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    double poiLongitude = cursor.getDouble(cursor.getColumnIndex("Longitude"));
                    double poiLatitude = cursor.getDouble(cursor.getColumnIndex("Latitude"));
                    AddressItem item = new AddressItem();
                    // Distance is measured from the caller's point, not from the box centre, and
                    // is stored without any sorting.
                    item.distance = distanceMeters(latitude, longitude, poiLatitude, poiLongitude);
                    if (cursor.getString(cursor.getColumnIndex("name")).length() == 0) {
                        item.name = cursor.getString(cursor.getColumnIndex("TypeName")).toString();
                        item.additional = cursor.getString(cursor.getColumnIndex("TypeName")).toString();
                    } else {
                        item.name = cursor.getString(cursor.getColumnIndex("name")).toString() + " (" + cursor.getString(cursor.getColumnIndex("TypeName")).toString() + ")";
                        item.additional = cursor.getString(cursor.getColumnIndex("TypeName")).toString();
                    }
                    item.longitude = poiLongitude;
                    item.latitude = poiLatitude;
                    arrayList.add(item);
                }
                cursor.close();
            }
            sqLiteDatabase.close();
        } catch (Exception e) {
            if (sqLiteDatabase != null)
            {
                sqLiteDatabase.close();
            }
        }
        return arrayList;
    }

    /**
     * Finds named POIs inside the box whose name fits any of five LIKE patterns built from query,
     * each labelled with its type name and distance.
     */
    public static ArrayList searchPoisByName(File databasePath, double latitude, double longitude, String mapName, String lang, String query, double maxLatitude, double minLatitude, double maxLongitude, double minLongitude) {
        ArrayList arrayList = new ArrayList();
        SQLiteDatabase sqLiteDatabase = null;
        try
        {
            sqLiteDatabase = SQLiteDatabase.openDatabase(databasePath + File.separator + mapName + ".smdb", null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            // The %s is left in place so that String.format can insert the language column later;
            // the five ? placeholders are bound to the name patterns.
            String rawQuery = "select  p.*, t.%s as TypeName from Poi as p, poitype as t where p.id in  (   select id from poi where latitude between "
                    + minLatitude + " and " + maxLatitude + "  intersect   select id from poi where longitude between "
                    + minLongitude + " and " + maxLongitude + " ) and t.typeid=p.typeid and p.subtype = t.tagvalue and (p.name LIKE ? or p.name LIKE ? or p.name LIKE ? or p.name LIKE ? or p.name LIKE ?)";

            // Trims the query, then upper-cases its first letter and lower-cases the rest, so "
            // pARIS " becomes "Paris"; an empty or blank query makes substring throw, and the
            // caught exception leads to an empty list.
            String capitalizedQuery = query.trim().substring(0, 1).toUpperCase() + query.trim().substring(1).toLowerCase();
            // шаблоны имени передаются как параметры запроса
            String[] nameArgs = new String[]{"%" + capitalizedQuery + "%", capitalizedQuery + "%", "%" + capitalizedQuery, capitalizedQuery, "%" + query + "%"};
            Cursor cursor;
            // The same language-column fallback to "en" as the other POI loaders.
            if (GeoDatabase.hasColumn(sqLiteDatabase, "poitype", lang)) {
                cursor = sqLiteDatabase.rawQuery(String.format(rawQuery, lang), nameArgs);
            } else {
                cursor = sqLiteDatabase.rawQuery(String.format(rawQuery, "en"), nameArgs);
            }
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    double poiLongitude = cursor.getDouble(cursor.getColumnIndex("Longitude"));
                    double poiLatitude = cursor.getDouble(cursor.getColumnIndex("Latitude"));

                    AddressItem item = new AddressItem();
                    item.distance = distanceMeters(latitude, longitude, poiLatitude, poiLongitude);

                    if (cursor.getString(cursor.getColumnIndex("name")).length() == 0) {
                        item.name = cursor.getString(cursor.getColumnIndex("TypeName")).toString();
                        // Unlike the other POI loaders, additional here holds the typeid value as
                        // text, not the type name.
                        item.additional = cursor.getString(cursor.getColumnIndex("typeid")).toString();
                    } else {
                        item.name = cursor.getString(cursor.getColumnIndex("name")).toString() + " (" + cursor.getString(cursor.getColumnIndex("TypeName")).toString() + ")";
                        item.additional = cursor.getString(cursor.getColumnIndex("typeid")).toString();
                    }
                    item.longitude = poiLongitude;
                    item.latitude = poiLatitude;
                    arrayList.add(item);
                }
                cursor.close();
            }
            sqLiteDatabase.close();
        } catch (Exception e) {
            if (sqLiteDatabase != null)
            {
                sqLiteDatabase.close();
            }
        }
        return arrayList;
    }

    /**
     * Returns at most one city, the one with the most streets, with its name read from the
     * language column.
     */
    public static ArrayList loadTopCities(File databasePath, String mapName, String lang) {
        ArrayList arrayList = new ArrayList();
        SQLiteDatabase sqLiteDatabase = null;
        try
        {
            // "default" selects the plain name column, and any other value selects name_ plus the
            // code, so "de" reads name_de.
            String nameColumn = lang.equals("default") ? "name" : "name_" + lang;

            sqLiteDatabase = SQLiteDatabase.openDatabase(databasePath + File.separator + mapName + ".smdb", null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            // The subquery groups streets by city and keeps only the city with the highest count
            // because of LIMIT 1.
            Cursor cursor = sqLiteDatabase.rawQuery(String.format("select * from city where id in  (select city  from street group by city order by count(city) desc LIMIT 1)"), null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    double longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
                    double latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
                    AddressItem item = new AddressItem();
                    item.id = cursor.getLong(cursor.getColumnIndex("id"));
                    item.name = cursor.getString(cursor.getColumnIndex(nameColumn));
                    item.longitude = longitude;
                    item.latitude = latitude;
                    arrayList.add(item);
                }
                cursor.close();
            }
            sqLiteDatabase.close();
        } catch (Exception e) {
            if (sqLiteDatabase != null)
            {
                sqLiteDatabase.close();
            }
        }
        return arrayList;
    }

    /**
     * Поиск городов, улиц и домов в базе данных карты
     */
    public static ArrayList searchPlaces(Context context, File databasePath, String mapName, AddressLevel level, MatchMode mode, String lang, long parentItem, String query) {
        // arrayList is replaced by readResults, so a failure before that point returns an empty
        // list.
        ArrayList arrayList = new ArrayList();
        SQLiteDatabase sqLiteDatabase = null;
        try {
            sqLiteDatabase = SQLiteDatabase.openDatabase(databasePath + File.separator + mapName + ".smdb", null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            // The same language-to-column rule as loadTopCities; it is used both for selection and
            // for ordering.
            String nameColumn = lang.equals("default") ? "name" : "name_" + lang;
            String queryString = "";
            String sql = "";
            String[] selectionArgs = null;
            // A city table with a nearestcity column also allows villages and hamlets and adds
            // nearest-city details; without it, only towns and cities are returned.
            boolean hasNearestCity = hasColumn(sqLiteDatabase, "city","nearestcity");
            // Branches on the mode's position in its enum: 0 is lookup by id, 1 is every row of
            // the level, 2 is names starting with the query, and 3 is names containing the query.
            switch (mode.ordinal()) {
                case 0:
                    // город по идентификатору
                    switch (level) {
                        case City:
                            if (hasNearestCity) {
                                // The name column is selected twice, the second time as
                                // Additionally, so both the name and the alias can be tested and
                                // read.
                                sql = "select id, " + nameColumn + "," + nameColumn + " as Additionally,longitude,latitude,city_type,nearestcity,nearestcitydistance from city where id = ? and city_type in ('town','city','village','hamlet')  LIMIT 200";
                            } else {
                                sql = "select id, " + nameColumn + "," + nameColumn + " as Additionally,longitude,latitude,city_type from city where city_type in ('town','city') and id = ? order by " + nameColumn + "  ASC";
                            }
                            // In this mode query carries the city id as text and is bound to the
                            // id placeholder.
                            selectionArgs = new String[]{query};
                            break;
                    }
                    break;
                case 1:
                    // все записи уровня
                    switch (level) {
                        case City:
                            if (hasNearestCity) {
                                // Returns up to 500 cities with no name filter; the order is
                                // decided later by sortByTypeAndName.
                                sql = "select * from city where city_type in ('town','city','village','hamlet') LIMIT 500";
                            } else {
                                sql = "select * from city where city_type in ('town','city') order by " + nameColumn + "  ASC LIMIT 500";
                            }
                            selectionArgs = new String[0];
                            break;
                        case Street:
                            // parentItem is a city id here and a street id in the House branch; it
                            // is pasted into the SQL rather than bound.
                            sql = "select * from street where city =" + parentItem + "  LIMIT 300";
                            selectionArgs = new String[0];
                            break;
                        case House:
                            // Casting to integer orders house numbers numerically, so "2" comes
                            // before "10"; SQLite casts "12a" as 12 and a name with no leading
                            // digits as 0, which puts those first.
                            sql = "select * from building where street =" + parentItem + " order by CAST(name AS INTEGER)";
                            selectionArgs = new String[0];
                            break;
                    }
                    break;
                case 2:
                    // название начинается с запроса
                    switch (level) {
                        case City:
                            if (hasNearestCity) {
                                sql = "select id, " + nameColumn + "," + nameColumn + " as Additionally,longitude,latitude,city_type,nearestcity,nearestcitydistance from city where " + nameColumn + " LIKE ? and city_type in ('town','city','village','hamlet')  LIMIT 200";
                            } else {
                                sql = "select id, " + nameColumn + "," + nameColumn + " as Additionally,longitude,latitude,city_type from city where city_type in ('town','city') and (" + nameColumn + " LIKE ? OR Additionally LIKE ?) order by " + nameColumn + "  ASC LIMIT 200";
                            }
                            // The query is upper-cased before the % is added, so "ber" becomes
                            // "BER%", which still matches "Berlin" because SQLite's LIKE ignores
                            // ASCII case.
                            queryString = query.toUpperCase() + "%";
                            selectionArgs = new String[]{queryString};
                            break;
                        case Street:
                            // citypart is selected so that readResults can place it in additional
                            // for each street.
                            sql = "select id, " + nameColumn + ",citypart," + nameColumn + " as Additionally,longitude,latitude from street where city=" + parentItem + " and " + nameColumn + " LIKE ?    LIMIT 200";
                            queryString = query.toUpperCase() + "%";
                            selectionArgs = new String[]{queryString};
                            break;
                        case House:
                            // Prefix match on the house number text, still ordered numerically.
                            sql = "select * from building where street =" + parentItem + " and name LIKE ? order by CAST(name AS INTEGER)  ASC";
                            queryString = query.toUpperCase() + "%";
                            selectionArgs = new String[]{queryString};
                            break;
                    }
                    break;
                case 3:
                    // название содержит запрос
                    switch (level) {
                        case City:
                            if (hasNearestCity) {
                                sql = "select id, " + nameColumn + "," + nameColumn + " as Additionally,longitude,latitude,city_type,nearestcity,nearestcitydistance from city where (" + nameColumn + " LIKE ? OR Additionally LIKE ?) and city_type in ('town','city','village','hamlet')  LIMIT 200";

                            } else {
                                sql = "select id, " + nameColumn + "," + nameColumn + " as Additionally,longitude,latitude,city_type from city where city_type in ('town','city') and (" + nameColumn + " LIKE ? OR Additionally LIKE ?) order by " + nameColumn + "  ASC";
                            }
                            // Upper-cases the first letter and lower-cases the rest, as in
                            // searchPoisByName; a blank query throws here, and the catch returns
                            // an empty list.
                            String capitalizedQuery = query.trim().substring(0, 1).toUpperCase() + query.trim().substring(1).toLowerCase();
                            // "% York%" finds the query at the start of any later word, as in "New
                            // York", and "York%" finds it at the start of the name.
                            selectionArgs = new String[]{"% " + capitalizedQuery + "%", capitalizedQuery + "%"};
                            break;
                        case Street:
                            sql = "select id, " + nameColumn + ",citypart," + nameColumn + " as Additionally,longitude,latitude from street where city=" + parentItem + " and (" + nameColumn + " LIKE ? OR Additionally LIKE ?) LIMIT 200";
                            capitalizedQuery = query.trim().substring(0, 1).toUpperCase() + query.trim().substring(1).toLowerCase();
                            selectionArgs = new String[]{"% " + capitalizedQuery + "%", capitalizedQuery + "%"};
                            break;
                    }

                    break;
            }

            // Both lookups go through readResults; House reads its label from the fixed "name"
            // column, and the other levels read it from the language column.
            Cursor cursor = sqLiteDatabase.rawQuery(sql, selectionArgs);
            if (level == AddressLevel.House) {
                arrayList = GeoDatabase.readResults(context, cursor, databasePath, mapName, level, "name");
            } else {
                arrayList = GeoDatabase.readResults(context, cursor, databasePath, mapName, level, nameColumn);
            }
            // Cities are ordered by additional, then by name, after the query has run.
            if (level == AddressLevel.City) {
                GeoDatabase.sortByTypeAndName(arrayList);
            }
            // Streets are ordered by name with case-sensitive compareTo, and houses keep the SQL
            // numeric order.
            if (level == AddressLevel.Street) {
                Collections.sort(arrayList, new Comparator() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        return compareByName((AddressItem) o1, (AddressItem) o2);
                    }

                    public int compareByName(AddressItem lhs, AddressItem rhs) {
                        return lhs.name.compareTo(rhs.name);
                    }
                });
            }
            sqLiteDatabase.close();
        } catch (Exception e) {
            if (sqLiteDatabase != null)
            {
                sqLiteDatabase.close();
            }
        }
        return arrayList;
    }

    /**
     * Reports whether tableName has a column named columnName; a missing table or any other error
     * gives false.
     */
    private static boolean hasColumn(SQLiteDatabase db, String tableName, String columnName) {
        boolean hasRes = false;
        try {
            // LIMIT 0 returns no rows but still carries the column list, so the schema can be read
            // without loading any data.
            Cursor cursor = db.rawQuery("SELECT * FROM " + tableName + " LIMIT 0", null);
            int index = cursor.getColumnIndex(columnName);
            cursor.close();
            if (index != -1) {
                hasRes = true;
            }
        } catch (Exception e) {
        }
        return hasRes;
    }

    /**
     * Converts each row into an AddressItem with id, label, coordinates and additional text, then
     * closes the cursor; the cursor must have id, longitude, latitude and nameField columns.
     */
    private static ArrayList readResults(Context context, Cursor cursor, File databasePath, String mapName, AddressLevel level, String nameField) {
            ArrayList arrayList = new ArrayList();
            if (cursor != null) {
                // moveToFirst guards the do-while, so an empty result gives an empty list without
                // reading any row.
                if (cursor.moveToFirst()) {
                    do {
                        double longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
                        double latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
                        AddressItem addressItem = new AddressItem();
                        addressItem.id = cursor.getLong(cursor.getColumnIndex("id"));
                        addressItem.name = cursor.getString(cursor.getColumnIndex(nameField));
                        // An empty name is replaced by a single space, so the label is never
                        // empty.
                        if (cursor.getString(cursor.getColumnIndex(nameField)).isEmpty()) {
                            addressItem.name = " ";
                        }
                        addressItem.additional = "";
                        // Only village and hamlet rows at City level with a non-null nearestcity
                        // get the extra label; nearestcity becomes additional, which groups them
                        // in sortByTypeAndName.
                        if (cursor.getColumnIndex("nearestcity") > -1 && level == AddressLevel.City &&
                                (cursor.getString(cursor.getColumnIndex("city_type")).equals("village") || cursor.getString(cursor.getColumnIndex("city_type")).equals("hamlet")) &&
                                    !cursor.isNull(cursor.getColumnIndex("nearestcity"))) {

                            addressItem.additional = cursor.getString(cursor.getColumnIndex("nearestcity"));
                            // The distance is read in metres and shown in kilometres with two
                            // decimals: 3500 becomes "3.50", and 500 becomes ".50" because the #
                            // pattern allows no leading zero.
                            double dblDistanceKm = cursor.getDouble(cursor.getColumnIndex("nearestcitydistance")) * 0.001;
                            NumberFormat df = new DecimalFormat("#.00");
                            String strNearCityLabel = null;
                            try {
                                // The unit label comes from the string resource "kilometer_value";
                                // if that resource is not found, the stack trace is printed and
                                // the label stays null.
                                strNearCityLabel = context.getString(ResourceLookup.getStringId("kilometer_value"));
                            } catch (ResourceLookup.ResourceNotFoundException e) {
                                e.printStackTrace();
                            }
                            // The result looks like "Name (Nearest, 3.50 unit)".
                            addressItem.name = addressItem.name +
                                    " (" +
                                    cursor.getString(cursor.getColumnIndex("nearestcity")) +
                                    ", " + df.format(dblDistanceKm) +
                                    " " + strNearCityLabel +
                                    ")";
                        }
                        addressItem.latitude = latitude;
                        addressItem.longitude = longitude;
                        // A citypart column, whenever the query returned one, overrides whatever
                        // additional held before.
                        if (cursor.getColumnIndex("citypart") > -1) {
                            addressItem.additional = cursor.getString(cursor.getColumnIndex("citypart"));
                        }
                        arrayList.add(addressItem);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
            return arrayList;
    }

    /**
     * Converts degrees to radians, so 90 becomes π/2.
     */
    private static double toRadians(double d) {
        return d / 180.0 * Math.PI;
    }

    // расстояние по формуле гаверсинусов, в метрах
    public static double distanceMeters(double lat1, double lng1, double lat2, double lng2) {
        // The latitude and longitude differences are converted to radians before the half-angle
        // sines of the haversine formula.
        double dLat = toRadians(lat2 - lat1);
        double dLng = toRadians(lng2 - lng1);
        double sin = Math.sin(dLat / 2.0) * Math.sin(dLat / 2.0);
        // 1.27456E07 equals 2 × 6,372,800 m, twice the Earth radius, from d = 2R·asin(√a); for two
        // points one degree of latitude apart on one meridian, this gives about 111,226 m.
        return 1.27456E07 * Math.asin(Math.sqrt(sin + (Math.cos(toRadians(lat1)) * Math.cos(toRadians(lat2))) * Math.sin(dLng / 2.0) * Math.sin(dLng / 2.0)));
    }

    /**
     * Sorts in place by additional first and then by name; cities with an empty additional come
     * before villages grouped by their nearest city.
     */
    private static void sortByTypeAndName(ArrayList list) {
        Collections.sort(list, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                AddressItem item1 = (AddressItem) o1;
                AddressItem item2 = (AddressItem) o2;
                // Both keys are compared with case-sensitive String.compareTo, and a null
                // additional or name would throw.
                int typeComparison = item1.additional.compareTo(item2.additional);
                return typeComparison == 0 ? item1.name.compareTo(item2.name) : typeComparison;
            }
        });
    }
}
