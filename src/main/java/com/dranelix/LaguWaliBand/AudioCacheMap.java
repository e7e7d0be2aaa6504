/*
 * In-memory audio cache index from uri to CacheItem, kept in insertion order. Any setter called
 * with an unknown uri creates the item and then evicts items past the capacity. Eviction can
 * delete another item's file on external storage and report it through deleteCallback; setStatus
 * also reports to statusCallback. Public methods lock on the map, and AudioCacheSaver locks on it
 * too while reading items.
 */
package com.dranelix.LaguWaliBand;

import android.os.Environment;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's items by uri. Past its capacity it drops the item that matters least (the
 * highest priority value, the oldest first) and deletes that item's file.
 */
public class AudioCacheMap {

    public interface MapDeleteCallback {
        void onDeleteResult(String uri, String path, boolean success);
    }

    /**
     * With capacity 0 a map still keeps the item just added, since dropPastCapacity never drops
     * the uri it was asked to keep.
     */
    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    private final int capacity;
    /** The items in the order they were added; AudioCacheLoader and AudioCacheSaver read and write it. */
    final Map<String, CacheItem> items = new LinkedHashMap<>();
    public CacheListener.CacheStatusCallback statusCallback;
    public MapDeleteCallback deleteCallback;

    public AudioCacheMap(int capacity, MapDeleteCallback deleteCallback) {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
    }

    /** @return the item of uri, added when absent */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
            dropPastCapacity(uri);
        }
        return item;
    }

    private void dropPastCapacity(String keep) {
        while (items.size() > capacity) {
            String dropUri = null;
            int dropPriority = Integer.MIN_VALUE;
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                // The kept uri is skipped, and the strict > keeps the earliest entry among equal
                // priorities. E.g. priorities 5, 9, 9 in insertion order drop the first 9.
                if (!entry.getKey().equals(keep) && entry.getValue().priority > dropPriority) {
                    dropUri = entry.getKey();
                    dropPriority = entry.getValue().priority;
                }
            }
            // No other item qualifies, so the loop stops even though the map is still over
            // capacity.
            if (dropUri == null) {
                return;
            }
            CacheItem dropped = items.remove(dropUri);
            // The item leaves the map either way. Its file is looked at, and the callback called,
            // only when the item has a file name; a file that is already gone counts as deleted.
            if (dropped.fileName.length() > 0) {
                File file = new File(getDirectory(), dropped.fileName);
                boolean success = !file.exists() || file.delete();
                if (deleteCallback != null) {
                    deleteCallback.onDeleteResult(dropUri, file.getPath(), success);
                }
            }
        }
    }

    public synchronized void setPriority(String uri, int priority) {
        item(uri).priority = priority;
    }

    public synchronized void setStatus(String uri, CacheItem.CacheItemStatus status) {
        item(uri).status = status;
        if (statusCallback != null) {
            statusCallback.onStatusChanged(uri, status);
        }
    }

    public synchronized void setPriorityAndStatus(String uri, int priority, CacheItem.CacheItemStatus status) {
        setPriority(uri, priority);
        setStatus(uri, status);
    }

    public synchronized CacheItem.CacheItemStatus getStatus(String uri) {
        return getItem(uri).status;
    }

    public synchronized boolean isCached(String uri) {
        return getItem(uri).stored;
    }

    public synchronized void setCached(String uri, boolean cached) {
        item(uri).stored = cached;
    }

    public synchronized boolean containsItem(String uri) {
        return uri != null && items.containsKey(uri);
    }

    /** @return the item of uri, or CacheItem.empty() when the map has none */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = uri != null ? items.get(uri) : null;
        return item != null ? item : CacheItem.empty();
    }

    /** A file name made of the uri's hash and the extension of its last path part. */
    public String createFileName(String uri) {
        String name = uri.substring(uri.lastIndexOf('/') + 1);
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        int dot = name.lastIndexOf('.');
        return Integer.toHexString(uri.hashCode()) + (dot >= 0 ? name.substring(dot) : "");
    }

    public synchronized void setFileName(String uri, String fileName) {
        item(uri).fileName = fileName;
    }

    public synchronized String getFileName(String uri) {
        return getItem(uri).fileName;
    }

    /** The cache folder on external storage. */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "LaguWaliBand/audio_cache").getPath();
    }

    /** @return the path of uri's file, or "" when it has none */
    public synchronized String getPath(String uri) {
        String fileName = getFileName(uri);
        return fileName.length() > 0 ? new File(getDirectory(), fileName).getPath() : "";
    }

    /**
     * Takes over the items of other; an item in both takes other's values.
     */
    public synchronized void mergeFrom(AudioCacheMap other) {
        // other's lock is taken inside this map's lock, so neither map can change while the items
        // are copied.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                // The CacheItem objects are shared, not copied, so later changes through either
                // map show in both. Each put may evict, but never the entry just merged.
                items.put(entry.getKey(), entry.getValue());
                dropPastCapacity(entry.getKey());
            }
        }
    }
}
