/*
 * Gives the player settings. getPlayerType ignores its context and always returns STREAM.
 */
package com.dranelix.LaguWaliBand;

import android.content.Context;

/**
 * Player settings of the app.
 */
public class PodcastPreferences {

    /**
     * The audio player always streams its tracks.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
