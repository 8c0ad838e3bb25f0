package listeners;

import app.geo.AddressItem;

/**
 * What the search pages ask of the map: show a place or a found address, refresh it, show POIs.
 */
public interface MapListener {

    void onLocationSelected(String name, double latitude, double longitude);

    void onRegionChanged(AddressItem map, AddressItem city, AddressItem street, AddressItem building);

    void onMapUpdate();

    void onMapRefresh();

    void onPoiToggle(boolean checked);
}
