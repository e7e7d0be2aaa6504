/*
 * Parcelable track record with its title, tags, uri and type, plus the rules for sharing, caching
 * and finding assets. There are two kinds of sameness: equals needs the type, trimmed uri and
 * title to match, while isSameTrack compares only the trimmed uris. hashCode uses the trimmed uri,
 * which both agree on.
 */
package com.dranelix.LaguWaliBand;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds of track that R.array.Audio557984_track_types names.
     */
    public enum Type {
        ASSET("asset"), REMOTE("remote"), LIVE("live"), M3U("m3u");

        final String tag;

        Type(String tag) {
            this.tag = tag;
        }

        public boolean isLiveStream() {
            return this == LIVE;
        }

        public boolean isPlaylist() {
            return this == M3U;
        }

        /**
         * Case-insensitive. An unknown or null tag gives REMOTE; e.g. "LIVE" gives LIVE and
         * "radio" gives REMOTE.
         */
        static Type fromTag(String tag) {
            for (Type type : values()) {
                if (type.tag.equalsIgnoreCase(tag)) {
                    return type;
                }
            }
            return REMOTE;
        }
    }

    public String title = "";
    public String album = "";
    public String artist = "";
    public String year = "";
    public String description = "";
    public String uri = "";
    public Type type = Type.REMOTE;

    public AudioItem() {
    }

    AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return new AudioItem();
    }

    /**
     * Only web addresses can be shared; an asset is known to this app alone.
     */
    public boolean hasShareableUri() {
        return !isAsset() && uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * A remote file can be downloaded into the audio cache.
     */
    public boolean isCacheable() {
        // Live streams and m3u playlists are never cacheable, even with a web uri.
        return type == Type.REMOTE && hasShareableUri();
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** @return the asset's path in the playlist's folder */
    public String getAssetPath(String folder) {
        // E.g. folder "music" and uri "a.mp3" give "music/a.mp3"; a null or empty folder gives the
        // uri alone.
        return folder != null && folder.length() > 0 ? folder + "/" + uri : uri;
    }

    public static String normalizeUri(String uri) {
        return uri == null ? "" : uri.trim();
    }

    /**
     * @return whether both are tracks of the same uri; two nulls are not
     */
    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a != null && b != null && normalizeUri(a.uri).equals(normalizeUri(b.uri));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // String.valueOf lets null titles be compared without throwing.
        return type == other.type && normalizeUri(uri).equals(normalizeUri(other.uri))
                && String.valueOf(title).equals(String.valueOf(other.title));
    }

    @Override
    public int hashCode() {
        return normalizeUri(uri).hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order here must match the read order in CREATOR. The type travels as its enum
        // name.
        out.writeString(title);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(description);
        out.writeString(uri);
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.title = in.readString();
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.description = in.readString();
            item.uri = in.readString();
            // valueOf throws for a name that is not a Type constant.
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
