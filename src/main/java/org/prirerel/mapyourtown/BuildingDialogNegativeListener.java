/*
 * Cancel-button handler for the building dialog: it clears the open flag first and then dismisses,
 * so the building button can open a new dialog afterwards.
 */
package org.prirerel.mapyourtown;

import android.content.DialogInterface;

class BuildingDialogNegativeListener implements DialogInterface.OnClickListener {
    final BuildingSearchDialogListener owner;

    BuildingDialogNegativeListener(BuildingSearchDialogListener owner){
        this.owner = owner;
    }

    public void onClick(DialogInterface dialog, int which) {
        owner.searchMenu.mainActivity.buildingDialogOpen = false;
        dialog.dismiss();
    }
}
