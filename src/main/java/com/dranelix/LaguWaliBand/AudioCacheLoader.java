/*
 * Background service that reads a JSON cache map file from the app's private files, registers the
 * map with AudioCacheService under that file name, and reports the outcome as a local broadcast.
 * The reply carries the file name and the merge-and-delete flag from the request, and its action
 * ends in LOADED, FILE_NOT_FOUND or ERROR. AudioCacheUpdater also calls read directly.
 */
package com.dranelix.LaguWaliBand;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads a cache map file of the app's files and registers the map with AudioCacheService under
 * the file's name.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST_PREFIX = "com.dranelix.LaguWaliBand.AudioCacheLoader.broadcast.";
    static final String EXTRA_FILENAME = "com.dranelix.LaguWaliBand.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.dranelix.LaguWaliBand.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        Intent result = new Intent().addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_FILENAME, filename)
                .putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        try {
            AudioCacheService.registerCache(filename, read(this, filename));
            result.setAction(BROADCAST_PREFIX + "LOADED");
        } catch (FileNotFoundException e) {
            result.setAction(BROADCAST_PREFIX + "FILE_NOT_FOUND");
        } catch (IOException e) {
            result.setAction(BROADCAST_PREFIX + "ERROR");
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * @throws FileNotFoundException when the app's files hold no such file
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        if (filename == null || filename.length() == 0) {
            throw new IOException("No cache file name");
        }
        byte[] bytes;
        try (InputStream in = new FileInputStream(context.getFileStreamPath(filename))) {
            bytes = in.readAllBytes();
        }
        try {
            // Entries are put straight into items, bypassing item and dropPastCapacity. A file
            // with more entries than the capacity therefore loads all of them and deletes no
            // files.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
            // The file is a JSON array of objects with the fields uri, fileName, status, stored
            // and priority, the same fields that AudioCacheSaver.write produces.
            JSONArray entries = new JSONArray(new String(bytes, StandardCharsets.UTF_8));
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.fileName = entry.getString("fileName");
                // An unknown status name makes valueOf throw IllegalArgumentException. Like a
                // missing field, it becomes an IOException below.
                item.status = CacheItem.CacheItemStatus.valueOf(entry.getString("status"));
                item.stored = entry.getBoolean("stored");
                item.priority = entry.getInt("priority");
                map.items.put(entry.getString("uri"), item);
            }
            return map;
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Unreadable cache file " + filename, e);
        }
    }
}
