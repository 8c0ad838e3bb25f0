/*
 * Moves the map files from the current maps folder to the chosen storage location on a worker
 * thread. It builds the app's folder under the chosen location, creates it when missing and
 * records it as the new maps path. It then copies each top-level .map, .smdb and .ghz file there,
 * and each copy also deletes its source. Each .ghz found in the new folder is then unpacked into a
 * "graph" subfolder. The run ends by posting a MoveMapsTaskDone to the UI thread.
 */
package org.prirerel.mapyourtown;

import com.graphhopper.util.Helper;
import com.graphhopper.util.Unzipper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class MoveMapsTask implements Runnable {
    final MoveConfirmListener confirmListener;

    MoveMapsTask(final MoveConfirmListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    @Override
    public void run() {

        // item.path is joined without a separator, so it must end with one; for example
        // "/storage/sdcard1/" gives "/storage/sdcard1/Android/data/<package>/".
        String newPath = confirmListener.item.path + "Android" + File.separator + "data" + File.separator + TownMapApplication.getAppPackage() + File.separator;

        File newDir = new File(newPath);

        if (!newDir.exists() || !newDir.isDirectory()) {

            newDir.mkdirs();

            if (!TownMapApplication.isDirWritable(newDir)) {

                if (TownMapApplication.getExternalDirs(confirmListener.activity).length > 0) {

                    TownMapApplication.isDirWritable(newDir);

                }

            }

        }

        // The new path is saved before any file is copied, so it stays recorded even if copying
        // later fails.
        if ((newDir.exists() && newDir.isDirectory()) || TownMapApplication.isDirWritable(newDir)) {

            confirmListener.listener.storageActivity.storageHelper.path = newPath;
            confirmListener.listener.storageActivity.storageHelper.save(confirmListener.activity);


            // A root that can't be listed (no storage permission) has nothing to move.
            if (((confirmListener.listener.rootDir.exists() && confirmListener.listener.rootDir.isDirectory()) || TownMapApplication.isDirWritable(confirmListener.listener.rootDir)) && confirmListener.listener.rootDir.listFiles() != null) {

                List<File> collectedMaps = new ArrayList<>();

                for (File file : confirmListener.listener.rootDir.listFiles()) {

                    // Only files directly in the root are taken; subfolders, including an earlier
                    // "graph" folder, are not moved.
                    if (!file.isDirectory() && (file.getName().endsWith(".map") || file.getName().endsWith(".smdb") || file.getName().endsWith(".ghz"))) {

                        collectedMaps.add(file);

                    }

                }

                Iterator<File> iterator = collectedMaps.iterator();

                while (iterator.hasNext()) {

                    File file = iterator.next();

                    // copyFile deletes the source after a complete copy, so each file here is
                    // moved; a file whose copy throws stays in the old folder.
                    confirmListener.listener.storageActivity.copyFile(confirmListener.listener.rootPath, file.getName(), newPath);

                }

                // reuses the already exhausted iterator, so no file is removed here
                while (iterator.hasNext()) {

                    File file = iterator.next();

                    confirmListener.listener.storageActivity.removeFile(confirmListener.listener.rootPath, file.getName());

                }

                //unzip graphhopper files
                File root = new File(newPath);
                File[] list = root.listFiles();

                for (File file : list) {

                    if (file.isFile() && file.getPath().endsWith(".ghz")) {

                        //strip the extension from the file name
                        String trimmedFileName = "";

                        // For "town.ghz" the last dot is at 4, giving "town"; a name whose only
                        // dot is at 0 leaves the trimmed name empty, so newPath + ".ghz" is what
                        // gets unzipped.
                        int dotOffset = file.getName().lastIndexOf(".");

                        if (dotOffset > 0) {

                            trimmedFileName = file.getName().substring(0, dotOffset);

                        }

                        // Every .ghz unpacks into the one "graph" folder that the map screen loads.
                        // What an earlier archive or move left there is removed first, so no stale
                        // data stays and each archive is extracted.
                        File graphhopperFolder = new File(newPath + "graph");

                        // With several archives, each pass wipes the folder again, so only the
                        // last archive listed keeps its graph.
                        Helper.removeDir(graphhopperFolder);

                        if (!graphhopperFolder.exists()) {

                            graphhopperFolder.mkdirs();

                        }


                        if (graphhopperFolder.exists() && graphhopperFolder.isDirectory()) {

                            // Extraction runs only into an empty folder; if the removal above left
                            // files behind, this archive is skipped.
                            if (graphhopperFolder.list().length == 0) {

                                try {

                                    new Unzipper().unzip(newPath + trimmedFileName + ".ghz", graphhopperFolder.getAbsolutePath(), false);

                                } catch (IOException e) {

                                    e.printStackTrace();

                                    // A partly unpacked graph would be loaded as if whole.
                                    Helper.removeDir(graphhopperFolder);

                                }

                            }

                        }

                    }

                }

            }

        }

        // Reached also when the new folder could not be made or nothing was moved.
        confirmListener.listener.storageActivity.runOnUiThread(new MoveMapsTaskDone(this));

    }
}
