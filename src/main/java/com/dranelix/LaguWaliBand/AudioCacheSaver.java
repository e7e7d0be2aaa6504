/*
 * Background service that serialises a registered AudioCacheMap to JSON and overwrites the private
 * file of that name. It then sends a local broadcast carrying the file name, with an action ending
 * in SAVED or ERROR. On Android O and later it goes to the foreground as it is created;
 * AudioCacheUpdater reuses both that step and write.
 */
package com.dranelix.LaguWaliBand;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Writes the cache map that AudioCacheService registered under a file name to that file of the
 * app's files.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST_PREFIX = "com.dranelix.LaguWaliBand.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * A service started with startForegroundService must go to the foreground at once.
     */
    static void startForeground(Service service) {
        // Below O nothing is shown. The notification uses the "audio_cache" channel, with
        // R.id.audio_download_notification as its id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            service.startForeground(R.id.audio_download_notification,
                    new NotificationCompat.Builder(service, "audio_cache")
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                            .build());
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheLoader.EXTRA_FILENAME);
        Intent result = new Intent().addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(AudioCacheLoader.EXTRA_FILENAME, filename);
        // A file name with no registered map is reported as ERROR, and nothing is written.
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        try {
            if (map == null) {
                throw new IOException("No cache map for " + filename);
            }
            write(this, filename, map);
            result.setAction(BROADCAST_PREFIX + "SAVED");
        } catch (IOException e) {
            result.setAction(BROADCAST_PREFIX + "ERROR");
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    static void write(Context context, String filename, AudioCacheMap map) throws IOException {
        JSONArray entries = new JSONArray();
        try {
            // The map's lock is held only while its items are copied into JSON, so setters on
            // other threads can't change the LinkedHashMap mid-iteration. The file is written
            // after the lock is released.
            synchronized (map) {
                for (Map.Entry<String, CacheItem> entry : map.items.entrySet()) {
                    CacheItem item = entry.getValue();
                    // The field names and status.name() must match what AudioCacheLoader.read
                    // expects, since it reads them back with getString and valueOf.
                    entries.put(new JSONObject().put("uri", entry.getKey()).put("fileName", item.fileName)
                            .put("status", item.status.name()).put("stored", item.stored)
                            .put("priority", item.priority));
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // MODE_PRIVATE replaces any earlier contents of the file.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(entries.toString().getBytes(StandardCharsets.UTF_8));
        }
    }
}
