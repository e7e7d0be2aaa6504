/*
 * Background service that, on its SET_DOWNLOADED action, records a finished download in a cache
 * map file. It uses the map registered for that file, or else reads the file, or else starts an
 * empty map. It then marks the key as stored and DOWNLOADED with the downloaded file's name, and
 * writes the file. A local broadcast ending in SAVED or ERROR echoes all the request's extras.
 */
package com.dranelix.LaguWaliBand;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks a download as done in a cache map file that is not the current one, and saves that file.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String BROADCAST_PREFIX = "com.dranelix.LaguWaliBand.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.dranelix.LaguWaliBand.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.dranelix.LaguWaliBand.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.dranelix.LaguWaliBand.extra.KEY");
        String path = intent.getStringExtra("com.dranelix.LaguWaliBand.extra.PATH");
        // The key, the path and the autoplay extras go back with the result.
        Intent result = new Intent().addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent);
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            // A registered map is changed in place, so the in-memory map and the file agree
            // afterwards.
            if (map == null) {
                try {
                    map = AudioCacheLoader.read(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
                }
            }
            // Only the last part of the path is kept, since getPath joins file names onto the
            // cache folder.
            map.setFileName(key, new File(path).getName());
            map.setCached(key, true);
            map.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
            AudioCacheSaver.write(this, filename, map);
            result.setAction(BROADCAST_PREFIX + "SAVED");
        } catch (IOException e) {
            result.setAction(BROADCAST_PREFIX + "ERROR");
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
