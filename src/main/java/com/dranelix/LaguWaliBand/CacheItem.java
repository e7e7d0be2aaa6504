/*
 * Holds one cache entry's file name, status, stored flag and priority in public fields that
 * callers set directly. empty() always hands out the same shared instance, so any change to its
 * fields is seen by every caller.
 */
package com.dranelix.LaguWaliBand;

/**
 * One track of the audio cache: the name of its file in the cache folder, its status and whether
 * the file is kept.
 */
public class CacheItem {

    public enum CacheItemStatus {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    public String fileName = "";
    public CacheItemStatus status = CacheItemStatus.NONE;
    public boolean stored;
    /** Lower values are kept longer when the map is full. */
    int priority = 1;

    public static CacheItem empty() {
        return EMPTY;
    }
}
