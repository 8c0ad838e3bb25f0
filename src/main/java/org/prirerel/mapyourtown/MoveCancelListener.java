package org.prirerel.mapyourtown;

import android.content.DialogInterface;

/**
 * Handles the cancel button of the move warning dialog: the dialog is cancelled and nothing is
 * moved.
 */
class MoveCancelListener implements DialogInterface.OnClickListener {
    final StorageItemClickListener listener;
    final StorageActivity activity;

    MoveCancelListener(final StorageItemClickListener listener, final StorageActivity activity) {
        this.listener = listener;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
    }
}
