package org.prirerel.mapyourtown;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import resources.ResourceLookup;

import org.mapsforge.map.layer.LayerManager;
import org.mapsforge.map.model.MapViewPosition;

import app.geo.ViewBitmapUtils;

/**
 * Dismisses the dialog and centres the map on the most specific selection.
 */
class NavigateToSelectionListener implements View.OnClickListener {
    final SearchMenuClickListener group;
    final Dialog dialog;

    NavigateToSelectionListener(SearchMenuClickListener owner, Dialog dialog) {
        group = owner;
        this.dialog = dialog;
    }

    public void onClick(View v) {
        this.dialog.dismiss();
        // A different region needs its own map data. The map layer is replaced by one for the new
        // region and re-added at the old index, so overlays stay above it.
        if (!group.mainActivity.selectedRegion.additional.equals(group.mainActivity.loadedRegion.additional)) {
            int pos = ((LayerManager) group.mainActivity.layerManagers.get(0)).getLayers().indexOf(group.mainActivity.mapLayer);
            ((LayerManager) group.mainActivity.layerManagers.get(0)).getLayers().remove(group.mainActivity.mapLayer);
            // Must run before createTileRendererLayer, which reads mapDataStore.
            group.mainActivity.reloadMapData();
            group.mainActivity.mapLayer = group.mainActivity.map.createTileLayer(group.mainActivity.tileCache, (MapViewPosition) group.mainActivity.mapViewPositions.get(0), group.mainActivity.mapDataStore, group.mainActivity.map.createRenderTheme(), false, true);
            ((LayerManager) group.mainActivity.layerManagers.get(0)).getLayers().add(pos, group.mainActivity.mapLayer);
            group.mainActivity.loadedRegion = group.mainActivity.selectedRegion;
            group.mainActivity.onRegionChanged();
        }
        if (group.mainActivity.selectedBuilding != null) {
            // Building is checked first, at zoom 18, then street at 17 and city at 12. The label
            // also reads selectedStreet, so a street must be selected whenever a building is.
            org.mapsforge.core.model.MapPosition mapPosition = new org.mapsforge.core.model.MapPosition(new org.mapsforge.core.model.LatLong(group.mainActivity.selectedBuilding.latitude, group.mainActivity.selectedBuilding.longitude), (byte) 18);
            group.mainActivity.mapView.getModel().mapViewPosition.setMapPosition(mapPosition);
            TextView tv = new TextView(group.mainActivity);
            try {
                ViewBitmapUtils.setBackground(tv,group.mainActivity.getResources().getDrawable(ResourceLookup.getDrawableId("balloon_overlay_unfocused")));
            } catch (ResourceLookup.ResourceNotFoundException e) {
                e.printStackTrace();
            }
            // 17 is Gravity.CENTER and -16777216 is 0xFF000000, opaque black.
            tv.setGravity(17);
            tv.setMaxEms(20);
            tv.setTextSize(15);
            tv.setTextColor(-16777216);
            tv.setText(group.mainActivity.selectedStreet.name+" ," + group.mainActivity.selectedBuilding.name);
            // The balloon of an earlier selection leaves the map, and its bitmap loses the
            // activity's reference.
            for (org.mapsforge.map.layer.Layer layer : ((LayerManager) group.mainActivity.layerManagers.get(0)).getLayers()) {
                if (layer instanceof BalloonMarker) {
                    ((LayerManager) group.mainActivity.layerManagers.get(0)).getLayers().remove(layer);
                    layer.onDestroy();
                }
            }
            if (group.mainActivity.balloonBitmap != null) group.mainActivity.balloonBitmap.decrementRefCount();
            group.mainActivity.balloonBitmap = ViewBitmapUtils.viewToBitmap(group.mainActivity, tv);
            // Keeps the ref-counted bitmap alive while the activity holds it.
            group.mainActivity.balloonBitmap.incrementRefCount();
            // A negative half height shifts the centred bitmap up so its bottom edge sits on the
            // point, e.g. 60 px tall gives -30.
            BalloonMarker marker = new BalloonMarker(this,mapPosition.latLong, group.mainActivity.balloonBitmap, 0, (-group.mainActivity.balloonBitmap.getHeight()) / 2);
            ((LayerManager) group.mainActivity.layerManagers.get(0)).getLayers().add(marker);
        } else if (group.mainActivity.selectedStreet != null) {
            org.mapsforge.core.model.MapPosition mapPosition2 = new org.mapsforge.core.model.MapPosition(new org.mapsforge.core.model.LatLong(group.mainActivity.selectedStreet.latitude, group.mainActivity.selectedStreet.longitude), (byte) 17);
            group.mainActivity.mapView.getModel().mapViewPosition.setMapPosition(mapPosition2);
        } else if (group.mainActivity.selectedCity != null) {
            org.mapsforge.core.model.MapPosition mapPosition3 = new org.mapsforge.core.model.MapPosition(new org.mapsforge.core.model.LatLong(group.mainActivity.selectedCity.latitude, group.mainActivity.selectedCity.longitude), (byte) 12);
            group.mainActivity.mapView.getModel().mapViewPosition.setMapPosition(mapPosition3);
        }
    }
}
