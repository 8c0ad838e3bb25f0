/*
 * Button handler that clears the selected city and street, leaves selectedBuilding as it is, then
 * dismisses the dialog it was built with.
 */
package org.prirerel.mapyourtown;

import android.app.Dialog;
import android.view.View;

class ClearSelectionDismissListener implements android.view.View.OnClickListener {
    final SearchMenuClickListener searchMenu;
    final Dialog dialog;

    ClearSelectionDismissListener(SearchMenuClickListener owner,Dialog dialog) {
        searchMenu = owner;
        this.dialog = dialog;
    }

    public void onClick(View v) {
        searchMenu.mainActivity.selectedCity = null;
        searchMenu.mainActivity.selectedStreet = null;
        this.dialog.dismiss();
    }
}
