/*
 * Builds a fixed list of StorageItems once, at construction: one per mounted external app folder's
 * storage root, with its usable space. It serves them to a sticky-header list under two headers.
 * The constructor puts the storage holding the current path first and records that in
 * currentCount, and getHeaderId uses the count to split rows into header 0 and header 1. Free
 * space is measured only then, so the rows show values from creation time.
 */
package common;

import android.content.Context;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import org.prirerel.mapyourtown.TownMapApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import resources.ResourceLookup;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * Lists the storage locations with their free space: first the one holding the current map path
 * (header "storage_current"), then the other external storages (header "storage_other").
 */
public class StorageAdapter extends BaseAdapter implements StickyListHeadersAdapter {

    private final Context context;
    private final List<StorageItem> items = new ArrayList<>();
    /**
     * Rows under the "current" header; always 1 once the constructor finishes.
     */
    private int currentCount;

    public StorageAdapter(Context context, String rootPath) {
        this.context = context;
        List<StorageItem> others = new ArrayList<>();
        File[] dirs = TownMapApplication.getExternalDirs(context);
        if (dirs != null) {
            for (File dir : dirs) {
                // getExternalFilesDirs gives null for a storage that is not mounted.
                if (dir == null) {
                    continue;
                }
                StorageItem item = new StorageItem(storageRoot(dir), dir.getUsableSpace());
                // Only the first root found inside rootPath counts as current, e.g. rootPath
                // "/storage/emulated/0/Android/data/p/files/" contains root
                // "/storage/emulated/0/".
                if (currentCount == 0 && rootPath.contains(item.path)) {
                    items.add(item);
                    currentCount = 1;
                } else {
                    others.add(item);
                }
            }
        }
        // When no storage root is part of rootPath (e.g. the internal files folder), rootPath
        // itself becomes the current row, with its own free space.
        if (currentCount == 0) {
            items.add(new StorageItem(rootPath, new File(rootPath).getUsableSpace()));
            currentCount = 1;
        }
        items.addAll(others);
    }

    /** The storage root of an app folder: the path before "Android/", with its separator. */
    private static String storageRoot(File dir) {
        String path = dir.getAbsolutePath() + File.separator;
        // For "/storage/emulated/0/Android/data/p/files/", the match is at 19, so substring(0, 20)
        // keeps "/storage/emulated/0/" with its trailing separator; with no "Android" folder the
        // whole path is used.
        int index = path.indexOf(File.separator + "Android" + File.separator);
        return index >= 0 ? path.substring(0, index + 1) : path;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, which holds because the list never changes after
        // construction.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        StorageItem item = items.get(position);
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(item.path);
        ((TextView) convertView.findViewById(android.R.id.text2)).setText(
                context.getString(ResourceLookup.stringId("storage_free"), Formatter.formatFileSize(context, item.size)));
        return convertView;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(ResourceLookup.layoutId("storage_header"), parent, false);
        }
        ((TextView) convertView).setText(ResourceLookup.stringId(getHeaderId(position) == 0 ? "storage_current" : "storage_other"));
        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        // Position 0 gets header 0 ("storage_current") and every later row gets header 1
        // ("storage_other").
        return position < currentCount ? 0 : 1;
    }
}
