/*
 * Keeps the app settings in one private SharedPreferences file, "settings", along with the
 * favourites of each map, stored as a Gson JSON array under a key per map. load builds a new
 * instance from the stored keys, filling in defaults, and save writes every field back in one
 * apply, so a changed field lasts only once save is called. The favourite methods each read the
 * whole list, change it and write the whole list back; update and remove find the entry by exact
 * latitude and longitude.
 */
package app.geo;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import common.FavoriteItem;

import org.prirerel.mapyourtown.TownMapApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's stored state in SharedPreferences: map folder, purchase and rating flags, launch
 * count, the remembered city, and the favourites of each map.
 */
public class HistoryManager {

    /**
     * The same file holds both the settings and the favourites, so key names must not clash across
     * the two.
     */
    private static final String PREFS = "settings";
    /**
     * Prefix of each map's favourites key, e.g. map "town" is stored under "favorites_town".
     */
    private static final String FAVORITES = "favorites_";

    /** Map folder; ends with a separator. */
    public String path;
    public boolean purchased;
    public boolean rated;
    public boolean declined;
    public int launchCount;
    public String savedCityId;

    public static HistoryManager load(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        HistoryManager manager = new HistoryManager();
        // With no saved path, the default is the first external app folder, or the internal files
        // folder when there is none; this default is stored only once save runs.
        manager.path = prefs.getString("path", null);
        if (manager.path == null) {
            File[] dirs = TownMapApplication.getExternalDirs(context);
            File dir = dirs != null && dirs.length > 0 && dirs[0] != null ? dirs[0] : context.getFilesDir();
            manager.path = dir.getAbsolutePath() + File.separator;
        }
        manager.purchased = prefs.getBoolean("purchased", false);
        manager.rated = prefs.getBoolean("rated", false);
        manager.declined = prefs.getBoolean("declined", false);
        manager.launchCount = prefs.getInt("launchCount", 0);
        manager.savedCityId = prefs.getString("savedCityId", null);
        return manager;
    }

    public void save(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("path", path)
                .putBoolean("purchased", purchased)
                .putBoolean("rated", rated)
                .putBoolean("declined", declined)
                .putInt("launchCount", launchCount)
                .putString("savedCityId", savedCityId)
                .apply();
    }

    /**
     * Returns a new empty list when the map has no key yet; otherwise Gson builds FavoriteItem
     * elements through the TypeToken, which indexOf relies on when it casts.
     */
    public List getFavorites(Context context, String mapName) {
        String json = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(FAVORITES + mapName, null);
        if (json == null) {
            return new ArrayList();
        }
        return new Gson().fromJson(json, new TypeToken<ArrayList<FavoriteItem>>() {}.getType());
    }

    public void addFavorite(Context context, FavoriteItem item, String mapName) {
        // No duplicate check: adding the same coordinates twice stores two entries, and update or
        // remove then acts on the first one.
        List favorites = getFavorites(context, mapName);
        favorites.add(item);
        saveFavorites(context, favorites, mapName);
    }

    public void updateFavorite(Context context, FavoriteItem newItem, FavoriteItem oldItem, String mapName) {
        List favorites = getFavorites(context, mapName);
        // When no stored entry matches, nothing is written.
        int index = indexOf(favorites, oldItem);
        if (index >= 0) {
            favorites.set(index, newItem);
            saveFavorites(context, favorites, mapName);
        }
    }

    public void removeFavorite(Context context, FavoriteItem item, String mapName) {
        List favorites = getFavorites(context, mapName);
        int index = indexOf(favorites, item);
        if (index >= 0) {
            favorites.remove(index);
            saveFavorites(context, favorites, mapName);
        }
    }

    // A favourite is known by its position.
    private static int indexOf(List favorites, FavoriteItem item) {
        // Scans in stored order and returns the first entry whose coordinates are exactly equal
        // (==), or -1.
        for (int i = 0; i < favorites.size(); i++) {
            FavoriteItem favorite = (FavoriteItem) favorites.get(i);
            if (favorite.getLatitude() == item.getLatitude() && favorite.getLongitude() == item.getLongitude()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk later, so the next
     * getFavorites already sees the change.
     */
    private static void saveFavorites(Context context, List favorites, String mapName) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(FAVORITES + mapName, new Gson().toJson(favorites)).apply();
    }
}
