/*
 * Lists the ways the player gets its tracks; STREAM is the only constant.
 */
package com.dranelix.LaguWaliBand;

/**
 * How the audio player gets its tracks.
 */
public enum PlayerType {
    STREAM
}
