/*
 * Lets the user pick where map files are stored. onCreate reads the saved maps path from
 * HistoryManager, totals the bytes under it, and fills a sticky-header list from StorageAdapter
 * whose taps go to a StorageItemClickListener. The activity also carries the state and helpers
 * that the move flow uses: the byte total, the progress dialog, the message dialog, and file copy
 * and delete.
 */
package org.prirerel.mapyourtown;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.widget.ListView;

import common.StorageAdapter;
import resources.ResourceLookup;

import app.geo.HistoryManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class StorageActivity extends Activity {

    StickyListHeadersListView listView;
    HistoryManager storageHelper;
    /**
     * Bytes under the maps root, set once in onCreate and compared with a tapped location's size.
     */
    long storageSize = 0;
    ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        try {

            setContentView(ResourceLookup.layoutId("activity_selectstorage"));

        } catch (ResourceLookup.ResourceNotFoundException e) {

            e.printStackTrace();

        }

        storageHelper = HistoryManager.load(StorageActivity.this);
        // Later joined directly with file names in copyFile and removeFile, so it acts as a folder
        // prefix ending in a separator.
        final String rootPath = storageHelper.path;
        final File rootDir = new File(rootPath);

        storageSize = directorySize(rootDir);

        try {

            listView = (StickyListHeadersListView) findViewById(ResourceLookup.viewId("oamStorageList"));

        } catch (ResourceLookup.ResourceNotFoundException e) {

            e.printStackTrace();

        }

        StorageAdapter adapter = new StorageAdapter(this, rootPath);

        listView.setAdapter(adapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setOnItemClickListener(new StorageItemClickListener(this, rootPath, rootDir));

    }

    /**
     * The OK button finishes the activity, so every message shown this way also closes the screen;
     * if the "ok" lookup fails, the button has no label.
     */
    static void showMessage(final StorageActivity activity, String text) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setMessage(text);

        String okButtonName = null;

        try {

            okButtonName = activity.getResources().getString(ResourceLookup.stringId("ok"));

        } catch (ResourceLookup.ResourceNotFoundException e) {

            e.printStackTrace();

        }

        builder.setNeutralButton(okButtonName, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {

                activity.finish();

            }

        });

        AlertDialog messageDialog = builder.create();

        messageDialog.show();

    }

    /**
     * source is a folder prefix ending in a separator; the result of delete() is not checked, and
     * errors are only logged.
     */
    final void removeFile(String source, String fileName) {

        try {

            File toDelete = new File(source + fileName);

            toDelete.delete();

        } catch (Exception e) {

            Log.e("tag", e.getMessage());

        }

    }

    /**
     * Recursive byte total of all regular files, subfolders included; a directory that does not
     * exist or can't be listed counts as 0.
     */
    private static long directorySize(File directory) {

        long length = 0;

        if (directory.exists()) {

            File[] files = directory.listFiles();

            for (int i = 0; files != null && i < files.length; i++) {

                if (files[i].isDirectory()) {

                    // For a root holding a.map of 100 bytes and sub/b.ghz of 50 bytes, the sum is
                    // 100 + 50 = 150.
                    length += directorySize(files[i]);

                } else {

                    length += files[i].length();

                }
            }

        }

        return length;

    }

    /**
     * Moves one file: it creates the destination folder if needed, copies source + fileName to
     * destination + fileName, then deletes the source. An exception during the copy jumps past the
     * delete, so the original remains.
     */
    final void copyFile(String source, String fileName, String destination) {

        try {

            File destinationDirectory = new File(destination);

            if (!destinationDirectory.exists()) {

                destinationDirectory.mkdirs();

            }

            // Both streams are closed when the block ends, also when a read or write fails.
            try (InputStream in = new FileInputStream(source + fileName);
                 OutputStream out = new FileOutputStream(destination + fileName)) {

                byte[] buffer = new byte[1024];

                int read;

                // A 2,500-byte file is read as 1,024, 1,024 and 452 bytes, then read() returns -1;
                // only the count actually read is written.
                while ((read = in.read(buffer)) != -1) {

                    out.write(buffer, 0, read);

                }

                out.flush();

            }

            File toDelete = new File(source + fileName);

            toDelete.delete();

        } catch (FileNotFoundException e) {

            Log.e("tag", e.getMessage());

        } catch (Exception e) {

            Log.e("tag", e.getMessage());

        }

    }

}
