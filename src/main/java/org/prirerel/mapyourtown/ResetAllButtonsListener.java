/*
 * Button handler that empties the whole search selection. City, street and building are cleared in
 * that order, the street and building buttons are disabled, greyed and relabelled, and the to-map
 * button is hidden.
 */
package org.prirerel.mapyourtown;

import android.view.View;
import android.widget.Button;

import resources.ResourceLookup;

class ResetAllButtonsListener implements View.OnClickListener {
    final SearchMenuClickListener searchMenu;
    final Button cityButton;
    final Button streetButton;
    final Button buildingButton;
    final Button toMapButton;

    ResetAllButtonsListener(SearchMenuClickListener owner, Button cityButton, Button streetButton, Button buildingButton, Button toMapButton) {
        searchMenu = owner;
        this.cityButton = cityButton;
        this.streetButton = streetButton;
        this.buildingButton = buildingButton;
        this.toMapButton = toMapButton;
    }

    public void onClick(View v) {
        searchMenu.mainActivity.selectedCity = null;
        // Each button has its own try, so a missing resource skips only that button's update; the
        // selection field before it is cleared regardless.
        try {
            // setText with a resource id loads the string itself.
            this.cityButton.setText(ResourceLookup.getStringId("choose_city"));
        } catch (ResourceLookup.ResourceNotFoundException e) {
            e.printStackTrace();
        }
        searchMenu.mainActivity.selectedStreet = null;
        this.streetButton.setEnabled(false);
        try {
            // If the colour lookup fails, the label reset after it in the same try is skipped too.
            this.streetButton.setTextColor(searchMenu.mainActivity.getResources().getColor(ResourceLookup.getColorId("button_pressed_dark")));
            this.streetButton.setText(ResourceLookup.getStringId("choose_street"));
        } catch (ResourceLookup.ResourceNotFoundException e2) {
            e2.printStackTrace();
        }
        searchMenu.mainActivity.selectedBuilding = null;
        this.buildingButton.setEnabled(false);
        try {
            // The building button gets the same greyed colour as the street button.
            this.buildingButton.setTextColor(searchMenu.mainActivity.getResources().getColor(ResourceLookup.getColorId("button_pressed_dark")));
            this.buildingButton.setText(ResourceLookup.getStringId("choose_building"));
        } catch (ResourceLookup.ResourceNotFoundException e3) {
            e3.printStackTrace();
        }
        // INVISIBLE keeps the button's space in the layout.
        this.toMapButton.setVisibility(View.INVISIBLE);
    }
}
