/*
 * Clears only the selected building and restores the building button's prompt label; the button's
 * enabled state, its colour and the to-map button are left unchanged.
 */
package org.prirerel.mapyourtown;

import android.view.View;
import android.widget.Button;

import resources.ResourceLookup;

class ResetBuildingButtonListener implements View.OnClickListener {
        final SearchMenuClickListener searchMenu;
        final Button buildingButton;

        ResetBuildingButtonListener(SearchMenuClickListener owner,Button buildingButton){
            searchMenu = owner;
            this.buildingButton = buildingButton;
        }

        public void onClick(View v) {
            searchMenu.mainActivity.selectedBuilding = null;
            try {
                // If the string is missing, the old label stays even though the selection is
                // already cleared.
                this.buildingButton.setText(ResourceLookup.getStringId("choose_building"));
            } catch (ResourceLookup.ResourceNotFoundException e) {
                e.printStackTrace();
            }
        }
    }
