/*
 * Clears the selected street and also the selected building; the building search is scoped by
 * selectedStreet.id. The street button stays enabled and only gets its prompt back, while the
 * building button is disabled, greyed and relabelled.
 */
package org.prirerel.mapyourtown;

import android.view.View;
import android.widget.Button;

import resources.ResourceLookup;

class ResetStreetButtonsListener implements View.OnClickListener {
    final SearchMenuClickListener searchMenu;
    final Button streetButton;
    final Button buildingButton;

    ResetStreetButtonsListener(SearchMenuClickListener owner, Button streetButton, Button buildingButton) {
        searchMenu = owner;
        this.streetButton = streetButton;
        this.buildingButton = buildingButton;
    }

    public void onClick(View v) {
        // The selection fields are cleared outside the try blocks, so they are reset even if a
        // resource lookup fails.
        searchMenu.mainActivity.selectedStreet = null;
        try {
            this.streetButton.setText(ResourceLookup.getStringId("choose_street"));
        } catch (ResourceLookup.ResourceNotFoundException e) {
            e.printStackTrace();
        }
        searchMenu.mainActivity.selectedBuilding = null;
        // The button stays disabled until StreetItemClickListener enables it for a street that has
        // buildings.
        this.buildingButton.setEnabled(false);
        try {
            // A missing colour id also skips the label reset in this try.
            this.buildingButton.setTextColor(searchMenu.mainActivity.getResources().getColor(ResourceLookup.getColorId("button_pressed_dark")));
            this.buildingButton.setText(ResourceLookup.getStringId("choose_building"));
        } catch (ResourceLookup.ResourceNotFoundException e2) {
            e2.printStackTrace();
        }
    }
}
