/*
 * Applies a city picked from the city dialog's list. It closes the dialog, stores the city, shows
 * its name, and unlocks the street and to-map buttons.
 */
package org.prirerel.mapyourtown;

import android.view.View;
import android.widget.AdapterView;

import resources.ResourceLookup;

import java.util.ArrayList;

import app.geo.AddressItem;

class SearchResultClickListener implements AdapterView.OnItemClickListener{
    final SearchDialogClickListener dialogListener;
    final ArrayList<AddressItem> results;
    SearchResultClickListener(SearchDialogClickListener dialogListener, ArrayList<AddressItem> results) {
        this.dialogListener=dialogListener;
        this.results=results;
    }
    
    public void onItemClick(AdapterView parent, View v, final int position, long id) {
        dialogListener.searchMenu.mainActivity.cityDialogShown = false;
        // The flag is cleared first, so the city button can open the dialog again.
        dialogListener.searchMenu.mainActivity.cityDialog.dismiss();

        // position indexes the shared results list, which the text watcher keeps in step with the
        // adapter shown. It must be read before the clear below.
        AddressItem city = results.get(position);
        dialogListener.searchMenu.mainActivity.selectedCity = city;
        dialogListener.cityButton.setText(city.name);
        dialogListener.streetButton.setEnabled(true);

        try {
            dialogListener.streetButton.setTextColor(dialogListener.searchMenu.mainActivity.getResources().getColor(ResourceLookup.colorId("white")));
        } catch (ResourceLookup.ResourceNotFoundException e) {
            e.printStackTrace();
        }

        dialogListener.toMapButton.setVisibility(View.VISIBLE);
        // Empties the list that is shared with the text watcher.
        results.clear();

    }

}
