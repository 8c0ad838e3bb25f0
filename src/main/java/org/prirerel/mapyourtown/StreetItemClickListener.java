package org.prirerel.mapyourtown;

import android.view.View;
import android.widget.AdapterView;

import resources.ResourceLookup;

import java.util.ArrayList;

import app.geo.AddressItem;
import app.geo.GeoDatabase;

/**
 * Stores the tapped street, shows it on the button and reveals the street clear button.
 */
class StreetItemClickListener implements AdapterView.OnItemClickListener {
    final StreetSearchDialogListener owner;
    final ArrayList results;

    StreetItemClickListener(StreetSearchDialogListener owner,ArrayList results) {
        this.owner = owner;
        this.results = results;
    }

    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        owner.group.mainActivity.streetDialogOpen = Boolean.FALSE;
        owner.group.mainActivity.streetDialog.dismiss();
        AddressItem selectedItem = (AddressItem) results.get(pos);
        owner.group.mainActivity.selectedStreet = selectedItem;
        owner.streetButton.setText(selectedItem.name);
        // The building button is enabled only when this street has buildings; otherwise it is left
        // as it was.
        if (GeoDatabase.hasBuildings(owner.group.mainActivity.getAddressDatabaseFile(),owner.group.mainActivity.selectedRegion.additional, owner.group.mainActivity.selectedStreet.id)) {
            owner.buildingButton.setEnabled(true);
            try {
                owner.buildingButton.setTextColor(owner.group.mainActivity.getResources().getColor(ResourceLookup.getColorId("white")));
            } catch (ResourceLookup.ResourceNotFoundException e) {
                e.printStackTrace();
            }
        }
        owner.streetClearButton.setVisibility(View.VISIBLE);
        // Empties the list shared with the dialog's adapter and watcher.
        results.clear();
    }
}
