/*
 * Holds the tracks, the current index and position, and the shuffle and repeat modes that previous
 * and next use to pick tracks. Builder makes a playlist straight from resource string arrays.
 * Expander does the same, but downloads each M3U playlist track and puts its entries in that
 * track's place. Serializer writes and reads all fields except playerState as JSON in the app's
 * files, and the Serializer constructor copies a loaded playlist into a new one. Lists such as
 * items are shared with whoever set them, not copied.
 */
package com.dranelix.LaguWaliBand;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with the current track, the play order and the repeat mode.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum UpdateMode { AUTOMATIC }

    /** MANUAL is a tap on previous or next, AUTOMATIC the end of a track. */
    public enum AdvanceType { MANUAL, AUTOMATIC }

    /** The assets folder of the asset tracks. */
    static final String ASSET_FOLDER = "audio";

    public String id = "";
    public String title = "";
    public String folder = ASSET_FOLDER;
    public List<AudioItem> items = new ArrayList<>();
    /** Index of the current track in items, or -1. */
    public int currentTrack = -1;
    /** Playback position in the current track, in milliseconds. */
    public int position;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** The play order in shuffle mode: indices into items. */
    public List<Integer> shuffleOrder;
    /**
     * Serializer neither saves nor loads this field, and the copying constructor leaves it at
     * Stopped.
     */
    public AudioService.State playerState = AudioService.State.Stopped;

    /**
     * Used by Builder, Expander and Serializer, which then fill the public fields.
     */
    Playlist() {
    }

    /**
     * loader.playlist must already be set, by load or by Serializer(Playlist); if it is not, this
     * throws NullPointerException. items and shuffleOrder end up as the same list objects as the
     * loader's.
     */
    public Playlist(Serializer loader, Context context) {
        Playlist loaded = loader.playlist;
        id = loaded.id;
        title = loaded.title;
        folder = loaded.folder;
        items = loaded.items;
        currentTrack = loaded.currentTrack;
        position = loaded.position;
        shuffleMode = loaded.shuffleMode;
        repeatMode = loaded.repeatMode;
        shuffleOrder = loaded.shuffleOrder;
    }

    /**
     * @return whether the resource playlist holds a remote playlist file that expanding replaces
     */
    public static boolean isExpandable(Context context) {
        // Each tag in the resource array goes through AudioItem.Type.fromTag, and the first
        // playlist type found returns true.
        for (String type : context.getResources().getStringArray(R.array.Audio557984_track_types)) {
            if (AudioItem.Type.fromTag(type).isPlaylist()) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        // With no current track (-1) this is false for every index, since -1 is never valid.
        return isValidIndex(index) && index == currentTrack;
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentTrack;
    }

    /**
     * An out-of-range index is ignored and leaves currentTrack as it was. position is not reset
     * here.
     */
    public void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentTrack = index;
        }
    }

    public AudioItem getCurrentItem() {
        return getItem(currentTrack);
    }

    public boolean isSamePlaylist(Playlist other) {
        // Only equal non-null ids count, so two playlists with null ids are never the same.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Makes a new random play order.
     */
    public void shuffle() {
        // Builds the indices 0 to n-1 and permutes them, so for three items the order might become
        // [2, 0, 1]. Every index appears exactly once.
        shuffleOrder = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            shuffleOrder.add(i);
        }
        Collections.shuffle(shuffleOrder);
    }

    /** Indices into items in play order. */
    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // A missing order, or one made before items changed size, is replaced. Otherwise it
            // could name indices past the end or leave tracks out.
            if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
                shuffle();
            }
            return shuffleOrder;
        }
        // Sequential order is rebuilt on every call as 0 to n-1.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * Moves to the track before the current one in play order, from the first to the last.
     *
     * @return the new current index, or -1 for an empty playlist
     */
    public int previous() {
        if (items.isEmpty()) {
            return -1;
        }
        List<Integer> order = playOrder();
        // indexOf gives -1 when there is no current track, and at <= 0 then picks the last. For
        // example, with order [2, 0, 1] and current 2, at is 0 and the new current is 1.
        int at = order.indexOf(currentTrack);
        currentTrack = order.get(at <= 0 ? order.size() - 1 : at - 1);
        position = 0;
        return currentTrack;
    }

    /**
     * Moves to the next track in play order. A manual move wraps from the last track to the first.
     * At the end of a track, ONE_TRACK repeats it, ALL_TRACKS wraps and OFF stops after the last.
     *
     * @return the new current index, or -1 when playback ends
     */
    public int next(AdvanceType advanceType) {
        if (items.isEmpty()) {
            return -1;
        }
        // position is reset even when the method returns -1 below.
        position = 0;
        // ONE_TRACK only applies to the automatic end of a track. A manual next still moves on.
        if (advanceType == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentTrack)) {
            return currentTrack;
        }
        List<Integer> order = playOrder();
        // With no current track, indexOf returns -1, so at becomes 0 and play starts at the first
        // track in order.
        int at = order.indexOf(currentTrack) + 1;
        if (at >= order.size()) {
            // For example, with 3 sequential tracks and current 2, at is 3. With OFF at the end of
            // a track the result is -1 and currentTrack stays 2. A manual next, or ALL_TRACKS,
            // wraps to index 0.
            if (advanceType == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.OFF) {
                return -1;
            }
            at = 0;
        }
        currentTrack = order.get(at);
        return currentTrack;
    }

    /**
     * Builds a playlist from the resource arrays at once, without fetching anything.
     */
    public static class Builder {
        public enum Source { RESOURCES }

        public String id = "";
        public Source source = Source.RESOURCES;
        public UpdateMode updateMode = UpdateMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        private final List<AudioItem> tracks = new ArrayList<>();

        public Builder(Context context) {
        }

        /**
         * Each call replaces the earlier tracks. files sets the count, and missing titles,
         * descriptions or types are filled in by newTrack.
         */
        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            tracks.clear();
            for (int i = 0; i < files.length; i++) {
                tracks.add(newTrack(files, titles, descriptions, types, i));
            }
        }

        /**
         * currentTrack stays -1, and a shuffled playlist gets a fresh random order.
         */
        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.items.addAll(tracks);
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    private static AudioItem newTrack(String[] files, String[] titles, String[] descriptions, String[] types,
            int i) {
        // An index past the end of titles, descriptions or types yields "", and fromTag gets "" as
        // the type tag.
        return new AudioItem(files[i], i < titles.length ? titles[i] : "",
                i < descriptions.length ? descriptions[i] : "",
                AudioItem.Type.fromTag(i < types.length ? types[i] : ""));
    }

    /**
     * Builds a playlist from the resource arrays, replacing each remote playlist file (M3U) by the
     * entries fetched from it. A file that can't be fetched fails the whole build.
     */
    public static class Expander {
        public enum State { IDLE, RUNNING, DONE, CANCELLED, FAILED }

        /**
         * volatile because cancel can set it from another thread while addTracks loops on it.
         */
        public volatile State state = State.IDLE;
        /**
         * These four settings are only applied to the playlist by build.
         */
        public int currentTrack = -1;
        public ShuffleMode shuffle = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeat = RepeatMode.OFF;
        public int position;

        private final Playlist playlist = new Playlist();
        /**
         * Held while a fetch is in progress so that cancel can disconnect it and make the blocked
         * read throw.
         */
        private volatile HttpURLConnection connection;

        public Expander(String id, String title) {
            playlist.id = id;
            playlist.title = title;
        }

        public Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // addTracks can be called several times to append more arrays. Once the state is
            // FAILED or CANCELLED, the loop adds nothing more.
            if (state == State.IDLE) {
                state = State.RUNNING;
            }
            for (int i = 0; i < files.length && state == State.RUNNING; i++) {
                AudioItem track = newTrack(files, titles, descriptions, types, i);
                if (!track.type.isPlaylist()) {
                    playlist.items.add(track);
                    continue;
                }
                try {
                    playlist.items.addAll(fetchEntries(track));
                } catch (IOException e) {
                    // After a cancel, the IOException comes from the disconnect, so the state
                    // stays CANCELLED instead of becoming FAILED.
                    if (!isCancelled()) {
                        e.printStackTrace();
                        state = State.FAILED;
                    }
                }
            }
            return this;
        }

        /**
         * @return the playlist, or null when a fetch failed or the expander was cancelled
         */
        public Playlist build() {
            // FAILED, CANCELLED and DONE all return null, so a second build also returns null.
            if (state != State.IDLE && state != State.RUNNING) {
                return null;
            }
            state = State.DONE;
            // Expansion changes the number of items, so a currentTrack that is out of range falls
            // back to -1.
            playlist.currentTrack = playlist.isValidIndex(currentTrack) ? currentTrack : -1;
            playlist.position = position;
            playlist.shuffleMode = shuffle;
            playlist.repeatMode = repeat;
            if (shuffle == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        public void cancel() {
            state = State.CANCELLED;
            // Read into a local because fetchEntries may set the field to null between the check
            // and the disconnect.
            HttpURLConnection running = connection;
            if (running != null) {
                running.disconnect();
            }
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Reads an M3U file: each line that is not a comment is a track, titled by the #EXTINF line
         * before it.
         */
        private List<AudioItem> fetchEntries(AudioItem playlistTrack) throws IOException {
            URL url = new URL(playlistTrack.uri);
            // The field is set before the response is read so cancel can reach this connection.
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            List<AudioItem> entries = new ArrayList<>();
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                }
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
                String title = null;
                for (String line; (line = reader.readLine()) != null; ) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // For example, "#EXTINF:123,Artist - Song" gives the title "Artist -
                        // Song", while a line without a comma clears it.
                        title = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        String uri = new URL(url, line).toString();
                        // Without an #EXTINF title, the entry's own line is the title. Every entry
                        // takes the playlist track's description and the REMOTE type.
                        entries.add(new AudioItem(uri, title != null ? title : line, playlistTrack.description,
                                AudioItem.Type.REMOTE));
                        // A title applies only to the entry right after it.
                        title = null;
                    }
                }
            } finally {
                connection.disconnect();
                connection = null;
            }
            return entries;
        }
    }

    /**
     * Saves a playlist to, and loads one from, a JSON file in the app's files.
     */
    public static class Serializer {
        public enum State { IDLE, RUNNING, DONE, CANCELLED, FAILED }

        public volatile State state = State.IDLE;
        /** When the file was saved, in milliseconds. */
        public long timestamp;
        private Playlist playlist;

        public Serializer() {
        }

        public Serializer(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * @throws java.io.FileNotFoundException when there is no such file
         */
        public void load(Context context, String name) throws IOException {
            state = State.RUNNING;
            StringBuilder text = new StringBuilder();
            try (InputStream in = context.openFileInput(name)) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                // A cancel is checked between lines. It returns with the state left CANCELLED and
                // the earlier playlist kept.
                for (String line; (line = reader.readLine()) != null && !isCancelled(); ) {
                    text.append(line).append('\n');
                }
            }
            if (isCancelled()) {
                return;
            }
            try {
                JSONObject json = new JSONObject(text.toString());
                Playlist loaded = new Playlist();
                // id, shuffleMode, repeatMode, items, every item's uri and type, and timestamp are
                // required. A missing key raises JSONException, and an unknown enum name raises
                // IllegalArgumentException. Both leave the state FAILED and are rethrown as
                // IOException.
                loaded.id = json.getString("id");
                loaded.title = json.optString("title");
                loaded.folder = json.optString("folder", ASSET_FOLDER);
                // Missing optional fields fall back to -1 for currentTrack, 0 for position, "" for
                // title and ASSET_FOLDER for folder.
                loaded.currentTrack = json.optInt("currentTrack", -1);
                loaded.position = json.optInt("position");
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                // Without a shuffleOrder key the order stays null, and playOrder builds a new one
                // when it is needed.
                JSONArray order = json.optJSONArray("shuffleOrder");
                if (order != null) {
                    loaded.shuffleOrder = new ArrayList<>();
                    for (int i = 0; i < order.length(); i++) {
                        loaded.shuffleOrder.add(order.getInt(i));
                    }
                }
                JSONArray tracks = json.getJSONArray("items");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.getString("uri"), track.optString("title"),
                            track.optString("description"), AudioItem.Type.valueOf(track.getString("type")));
                    item.album = track.optString("album");
                    item.artist = track.optString("artist");
                    item.year = track.optString("year");
                    loaded.items.add(item);
                }
                timestamp = json.getLong("timestamp");
                // The loaded playlist replaces the old one only after the whole file has parsed.
                playlist = loaded;
                state = State.DONE;
            } catch (JSONException | IllegalArgumentException e) {
                state = State.FAILED;
                throw new IOException("Unreadable playlist file " + name, e);
            }
        }

        public void save(Context context, String name) throws IOException {
            state = State.RUNNING;
            // The timestamp is updated even if writing then fails.
            timestamp = System.currentTimeMillis();
            try {
                JSONObject json = new JSONObject();
                json.put("timestamp", timestamp);
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                json.put("folder", playlist.folder);
                json.put("currentTrack", playlist.currentTrack);
                json.put("position", playlist.position);
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                // A null order is left out, and load then keeps it null.
                if (playlist.shuffleOrder != null) {
                    json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
                }
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("album", item.album).put("artist", item.artist).put("year", item.year));
                }
                json.put("items", tracks);
                // MODE_PRIVATE replaces any earlier file of this name instead of appending to it.
                try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                state = State.DONE;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException("Unable to write playlist file " + name, e);
            }
        }
    }
}
