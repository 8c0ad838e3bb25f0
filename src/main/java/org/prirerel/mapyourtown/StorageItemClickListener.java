/*
 * Handles a tap on a storage location. It reads the tapped StorageItem and picks one of three
 * outcomes. If the current maps path already lies on that location, it shows a message. If the
 * location's size exceeds the bytes to move, it shows a warning dialog offering the move.
 * Otherwise it shows a not-enough-space message. Confirming the warning hands this listener, the
 * activity and the item to MoveConfirmListener.
 */
package org.prirerel.mapyourtown;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;

import resources.ResourceLookup;
import common.StorageItem;

import java.io.File;

class StorageItemClickListener implements AdapterView.OnItemClickListener {

    final StorageActivity storageActivity;
    /**
     * rootPath and rootDir name the maps folder read in onCreate and serve as the source of the
     * move.
     */
    final String rootPath;
    final File rootDir;

    StorageItemClickListener(final StorageActivity storageActivity, final String rootPath, final File rootDir) {

        this.storageActivity = storageActivity;
        this.rootPath = rootPath;
        this.rootDir = rootDir;

    }

    @Override
    public void onItemClick(AdapterView adapter, View view, int position, long id) {

        final StorageActivity activity = storageActivity;

        StorageItem currentItem = (StorageItem) activity.listView.getItemAtPosition(position);

        // A substring test: root "/storage/emulated/0/Android/data/<package>/" contains item path
        // "/storage/emulated/0/", so that location counts as already set.
        if (rootPath.contains(currentItem.path)) {

            //already set
            try {

                String alreadySetMessage = activity.getResources().getString(ResourceLookup.stringId("storage_already_set"));

                StorageActivity.showMessage(activity, alreadySetMessage);

            } catch (ResourceLookup.ResourceNotFoundException e) {

                e.printStackTrace();

            }

        } else {

            // storageSize is the byte total under rootPath; equal sizes fall to the
            // not-enough-space branch.
            if (currentItem.size > storageActivity.storageSize) {

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                String storageAlertText = null;
                String storageAlertTitle = null;
                String storageAlertConfirm = null;
                String storageAlertDecline = null;

                // A failed lookup skips the strings after it in this block, which then stay null.
                try {

                    storageAlertText = activity.getResources().getString(ResourceLookup.stringId("storage_move_file"));
                    storageAlertTitle = activity.getResources().getString(ResourceLookup.stringId("warning"));
                    storageAlertConfirm = activity.getResources().getString(ResourceLookup.stringId("ok"));

                } catch (ResourceLookup.ResourceNotFoundException e) {

                    e.printStackTrace();

                }

                builder.setMessage(storageAlertText);
                builder.setTitle(storageAlertTitle);
                builder.setNeutralButton(storageAlertConfirm, new MoveConfirmListener(StorageItemClickListener.this, activity, currentItem));

                try {

                    storageAlertDecline = activity.getResources().getString(ResourceLookup.stringId("cancel"));

                } catch (ResourceLookup.ResourceNotFoundException e) {

                    e.printStackTrace();

                }

                // The cancel-labelled button is wired to MoveCancelListener.
                builder.setPositiveButton(storageAlertDecline, new MoveCancelListener(StorageItemClickListener.this, activity));
                builder.create().show();

            } else {

                String notEnoughSpaceText = null;

                try {

                    notEnoughSpaceText = activity.getResources().getString(ResourceLookup.stringId("storage_enough_memory"));

                } catch (ResourceLookup.ResourceNotFoundException e) {

                    e.printStackTrace();

                }

                StorageActivity.showMessage(activity, notEnoughSpaceText);

            }

        }

    }
}
