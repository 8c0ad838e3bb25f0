/*
 * Cancel-button handler for the street dialog: it clears the open flag first and then dismisses,
 * so the street button can open a new dialog afterwards.
 */
package org.prirerel.mapyourtown;

import android.content.DialogInterface;

class StreetDialogNegativeListener implements DialogInterface.OnClickListener {
    final StreetSearchDialogListener owner;

    StreetDialogNegativeListener(StreetSearchDialogListener owner){
        this.owner = owner;
    }

    public void onClick(DialogInterface dialog, int which) {
        owner.searchMenu.mainActivity.streetDialogOpen = false;
        dialog.dismiss();
    }
}
