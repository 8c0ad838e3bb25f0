/*
 * Map marker that removes itself from the map when its bitmap is tapped, and consumes long presses
 * that land on the bitmap.
 */
package org.prirerel.mapyourtown;

import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.layer.LayerManager;
import org.mapsforge.map.layer.overlay.Marker;

class BalloonMarker extends Marker {
    final NavigateToSelectionListener owner;

    BalloonMarker(NavigateToSelectionListener owner,org.mapsforge.core.model.LatLong p_latLong, org.mapsforge.core.graphics.Bitmap p_bitmap, int p_horizontalOffset, int p_verticalOffset){
        super(p_latLong,p_bitmap,p_horizontalOffset,p_verticalOffset);
        this.owner = owner;
    }

    @Override
    public boolean onLongPress(LatLong tapLatLong, Point thisXY, Point tapXY) {
        // This returns true only when the press hits the bitmap, so presses elsewhere still reach
        // other layers.
        if (contains(thisXY, tapXY)) {
            return true;
        }
        return false;
    }

    @Override
    public boolean onTap(LatLong tapLatLong, Point thisXY, Point tapXY) {
        // The marker removes itself through its owner's activity but returns false, so the tap
        // still passes on to other layers.
        if (contains(thisXY, tapXY)) {
            ((LayerManager) owner.searchMenu.mainActivity.layerManagers.get(0)).getLayers().remove(this);
        }
        return false;
    }
}
