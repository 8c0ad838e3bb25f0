package org.prirerel.mapyourtown;

import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.datastore.MultiMapDataStore;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.reader.MapFile;

import java.io.File;
import java.util.ArrayList;

import app.geo.AddressItem;
import app.geo.PoiType;
import org.prirerel.mapyourtown.maps.BaseActivity;
import org.prirerel.mapyourtown.maps.ImprovedMapFragment;
import org.prirerel.mapyourtown.maps.PoiFragment;
import org.prirerel.mapyourtown.maps.SearchFragment;
import resources.ResourceLookup;

/**
 * The launcher activity. Besides the tabs of BaseActivity it runs the dialog search menu, opened
 * by a long press on the map's search button: a street by city, street and building pickers, or
 * POIs by category. It holds what the menu's listeners read and set; the map members are the map
 * fragment's own objects, taken when the menu opens.
 */
public class MainActivity extends BaseActivity {

    /** The map fragment and its own map objects, as they are when the menu opens. */
    ImprovedMapFragment map;
    ArrayList layerManagers;
    ArrayList mapViewPositions;
    TileCache tileCache;
    MapView mapView;
    TileRendererLayer mapLayer;
    MultiMapDataStore mapDataStore;
    /** The region (map) whose data is loaded. */
    AddressItem loadedRegion;

    /** The region searched in and the city, street and building picked there. */
    AddressItem selectedRegion, selectedCity, selectedStreet, selectedBuilding;
    /** Name language of the map and the search: "default" or a language code. */
    String database = "default";
    /** Length of the text typed in the open picker. */
    int searchTextLength;
    /** POI types of the loaded region, read at the first POI search. */
    ArrayList<PoiType> poiTypes;
    boolean cityDialogShown, streetDialogOpen, buildingDialogOpen;
    AlertDialog cityDialog, streetDialog, buildingDialog;
    /** The label drawn above the chosen building. */
    Bitmap balloonBitmap;

    @Override
    protected void onStart() {
        super.onStart();
        findViewById(ResourceLookup.id("imageSearch")).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showSearchMenu();
                return true;
            }
        });
    }

    /**
     * Offers street search and POI search. Like the search button's tap, it does nothing while no
     * map is loaded.
     */
    void showSearchMenu() {
        bindMap();
        if (loadedRegion == null) {
            return;
        }
        String[] items = new String[] { getResources().getString(ResourceLookup.stringId("SearchStreet")),
                getResources().getString(ResourceLookup.stringId("SearchPOI")) };
        new AlertDialog.Builder(this).setTitle(ResourceLookup.stringId("Search"))
                .setItems(items, new SearchMenuClickListener(this, items)).show();
    }

    /**
     * Takes the map fragment's objects and name language, and hands the loaded map and the map
     * positions on to the search pages, as the search button's tap does.
     */
    private void bindMap() {
        map = (ImprovedMapFragment) getSupportFragmentManager().findFragmentById(ResourceLookup.id("mapFragment"));
        layerManagers = map.layerManagers;
        mapViewPositions = map.positionList;
        tileCache = map.tileCache;
        mapView = map.mapView;
        mapLayer = map.mapLayer;
        mapDataStore = map.dataStore;
        loadedRegion = map.currentMap;
        database = PreferenceManager.getDefaultSharedPreferences(this).getString("language_map", "default");
        onPointSelected(loadedRegion);
        onLayersChanged(mapViewPositions);
    }

    /** The folder holding the maps and their address databases. */
    File getAddressDatabaseFile() {
        return getPurchaseFile();
    }

    /** Opens the selected region's map, in the name language, as the new map data. */
    void reloadMapData() {
        File file = new File(getAddressDatabaseFile(), selectedRegion.additional + ".map");
        map.mapFile = database.equals("default") ? new MapFile(file) : new MapFile(file, database);
        mapDataStore = new MultiMapDataStore(MultiMapDataStore.DataPolicy.RETURN_ALL);
        mapDataStore.addMapDataStore(map.mapFile, false, false);
    }

    /**
     * The selected region is loaded now: the map fragment takes its layer, data and region, and
     * the POI types of the old region are dropped.
     */
    void onRegionChanged() {
        map.mapLayer = mapLayer;
        map.dataStore = mapDataStore;
        map.currentMap = loadedRegion;
        poiTypes = null;
        onPointSelected(loadedRegion);
    }

    /**
     * Brings the POI page of the search tab to the front with its result list in view, as a tap
     * on a category there does, and returns it.
     */
    PoiFragment showPoiPage() {
        onMapCleared();
        ViewPager pager = SearchFragment.viewPager;
        PagerAdapter pages = pager.getAdapter();
        pager.setCurrentItem(0);
        pages.startUpdate(pager);
        PoiFragment page = (PoiFragment) pages.instantiateItem(pager, 0);
        pages.finishUpdate(pager);
        page.getView().findViewById(ResourceLookup.id("linearLayoutPoi")).setVisibility(View.GONE);
        page.getView().findViewById(ResourceLookup.id("linearLayoutPoiData")).setVisibility(View.VISIBLE);
        return page;
    }
}
