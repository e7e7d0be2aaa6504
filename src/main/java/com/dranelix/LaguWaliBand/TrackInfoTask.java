/*
 * Subclasses supply doInBackground, and onPostExecute passes its result to the listener on the
 * main thread.
 */
package com.dranelix.LaguWaliBand;

import android.os.AsyncTask;

/**
 * Fetches what is known of a track in the background and hands it to its listener.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, ShoutcastInfo> {

    public interface Listener {
        void onTrackInfoLoaded(ShoutcastInfo info);
    }

    private final Listener listener;

    protected TrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        // A null listener is allowed; the result is then dropped.
        if (listener != null) {
            listener.onTrackInfoLoaded(info);
        }
    }
}
