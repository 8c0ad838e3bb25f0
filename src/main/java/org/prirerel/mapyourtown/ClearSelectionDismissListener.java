package org.prirerel.mapyourtown;

import android.app.Dialog;
import android.view.View;

/**
 * Clears the chosen city and street, then closes the dialog.
 */
class ClearSelectionDismissListener implements android.view.View.OnClickListener {
    final SearchMenuClickListener group;
    final Dialog dialog;

    ClearSelectionDismissListener(SearchMenuClickListener owner,Dialog dialog) {
        group = owner;
        this.dialog = dialog;
    }

    public void onClick(View v) {
        group.mainActivity.selectedCity = null;
        group.mainActivity.selectedStreet = null;
        this.dialog.dismiss();
    }
}
