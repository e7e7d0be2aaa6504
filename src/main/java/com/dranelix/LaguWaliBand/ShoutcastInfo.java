/*
 * Plain holder that parsers fill field by field; a new instance has zero counts and an empty
 * title.
 */
package com.dranelix.LaguWaliBand;

/**
 * What a stream server's status page, or a file's tags, tell of a track.
 */
public class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    public int streamStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    String songTitle = "";

    /**
     * The one instance that stands for "no info"; callers compare with it by reference.
     */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        // songTitle is package-visible and can be set to null, so the getter maps null to "".
        return songTitle != null ? songTitle : "";
    }
}
