/*
 * Clears the activity's buildingDialogOpen flag when the building dialog is cancelled, for example
 * by the back key, so the building search can be opened again.
 */
package org.prirerel.mapyourtown;

import android.content.DialogInterface;

class BuildingDialogCancelListener implements DialogInterface.OnCancelListener {
    final BuildingSearchDialogListener owner;

    BuildingDialogCancelListener(BuildingSearchDialogListener owner){
        this.owner = owner;
    }

    public void onCancel(DialogInterface dialog) {
        owner.searchMenu.mainActivity.buildingDialogOpen = false;
    }
}
