/*
 * Reads the tags of a packaged asset through MediaMetadataRetriever and turns them into a
 * ShoutcastInfo via RemoteMetadataTask.fromTags, or returns an empty ShoutcastInfo when the data
 * can't be read.
 */
package com.dranelix.LaguWaliBand;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset file.
 */
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetMetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    protected ShoutcastInfo doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // Only the first descriptor is read. The retriever is released and the descriptor closed
        // in every case, whether reading succeeds or fails.
        AssetFileDescriptor file = files[0];
        try {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return RemoteMetadataTask.fromTags(retriever);
        } catch (RuntimeException e) {
            return ShoutcastInfo.empty();
        } finally {
            RemoteMetadataTask.release(retriever);
            try {
                file.close();
            } catch (IOException e) {
                // The file is read.
            }
        }
    }
}
