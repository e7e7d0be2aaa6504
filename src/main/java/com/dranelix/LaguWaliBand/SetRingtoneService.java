/*
 * Each request runs on the IntentService worker thread. It reads an audio item, a playlist folder
 * and a ringtone type from the intent, writes the track's bytes into the shared folder for that
 * type through copy and open, registers the copy with the media store and sets it as the default
 * for the type. Whatever happens, exactly one local broadcast goes out: RINGTONE_SET with the new
 * uri, or ERROR with the exception message. Both carry the ringtone type.
 */
package com.dranelix.LaguWaliBand;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track to the shared ringtone, notification or alarm folder, registers the copy with
 * the media store and makes it that default sound.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.dranelix.LaguWaliBand.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type falls back to the ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // The type and the default category are set before any work, so success and error
        // broadcasts carry them alike.
        Intent result = new Intent().addCategory(Intent.CATEGORY_DEFAULT).putExtra(PREFIX + "RINGTONE_TYPE", type);
        try {
            // Notification and alarm types get their own folders; any other value, the default
            // included, goes to the ringtones folder.
            String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : Environment.DIRECTORY_RINGTONES;
            String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // Only a .wav ending is declared as wav; every other name is declared as mpeg audio.
            values.put(MediaStore.MediaColumns.MIME_TYPE, name.endsWith(".wav") ? "audio/x-wav" : "audio/mpeg");
            // For the three known types exactly one flag is true, so the media store lists the
            // file under the chosen kind of sound only.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The media store makes the file in the shared folder, and the copy goes through it.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // A refused insert becomes an IOException, so it ends in the ERROR broadcast.
                if (uri == null) {
                    throw new IOException("The media store refused " + name);
                }
                try {
                    copy(item, folder, getContentResolver().openOutputStream(uri));
                } catch (IOException e) {
                    // When the copy fails, the row just inserted is removed before the exception
                    // is rethrown, so no empty entry stays behind.
                    getContentResolver().delete(uri, null, null);
                    throw e;
                }
            } else {
                // Before Q the file is written at its path first, and the media store learns of it
                // afterwards through the DATA column.
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                File copy = new File(dir, name);
                // The folder is made before FileOutputStream opens the file; the result is ignored
                // because the folder may already exist.
                dir.mkdirs();
                copy(item, folder, new FileOutputStream(copy));
                values.put(MediaStore.MediaColumns.DATA, copy.getAbsolutePath());
                // getContentUriForPath picks the audio table that matches where the copy lives.
                uri = getContentResolver().insert(
                        MediaStore.Audio.Media.getContentUriForPath(copy.getAbsolutePath()), values);
                if (uri == null) {
                    throw new IOException("The media store refused " + copy);
                }
            }
            // Reached only after the copy is complete and has a media store uri.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result.setAction(PREFIX + "RINGTONE_SET").putExtra(PREFIX + "RINGTONE_URI", uri.toString());
        } catch (IOException | RuntimeException e) {
            // String.valueOf turns a null message into "null", so the extra is always present.
            result.setAction(PREFIX + "ERROR").putExtra(PREFIX + "ERROR_MESSAGE", String.valueOf(e.getMessage()));
        }
        // Sent in both outcomes, and only within the app.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * copy owns target: try-with-resources closes it even when open throws, so callers never close
     * it themselves.
     */
    private void copy(AudioItem item, String folder, OutputStream target) throws IOException {
        try (OutputStream out = target; InputStream in = open(item, folder)) {
            byte[] buffer = new byte[8192];
            // With an 8192-byte buffer a blocking read does not return 0, so the loop ends at -1,
            // the end of the stream.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
    }

    /** An asset from the playlist folder, a downloaded file, or the remote file itself. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        // Asset items are read from the app's assets, under the path built from the folder.
        if (item.isAsset()) {
            return getAssets().open(item.getAssetPath(folder));
        }
        // A downloaded copy wins over the network; only when getCachedPath gives null is the
        // remote uri opened.
        String cachedPath = AudioService.getCachedPath(item);
        return cachedPath != null ? new FileInputStream(cachedPath) : new URL(item.uri).openStream();
    }
}
