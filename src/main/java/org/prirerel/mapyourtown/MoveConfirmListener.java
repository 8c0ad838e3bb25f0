/*
 * Confirms a storage move: on a dialog click it shows a non-cancelable progress dialog on the
 * storage screen and hands the copying to a MoveMapsTask on a new thread. It passes itself to the
 * task, so the task can reach the chosen StorageItem, the activity and the click listener's source
 * folder.
 */
package org.prirerel.mapyourtown;

import android.app.ProgressDialog;
import android.content.DialogInterface;

import resources.ResourceLookup;
import common.StorageItem;

class MoveConfirmListener implements DialogInterface.OnClickListener {
    final StorageItemClickListener listener;
    final StorageActivity activity;
    final StorageItem item;

    MoveConfirmListener(final StorageItemClickListener listener, final StorageActivity activity, StorageItem item) {
        this.listener = listener;
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onClick(DialogInterface dialog, int id) {

        listener.storageActivity.progressDialog = new ProgressDialog(activity);
        listener.storageActivity.progressDialog.setCancelable(false);

        // If the message lookup fails, the exception is printed and the dialog is still shown,
        // only without text.
        try {

            listener.storageActivity.progressDialog.setMessage(listener.storageActivity.getResources().getString(ResourceLookup.stringId("moving_maps")));

        } catch (ResourceLookup.ResourceNotFoundException e) {

            e.printStackTrace();

        }

        listener.storageActivity.progressDialog.show();

        new Thread(new MoveMapsTask(this)).start();

    }
}
