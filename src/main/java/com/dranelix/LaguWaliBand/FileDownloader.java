/*
 * Runs queued download intents one at a time on the IntentService worker. Each download streams
 * FROM_URI into a TO_PATH.part file and renames that file to TO_PATH when complete. Every step is
 * reported as a local broadcast whose action is the broadcast prefix plus DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR, and which carries the request's extras. A CANCEL intent is seen
 * twice. onStartCommand, on the main thread, marks the uri in the shared cancelled set at once, so
 * the worker loop sees it between chunks. When the queued cancel itself reaches the worker, it
 * clears the mark.
 */
package com.dranelix.LaguWaliBand;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one download at a time. A CANCEL intent for FROM_URI
 * stops its download.
 */
public class FileDownloader extends IntentService {
    private static final String EXTRA_PREFIX = "com.dranelix.LaguWaliBand.extra.";
    private static final String BROADCAST_PREFIX = "com.dranelix.LaguWaliBand.FileDownloader.broadcast.";
    private static final String ACTION_CANCEL = "com.dranelix.LaguWaliBand.FileDownloader.action.CANCEL";
    /**
     * Bytes between PROGRESS broadcasts. With 8192-byte reads that is one broadcast every 8 full
     * reads, at 65536, 131072 and so on.
     */
    private static final int PROGRESS_STEP = 64 * 1024;

    /** Uris whose download is to stop; set on the main thread, read by the worker. */
    private static final Set<String> cancelled = ConcurrentHashMap.newKeySet();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs before the intent waits in the worker queue, so a cancel takes effect even
        // while an earlier download is still running.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
            if (uri != null) {
                cancelled.add(uri);
            }
        }
        // The cancel intent is queued as well, so onHandleIntent later removes its mark once the
        // downloads queued before it are done.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Every download queued before this cancel has ended, so it is used up.
            cancelled.remove(fromUri);
            return;
        }
        // Any action other than CANCEL, and any request without FROM_URI, is ignored without a
        // broadcast.
        if (intent.getAction() != null || fromUri == null) {
            return;
        }
        String toPath = intent.getStringExtra(EXTRA_PREFIX + "TO_PATH");
        File target = new File(toPath);
        // Writing to the .part file and renaming it afterwards means TO_PATH only ever appears
        // complete.
        File part = new File(toPath + ".part");
        try {
            // A cancel that arrived while this request was still queued ends it before any
            // connection is made.
            if (cancelled.remove(fromUri)) {
                broadcast(intent, "CANCELLED");
                return;
            }
            // An existing target is reported as DOWNLOADED without fetching again, unless
            // OVERWRITE is true.
            if (target.exists() && !intent.getBooleanExtra(EXTRA_PREFIX + "OVERWRITE", false)) {
                broadcast(intent, "DOWNLOADED");
                return;
            }
            broadcast(intent, "DOWNLOADING");
            HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            String accept = intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    // Any status other than 200, redirects included, becomes an IOException and is
                    // handled like other errors: the part file is deleted and ERROR is sent.
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + fromUri);
                }
                String type = connection.getContentType();
                ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
                // The media type is compared without parameters and in lower case, so "Audio/MPEG;
                // charset=x" is checked as "audio/mpeg". Entries in the list must therefore be
                // lower case to match.
                if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase())) {
                    throw new IOException("Unacceptable content type " + type + " for " + fromUri);
                }
                // This is -1 when the server sends no length, and it is passed on as TOTAL_BYTES
                // unchanged.
                long total = connection.getContentLengthLong();
                part.getParentFile().mkdirs();
                long done = 0;
                long reported = 0;
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[8192];
                    // read blocks until at least one byte arrives and returns -1 at the end of the
                    // stream, which ends the loop.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        // Removing the mark here consumes it, so a later request for the same uri
                        // is not cancelled by it.
                        if (cancelled.remove(fromUri)) {
                            part.delete();
                            broadcast(intent, "CANCELLED");
                            return;
                        }
                        out.write(buffer, 0, n);
                        done += n;
                        if (done - reported >= PROGRESS_STEP) {
                            reported = done;
                            broadcastProgress(intent, done, total);
                        }
                    }
                }
                // This final report sends the exact byte count even when the last stretch was
                // shorter than PROGRESS_STEP.
                broadcastProgress(intent, done, total);
                // A failed rename is turned into an IOException, so the part file is deleted and
                // ERROR is broadcast.
                if (!part.renameTo(target)) {
                    throw new IOException("Unable to write " + toPath);
                }
            } finally {
                connection.disconnect();
            }
            broadcast(intent, "DOWNLOADED");
        } catch (IOException e) {
            // String.valueOf turns a null exception message into "null", so ERROR_MESSAGE is
            // always present.
            part.delete();
            broadcast(new Intent(intent).putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", String.valueOf(e.getMessage())),
                    "ERROR");
        }
    }

    private void broadcastProgress(Intent source, long done, long total) {
        broadcast(new Intent(source).putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", done)
                .putExtra(EXTRA_PREFIX + "TOTAL_BYTES", total), "PROGRESS");
    }

    /**
     * Sends what a download did, with the extras of its request (uris, cache file, autoplay).
     */
    private void broadcast(Intent source, String what) {
        // CATEGORY_DEFAULT is added, and putExtras copies every extra of the request, so receivers
        // can tell downloads apart by FROM_URI and TO_PATH.
        Intent intent = new Intent(BROADCAST_PREFIX + what).addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(source);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
