/*
 * Clears the activity's streetDialogOpen flag when the street dialog is cancelled, so the street
 * search can be opened again.
 */
package org.prirerel.mapyourtown;

import android.content.DialogInterface;

class StreetDialogCancelListener implements DialogInterface.OnCancelListener {
    final StreetSearchDialogListener owner;

    StreetDialogCancelListener(StreetSearchDialogListener owner){
        this.owner = owner;
    }

    public void onCancel(DialogInterface dialog) {
        owner.searchMenu.mainActivity.streetDialogOpen = false;
    }
}
