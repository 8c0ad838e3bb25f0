/*
 * Item-click handler for the building dialog; it reads the same list that the dialog's adapter and
 * text watcher share.
 */
package org.prirerel.mapyourtown;

import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

import app.geo.AddressItem;

/**
 * Stores the tapped building, shows it on the button and reveals the to-map button.
 */
class BuildingItemClickListener implements AdapterView.OnItemClickListener {
    final BuildingSearchDialogListener owner;
    /**
     * The list shared with the adapter and BuildingSearchWatcher, which refills it in place, so
     * pos always indexes the rows currently shown.
     */
    final ArrayList results;

    BuildingItemClickListener(BuildingSearchDialogListener owner,ArrayList results) {
        this.owner = owner;
        this.results = results;
    }

    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        // The flag is reset before dismissing so that a later tap on the building button reopens
        // the dialog.
        owner.searchMenu.mainActivity.buildingDialogOpen = false;
        owner.searchMenu.mainActivity.buildingDialog.dismiss();
        AddressItem selectedItem = (AddressItem) results.get(pos);
        owner.searchMenu.mainActivity.selectedBuilding = selectedItem;
        owner.buildingButton.setText(selectedItem.name);
        owner.toMapButton.setVisibility(View.VISIBLE);
        // The shared list is emptied once the choice is stored; the chosen item stays reachable
        // through selectedBuilding.
        results.clear();
    }
}
