/*
 * Item-click handler for the street dialog; it reads the list shared with the dialog's adapter and
 * StreetSearchWatcher.
 */
package org.prirerel.mapyourtown;

import android.view.View;
import android.widget.AdapterView;

import resources.ResourceLookup;

import java.util.ArrayList;

import app.geo.AddressItem;
import app.geo.GeoDatabase;

/**
 * Stores the tapped street, shows it on the button and reveals the to-map button.
 */
class StreetItemClickListener implements AdapterView.OnItemClickListener {
    final StreetSearchDialogListener owner;
    final ArrayList results;

    StreetItemClickListener(StreetSearchDialogListener owner,ArrayList results) {
        this.owner = owner;
        this.results = results;
    }

    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        // The flag is reset before dismissing so the street dialog can be opened again.
        owner.searchMenu.mainActivity.streetDialogOpen = false;
        owner.searchMenu.mainActivity.streetDialog.dismiss();
        // pos indexes the shared list, which the watcher refills in place, so it matches the rows
        // on screen; a name may carry an appended locality in parentheses, and the button then
        // shows that text.
        AddressItem selectedItem = (AddressItem) results.get(pos);
        owner.searchMenu.mainActivity.selectedStreet = selectedItem;
        owner.streetButton.setText(selectedItem.name);
        // The building button is enabled and turned white only when the address database lists
        // buildings for this street; otherwise it keeps its current state.
        if (GeoDatabase.hasBuildings(owner.searchMenu.mainActivity.getAddressDatabaseFile(),owner.searchMenu.mainActivity.selectedRegion.additional, owner.searchMenu.mainActivity.selectedStreet.id)) {
            owner.buildingButton.setEnabled(true);
            try {
                owner.buildingButton.setTextColor(owner.searchMenu.mainActivity.getResources().getColor(ResourceLookup.getColorId("white")));
            } catch (ResourceLookup.ResourceNotFoundException e) {
                e.printStackTrace();
            }
        }
        owner.toMapButton.setVisibility(View.VISIBLE);
        // The list is emptied once the choice is stored; the chosen item lives on in
        // selectedStreet.
        results.clear();
    }
}
