/*
 * Declares the callback that gets a track uri with its new cache status.
 */
package com.dranelix.LaguWaliBand;

/**
 * Listens to the audio cache.
 */
public interface CacheListener {

    interface CacheStatusCallback {
        void onStatusChanged(String uri, CacheItem.CacheItemStatus newStatus);
    }
}
