/*
 * Handles the city dialog's cancel button. It clears the activity's shown flag, so the city button
 * can open the dialog again, and then dismisses the dialog.
 */
package org.prirerel.mapyourtown;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener{
    final SearchDialogClickListener dialogListener;
    CancelClickListener(SearchDialogClickListener dialogListener){
        this.dialogListener=dialogListener;
    }

    public void onClick(DialogInterface dialog, int which) {
        dialogListener.searchMenu.mainActivity.cityDialogShown = false;
        dialog.dismiss();
    }
}
