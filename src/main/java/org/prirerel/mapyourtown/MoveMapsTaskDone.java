package org.prirerel.mapyourtown;

/**
 * Runs on the UI thread when MoveMapsTask has finished: closes the progress dialog and the storage
 * screen.
 */
class MoveMapsTaskDone implements Runnable {
    final MoveMapsTask task;

    MoveMapsTaskDone(final MoveMapsTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        StorageActivity activity = task.confirmListener.listener.storageActivity;
        activity.progressDialog.dismiss();
        activity.finish();
    }
}
