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
    final AddressSearchListener group;
    final Dialog dialog;

    NavigateToSelectionListener(AddressSearchListener owner, Dialog dialog) {
        group = owner;
        this.dialog = dialog;
    }

    public void onClick(View v) {
        this.dialog.dismiss();
        // A different region needs its own map data. The map layer is replaced by one for the new
        // region and re-added at the old index, so overlays stay above it.
        if (!group.activity.selectedRegion.code.equals(group.activity.loadedRegion.code)) {
            int pos = ((LayerManager) group.activity.layerManagers.get(0)).getLayers().indexOf(group.activity.mapLayer);
            ((LayerManager) group.activity.layerManagers.get(0)).getLayers().remove(group.activity.mapLayer);
            // Must run before createTileRendererLayer, which reads mapDataStore.
            group.activity.reloadMapData();
            group.activity.mapLayer = group.activity.createTileRendererLayer(group.activity.tileCache, (MapViewPosition) group.activity.mapViewPositions.get(0), group.activity.mapDataStore, group.activity.getRenderTheme(), false, true);
            ((LayerManager) group.activity.layerManagers.get(0)).getLayers().add(pos, group.activity.mapLayer);
            group.activity.loadedRegion = group.activity.selectedRegion;
            group.activity.onRegionChanged();
        }
        if (group.activity.selectedBuilding != null) {
            // Building is checked first, at zoom 18, then street at 17 and city at 12. The label
            // also reads selectedStreet, so a street must be selected whenever a building is.
            org.mapsforge.core.model.MapPosition mapPosition = new org.mapsforge.core.model.MapPosition(new org.mapsforge.core.model.LatLong(group.activity.selectedBuilding.latitude, group.activity.selectedBuilding.longitude), (byte) 18);
            group.activity.mapView.getModel().mapViewPosition.setMapPosition(mapPosition);
            TextView tv = new TextView(group.activity);
            try {
                ViewBitmapUtils.setBackground(tv,group.activity.getResources().getDrawable(ResourceLookup.getDrawableId("balloon_overlay_unfocused")));
            } catch (ResourceLookup.ResourceNotFoundException e) {
                e.printStackTrace();
            }
            // 17 is Gravity.CENTER and -16777216 is 0xFF000000, opaque black.
            tv.setGravity(17);
            tv.setMaxEms(20);
            tv.setTextSize(15);
            tv.setTextColor(-16777216);
            tv.setText(group.activity.selectedStreet.name+" ," + group.activity.selectedBuilding.name);
            group.activity.balloonBitmap = ViewBitmapUtils.viewToBitmap(group.activity, tv);
            // Keeps the ref-counted bitmap alive while the activity holds it.
            group.activity.balloonBitmap.incrementRefCount();
            // A negative half height shifts the centred bitmap up so its bottom edge sits on the
            // point, e.g. 60 px tall gives -30.
            BalloonMarker marker = new BalloonMarker(this,mapPosition.latLong, group.activity.balloonBitmap, 0, (-group.activity.balloonBitmap.getHeight()) / 2);
            ((LayerManager) group.activity.layerManagers.get(0)).getLayers().add(marker);
        } else if (group.activity.selectedStreet != null) {
            org.mapsforge.core.model.MapPosition mapPosition2 = new org.mapsforge.core.model.MapPosition(new org.mapsforge.core.model.LatLong(group.activity.selectedStreet.latitude, group.activity.selectedStreet.longitude), (byte) 17);
            group.activity.mapView.getModel().mapViewPosition.setMapPosition(mapPosition2);
        } else if (group.activity.selectedCity != null) {
            org.mapsforge.core.model.MapPosition mapPosition3 = new org.mapsforge.core.model.MapPosition(new org.mapsforge.core.model.LatLong(group.activity.selectedCity.latitude, group.activity.selectedCity.longitude), (byte) 12);
            group.activity.mapView.getModel().mapViewPosition.setMapPosition(mapPosition3);
        }
    }
}
