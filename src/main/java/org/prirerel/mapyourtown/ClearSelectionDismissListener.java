package org.prirerel.mapyourtown;

import android.app.Dialog;
import android.view.View;

/**
 * Clears the chosen city and street, then closes the dialog.
 */
class ClearSelectionDismissListener implements android.view.View.OnClickListener {
    final AddressSearchListener group;
    final Dialog dialog;

    ClearSelectionDismissListener(AddressSearchListener owner,Dialog dialog) {
        group = owner;
        this.dialog = dialog;
    }

    public void onClick(View v) {
        group.activity.selectedCity = null;
        group.activity.selectedStreet = null;
        this.dialog.dismiss();
    }
}
