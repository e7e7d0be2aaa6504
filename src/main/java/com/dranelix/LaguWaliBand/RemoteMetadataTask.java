/*
 * Reads a remote file's title and bitrate tags on a background thread with MediaMetadataRetriever
 * and returns them as ShoutcastInfo. Any runtime failure, or a missing title, yields
 * ShoutcastInfo.empty(). The retriever is released on every path. fromTags and release are static,
 * so other code in the package can reuse them with its own retriever.
 */
package com.dranelix.LaguWaliBand;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote file.
 */
public class RemoteMetadataTask extends TrackInfoTask<String> {

    public RemoteMetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    protected ShoutcastInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only uris[0] is read, and the headers map is empty, so no extra request headers are
            // sent.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return fromTags(retriever);
        } catch (RuntimeException e) {
            return ShoutcastInfo.empty();
        } finally {
            // Runs after the return value is computed, so the retriever is freed whether reading
            // succeeded or not.
            RemoteMetadataTask.release(retriever);
        }
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException | RuntimeException e) {
            // Nothing is left to free.
        }
    }

    /**
     * @return the title and bitrate tags, or ShoutcastInfo.empty() when the file has no title
     */
    static ShoutcastInfo fromTags(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        // A title that is only whitespace counts as no title, and the bitrate is then not read at
        // all.
        if (title == null || title.trim().length() == 0) {
            return ShoutcastInfo.empty();
        }
        ShoutcastInfo info = new ShoutcastInfo();
        info.songTitle = title.trim();
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        if (bitrate != null) {
            // The tag is in bits per second, and integer division turns it into kilobits. For
            // example, "128000" becomes 128 and "127999" becomes 127.
            info.bitrate = Integer.parseInt(bitrate.trim()) / 1000;
        }
        return info;
    }
}
