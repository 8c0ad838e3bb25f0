/*
 * Moves the map to the current search selection after dismissing the search dialog. If the
 * selected region differs from the loaded one, the tile layer is first rebuilt over the new
 * region's map data. Then the most specific selection wins: a building is centred at zoom 18 and
 * gets a text balloon marker, otherwise a street at zoom 17, otherwise a city at zoom 12. With
 * none of them set, only the region check runs.
 */
package org.prirerel.mapyourtown;

import android.app.Dialog;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import resources.ResourceLookup;

import org.mapsforge.map.layer.LayerManager;
import org.mapsforge.map.model.MapViewPosition;

import app.geo.ViewBitmapUtils;

class NavigateToSelectionListener implements View.OnClickListener {
    final SearchMenuClickListener searchMenu;
    final Dialog dialog;

    NavigateToSelectionListener(SearchMenuClickListener owner, Dialog dialog) {
        searchMenu = owner;
        this.dialog = dialog;
    }

    public void onClick(View v) {
        this.dialog.dismiss();
        // Regions are compared by their additional field, so selectedRegion and loadedRegion must
        // both be non-null here.
        if (!searchMenu.mainActivity.selectedRegion.additional.equals(searchMenu.mainActivity.loadedRegion.additional)) {
            // The old layer's index is taken before removal so the new tile layer goes into the
            // same place in the layer order, keeping layers above it, such as markers, on top.
            int pos = ((LayerManager) searchMenu.mainActivity.layerManagers.get(0)).getLayers().indexOf(searchMenu.mainActivity.mapLayer);
            ((LayerManager) searchMenu.mainActivity.layerManagers.get(0)).getLayers().remove(searchMenu.mainActivity.mapLayer);
            // Map data is reloaded between removing the old layer and creating the new one, so
            // createTileLayer reads the new region's mapDataStore.
            searchMenu.mainActivity.reloadMapData();
            searchMenu.mainActivity.mapLayer = searchMenu.mainActivity.map.createTileLayer(searchMenu.mainActivity.tileCache, (MapViewPosition) searchMenu.mainActivity.mapViewPositions.get(0), searchMenu.mainActivity.mapDataStore, searchMenu.mainActivity.map.createRenderTheme(), false, true);
            ((LayerManager) searchMenu.mainActivity.layerManagers.get(0)).getLayers().add(pos, searchMenu.mainActivity.mapLayer);
            // loadedRegion changes only once the new layer is in place, and onRegionChanged runs
            // after that.
            searchMenu.mainActivity.loadedRegion = searchMenu.mainActivity.selectedRegion;
            searchMenu.mainActivity.onRegionChanged();
        }
        if (searchMenu.mainActivity.selectedBuilding != null) {
            org.mapsforge.core.model.MapPosition mapPosition = new org.mapsforge.core.model.MapPosition(new org.mapsforge.core.model.LatLong(searchMenu.mainActivity.selectedBuilding.latitude, searchMenu.mainActivity.selectedBuilding.longitude), (byte) 18);
            searchMenu.mainActivity.mapView.getModel().mapViewPosition.setMapPosition(mapPosition);
            TextView tv = new TextView(searchMenu.mainActivity);
            try {
                ViewBitmapUtils.setBackground(tv,searchMenu.mainActivity.getResources().getDrawable(ResourceLookup.getDrawableId("balloon_overlay_unfocused")));
            } catch (ResourceLookup.ResourceNotFoundException e) {
                e.printStackTrace();
            }
            tv.setGravity(Gravity.CENTER);
            tv.setMaxEms(20);
            tv.setTextSize(15);
            tv.setTextColor(Color.BLACK);
            // The label gives the street, then the building, for example "Main Street ,12";
            // selectedStreet must be set whenever a building is.
            tv.setText(searchMenu.mainActivity.selectedStreet.name+" ," + searchMenu.mainActivity.selectedBuilding.name);
            // The balloon of an earlier selection leaves the map, and its bitmap loses the
            // activity's reference.
            for (org.mapsforge.map.layer.Layer layer : ((LayerManager) searchMenu.mainActivity.layerManagers.get(0)).getLayers()) {
                if (layer instanceof BalloonMarker) {
                    ((LayerManager) searchMenu.mainActivity.layerManagers.get(0)).getLayers().remove(layer);
                    layer.onDestroy();
                }
            }
            if (searchMenu.mainActivity.balloonBitmap != null) searchMenu.mainActivity.balloonBitmap.decrementRefCount();
            searchMenu.mainActivity.balloonBitmap = ViewBitmapUtils.viewToBitmap(searchMenu.mainActivity, tv);
            // The activity takes its own reference on the new bitmap; the decrement above releases
            // it on the next building navigation.
            searchMenu.mainActivity.balloonBitmap.incrementRefCount();
            // A vertical offset of minus half the bitmap height raises the balloon so its lower
            // edge sits on the building; a 61 px bitmap gives (-61)/2 = -30 under Java's
            // truncating division.
            BalloonMarker marker = new BalloonMarker(this,mapPosition.latLong, searchMenu.mainActivity.balloonBitmap, 0, (-searchMenu.mainActivity.balloonBitmap.getHeight()) / 2);
            ((LayerManager) searchMenu.mainActivity.layerManagers.get(0)).getLayers().add(marker);
        } else if (searchMenu.mainActivity.selectedStreet != null) {
            // This branch is reached only when no building is selected.
            org.mapsforge.core.model.MapPosition mapPosition = new org.mapsforge.core.model.MapPosition(new org.mapsforge.core.model.LatLong(searchMenu.mainActivity.selectedStreet.latitude, searchMenu.mainActivity.selectedStreet.longitude), (byte) 17);
            searchMenu.mainActivity.mapView.getModel().mapViewPosition.setMapPosition(mapPosition);
        } else if (searchMenu.mainActivity.selectedCity != null) {
            // The city view is used only when neither a building nor a street is selected.
            org.mapsforge.core.model.MapPosition mapPosition = new org.mapsforge.core.model.MapPosition(new org.mapsforge.core.model.LatLong(searchMenu.mainActivity.selectedCity.latitude, searchMenu.mainActivity.selectedCity.longitude), (byte) 12);
            searchMenu.mainActivity.mapView.getModel().mapViewPosition.setMapPosition(mapPosition);
        }
    }
}
