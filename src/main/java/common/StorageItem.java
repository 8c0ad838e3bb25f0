package common;

/**
 * A storage location offered for the maps: its root path (ends with a separator) and its free
 * space in bytes.
 */
public class StorageItem {

    public final String path;
    public final long size;

    public StorageItem(String path, long size) {
        this.path = path;
        this.size = size;
    }
}
