/*
 * Stores the search history in the table "History", through one SQLiteOpenHelper created lazily on
 * the application context. The schema holds four groups of six columns, one group per level (Area,
 * City, Street, Building), created in a loop. addEntry and fromCursor map the HistoryRow fields to
 * those columns by the same names. Every public method is static and reaches the database through
 * get, so callers pass only a Context.
 */
package history;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The search history, kept in the app's own SQLite database "history.db" across starts. Rows
 * come back newest first with the CursorAdapter's "_id" and the time written as "Modified".
 */
public class HistoryDatabase extends SQLiteOpenHelper {

    private static final String TABLE = "History";
    /**
     * Order and spelling produce the column names, e.g. "City" gives HasCity, CityId, CityName,
     * CityDetails, CityLatitude and CityLongitude; fromCursor reads these names as literals, so a
     * rename here must match there.
     */
    private static final String[] LEVELS = {"Area", "City", "Street", "Building"};
    /**
     * Shared helper, so every caller uses the same database connection.
     */
    private static HistoryDatabase instance;

    private HistoryDatabase(Context context) {
        // The application context keeps the helper from holding an activity. Raising version 1
        // would run onUpgrade, which deletes all history.
        super(context.getApplicationContext(), "history.db", null, 1);
    }

    /**
     * synchronized so two threads cannot each create a helper on first use.
     */
    private static synchronized HistoryDatabase get(Context context) {
        if (instance == null) instance = new HistoryDatabase(context);
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Columns _id, Modified, Title and IsPoint come first, followed by the per-level groups.
        StringBuilder sql = new StringBuilder("CREATE TABLE " + TABLE
                + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, Modified INTEGER, Title TEXT, IsPoint INTEGER");
        for (String level : LEVELS) {
            sql.append(", Has").append(level).append(" INTEGER, ").append(level).append("Id INTEGER, ")
                    .append(level).append("Name TEXT, ").append(level).append("Details TEXT, ")
                    .append(level).append("Latitude REAL, ").append(level).append("Longitude REAL");
        }
        db.execSQL(sql.append(")").toString());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Keeps no data across versions: the table is dropped and rebuilt empty.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    /** Stores the entry stamped with the current time; returns its new id. */
    public static long addEntry(Context context, HistoryRow row) {
        // Writes the time, and after insert the id, back into the caller's row as well.
        row.time = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        values.put("Modified", row.time);
        values.put("Title", row.title);
        values.put("IsPoint", row.isPoint ? 1 : 0);
        // HasArea is always stored as 1, since HistoryRow has no flag for the area.
        put(values, "Area", true, row.areaId, row.areaName, row.areaDetails, row.areaLatitude, row.areaLongitude);
        put(values, "City", row.hasCity, row.cityId, row.cityName, row.cityDetails, row.cityLatitude, row.cityLongitude);
        put(values, "Street", row.hasStreet, row.streetId, row.streetName, row.streetDetails, row.streetLatitude, row.streetLongitude);
        put(values, "Building", row.hasBuilding, row.buildingId, row.buildingName, row.buildingDetails, row.buildingLatitude, row.buildingLongitude);
        // insert returns -1 on failure, and that value becomes row.id.
        row.id = get(context).getWritableDatabase().insert(TABLE, null, values);
        return row.id;
    }

    /**
     * SQLite has no boolean type, so the flag is stored as 1 or 0.
     */
    private static void put(ContentValues values, String level, boolean has, long id, String name, String details, double latitude, double longitude) {
        values.put("Has" + level, has ? 1 : 0);
        values.put(level + "Id", id);
        values.put(level + "Name", name);
        values.put(level + "Details", details);
        values.put(level + "Latitude", latitude);
        values.put(level + "Longitude", longitude);
    }

    /** Every entry, newest first. */
    public static Cursor queryAll(Context context) {
        // Rows written in the same millisecond are ordered by the larger _id, so the later insert
        // comes first.
        return get(context).getReadableDatabase().query(TABLE, null, null, null, null, null, "Modified DESC, _id DESC");
    }

    /** The entry at the cursor's current row. */
    public static HistoryRow fromCursor(Cursor cursor) {
        HistoryRow row = new HistoryRow();
        // getColumnIndexOrThrow throws IllegalArgumentException if a column is missing, e.g. a
        // cursor with a narrowed projection.
        row.id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        row.time = cursor.getLong(cursor.getColumnIndexOrThrow("Modified"));
        row.title = cursor.getString(cursor.getColumnIndexOrThrow("Title"));
        // Any nonzero value counts as true, matching the 1/0 that put writes.
        row.isPoint = cursor.getInt(cursor.getColumnIndexOrThrow("IsPoint")) != 0;
        row.areaId = cursor.getLong(cursor.getColumnIndexOrThrow("AreaId"));
        row.areaName = cursor.getString(cursor.getColumnIndexOrThrow("AreaName"));
        row.areaDetails = cursor.getString(cursor.getColumnIndexOrThrow("AreaDetails"));
        row.areaLatitude = cursor.getDouble(cursor.getColumnIndexOrThrow("AreaLatitude"));
        row.areaLongitude = cursor.getDouble(cursor.getColumnIndexOrThrow("AreaLongitude"));
        row.hasCity = cursor.getInt(cursor.getColumnIndexOrThrow("HasCity")) != 0;
        row.cityId = cursor.getLong(cursor.getColumnIndexOrThrow("CityId"));
        row.cityName = cursor.getString(cursor.getColumnIndexOrThrow("CityName"));
        row.cityDetails = cursor.getString(cursor.getColumnIndexOrThrow("CityDetails"));
        row.cityLatitude = cursor.getDouble(cursor.getColumnIndexOrThrow("CityLatitude"));
        row.cityLongitude = cursor.getDouble(cursor.getColumnIndexOrThrow("CityLongitude"));
        row.hasStreet = cursor.getInt(cursor.getColumnIndexOrThrow("HasStreet")) != 0;
        row.streetId = cursor.getLong(cursor.getColumnIndexOrThrow("StreetId"));
        row.streetName = cursor.getString(cursor.getColumnIndexOrThrow("StreetName"));
        row.streetDetails = cursor.getString(cursor.getColumnIndexOrThrow("StreetDetails"));
        row.streetLatitude = cursor.getDouble(cursor.getColumnIndexOrThrow("StreetLatitude"));
        row.streetLongitude = cursor.getDouble(cursor.getColumnIndexOrThrow("StreetLongitude"));
        row.hasBuilding = cursor.getInt(cursor.getColumnIndexOrThrow("HasBuilding")) != 0;
        row.buildingId = cursor.getLong(cursor.getColumnIndexOrThrow("BuildingId"));
        row.buildingName = cursor.getString(cursor.getColumnIndexOrThrow("BuildingName"));
        row.buildingDetails = cursor.getString(cursor.getColumnIndexOrThrow("BuildingDetails"));
        row.buildingLatitude = cursor.getDouble(cursor.getColumnIndexOrThrow("BuildingLatitude"));
        row.buildingLongitude = cursor.getDouble(cursor.getColumnIndexOrThrow("BuildingLongitude"));
        return row;
    }

    /** Removes one entry. */
    public static void delete(Context context, long id) {
        get(context).getWritableDatabase().delete(TABLE, "_id = ?", new String[]{String.valueOf(id)});
    }

    /** Removes every entry. */
    public static void clear(Context context) {
        get(context).getWritableDatabase().delete(TABLE, null, null);
    }
}
