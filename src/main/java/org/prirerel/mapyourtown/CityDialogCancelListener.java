/*
 * Clears the activity's cityDialogShown flag when the city dialog is cancelled, so the dialog can
 * be shown again.
 */
package org.prirerel.mapyourtown;

import android.content.DialogInterface;

class CityDialogCancelListener implements DialogInterface.OnCancelListener{
    final SearchDialogClickListener owner;

    CityDialogCancelListener(SearchDialogClickListener owner){
        this.owner = owner;
    }

    public void onCancel(DialogInterface dialog) {
        owner.searchMenu.mainActivity.cityDialogShown = false;
    }
}
