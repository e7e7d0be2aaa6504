/*
 * Music player service driven by action intents (PLAY, PAUSE, STOP, PREVIOUS, NEXT) and by bound
 * clients through ServiceBinder. Every state change, track change, error and seek goes out as a
 * local broadcast, and the state is mirrored onto the playlist. A PLAY for a playlist not loaded
 * here is parked in awaitedPlaylistId. The playlist manager later calls onPlaylistLoaded or
 * onPlaylistExpanded from its worker thread, and handOver passes the playlist to the static
 * instance on the main thread before playing.
 */
package com.dranelix.LaguWaliBand;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a playlist with MediaPlayer. Assets play from the playlist's folder, a track whose download
 * is cached plays from its file, and other tracks stream.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum State { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PREFIX = "com.dranelix.LaguWaliBand.audio.action.";
    private static final String EXTRA_PREFIX = "com.dranelix.LaguWaliBand.extra.";
    private static final String BROADCAST_PREFIX = "com.dranelix.LaguWaliBand.broadcast.";
    /** The cache file that Audio557984 keeps its downloads in. */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    /** The created service, which a playlist loaded for it is handed to. */
    private static AudioService instance;

    /** Failures since a client last reset it. */
    public int errorCount;

    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private State state = State.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * True only between onPrepared and the next releasePlayer. Position, duration and seek use the
     * player only while it is set.
     */
    private boolean prepared;
    private boolean streaming;
    /**
     * Set true by every PLAY that awaits a playlist. handOver plays the awaited track only while
     * it is still true.
     */
    private boolean playWhenReady;
    /** A playlist asked for by a PLAY intent, and the track to play once it arrives. */
    private String awaitedPlaylistId;
    /**
     * -1 picks the playlist's current track, since play falls back for any invalid index.
     */
    private int awaitedTrack = -1;

    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getPreviousAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    /** Called by the playlist manager, on its worker thread, when it has loaded a playlist. */
    public static void onPlaylistLoaded(Playlist loaded) {
        handOver(loaded);
    }

    /** Called by the playlist manager, on its worker thread, when it has expanded a playlist. */
    public static void onPlaylistExpanded(Playlist expanded) {
        handOver(expanded);
    }

    private static void handOver(final Playlist arrived) {
        // Posted to the main looper, so the playlist is set and played on the thread that runs
        // onStartCommand, not on the manager's worker.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // A playlist nobody awaits, or one arriving after the service is gone, is dropped;
                // e.g. awaiting "b" while "a" arrives leaves everything as it is.
                if (service != null && arrived != null && arrived.id.equals(service.awaitedPlaylistId)) {
                    // Cleared before playing, so a later arrival with the same id, such as an
                    // expanded copy after the loaded one, is ignored.
                    service.awaitedPlaylistId = null;
                    service.setPlaylist(arrived);
                    if (service.playWhenReady) {
                        service.play(service.awaitedTrack);
                    }
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // handOver reaches the service through this reference.
        instance = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Cleared only when it still points here, so an older instance's destroy can't wipe a
        // newer one. Null means handOver has no service to give a playlist to.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder wrapping this service.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action and does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            // A missing index is -1, which play turns into the current track.
            int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
            // No id, or the id of the loaded playlist, plays at once; any other id is awaited.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Another playlist: it is reloaded, and played once the manager hands it over.
                awaitedPlaylistId = playlistId;
                awaitedTrack = index;
                playWhenReady = true;
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
                // Without a load intent the id stays awaited, so a hand-over from the manager can
                // still start it.
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // A cancelled load intent ends the wait, so a late arrival of that
                        // playlist is ignored.
                        awaitedPlaylistId = null;
                    }
                }
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            // Pause applies only while Playing; during Preparing it is ignored.
            if (player != null && state == State.Playing) {
                player.pause();
                setState(State.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null) {
                // An index from previous or next that is not valid goes through play's own
                // fallback.
                play(playlist.previous());
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null) {
                play(playlist.next(Playlist.AdvanceType.MANUAL));
            }
        }
        // The system doesn't recreate the service with a null intent after killing it.
        return START_NOT_STICKY;
    }

    /**
     * Plays the track at index, or the current track when index is not valid. A paused track
     * resumes.
     */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // E.g. with size 3 and index -1, a current index of 5 gives 0, while a current index
            // of 1 gives 1.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        AudioItem item = playlist.getItem(index);
        // Resuming keeps the existing player and its position instead of preparing the track
        // again.
        if (state == State.Paused && player != null && AudioItem.isSameTrack(item, currentItem)) {
            player.start();
            setState(State.Playing);
            return;
        }
        // Computed before currentItem is replaced, because it compares the new item with the old
        // one.
        boolean trackChanged = !AudioItem.isSameTrack(item, currentItem);
        playlist.setCurrentIndex(index);
        releasePlayer();
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // The source order is asset, then a cached file, then the uri itself; only the last
            // sets streaming.
            String cachedPath = getCachedPath(item);
            streaming = false;
            if (item.isAsset()) {
                AssetFileDescriptor file = getAssets().openFd(item.getAssetPath(playlist.folder));
                player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                // The descriptor can be closed once setDataSource has returned.
                file.close();
            } else if (cachedPath != null) {
                player.setDataSource(cachedPath);
            } else {
                player.setDataSource(item.uri);
                streaming = true;
            }
            // Listeners see STATE_CHANGED Preparing, then TRACK_CHANGED only for a new track, then
            // the now-playing text, all before preparation starts.
            setState(State.Preparing);
            if (trackChanged) {
                broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
            }
            broadcast(new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED")
                    .putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getNowPlayingText()));
            // When the asynchronous prepare finishes, onPrepared starts playback, or onError
            // reports the failure.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Any setup failure, such as a missing asset or a bad uri, ends here: playback stops
            // and ERROR is broadcast.
            fail();
        }
    }

    /** @return the file of a downloaded track, or null */
    static String getCachedPath(AudioItem item) {
        AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILENAME);
        // All three must hold for the file to be used: the map for CACHE_FILENAME is registered,
        // the uri is marked stored, and its file still exists. Otherwise the track streams.
        if (cache != null && cache.isCached(item.uri)) {
            String path = cache.getPath(item.uri);
            if (new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    private void stop() {
        releasePlayer();
        setState(State.Stopped);
    }

    private void fail() {
        errorCount++;
        // The title is read before release for the error text; it is empty when no track was set.
        String title = currentItem != null ? currentItem.title : "";
        releasePlayer();
        setState(State.Stopped);
        broadcast(new Intent(BROADCAST_PREFIX + "ERROR")
                .putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.error_playing_track, title)));
    }

    private void releasePlayer() {
        // Cleared before release, so position, duration and seek never reach a released player.
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // The playlist carries the state too, so whoever holds it sees the player state.
            playlist.playerState = newState;
        }
        broadcast(new Intent(BROADCAST_PREFIX + "STATE_CHANGED").putExtra(EXTRA_PREFIX + "STATE", newState.name()));
    }

    private void broadcast(Intent intent) {
        // A receiver's filter must list CATEGORY_DEFAULT to get these broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // The state becomes Playing before start, so listeners hear it as playback begins.
        setState(State.Playing);
        mp.start();
    }

    /**
     * Advances as the repeat and shuffle modes say, or stops after the last track.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        int next = playlist != null ? playlist.next(Playlist.AdvanceType.AUTOMATIC) : -1;
        // A negative index, returned by the playlist or used when there is none, means nothing
        // follows, so playback stops.
        if (next >= 0) {
            // Repeating one track plays it again from its start.
            currentItem = null;
            // With currentItem cleared, play sees a new track. It builds a fresh player and
            // broadcasts TRACK_CHANGED even when the index repeats.
            play(next);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    public State getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * @param playWhenReady whether a playlist that arrives for a PLAY intent is played at once
     */
    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** @return the position in milliseconds, or -1 when unknown */
    public int getCurrentPosition() {
        // Gives -1 while Preparing, Stopped or after an error, since prepared is false then.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** @return the duration in milliseconds, or -1 when unknown */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isStreaming() {
        return streaming;
    }

    public String getNowPlayingText() {
        if (currentItem == null || state == State.Stopped) {
            // Stopped shows the no-track text even when a track is remembered.
            return getString(R.string.no_track);
        }
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // With no playlist the defaults OFF and SEQUENTIAL are reported, and setRepeatMode does
        // nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public void seekTo(int milliseconds) {
        // A seek before preparation is dropped without a broadcast.
        if (prepared) {
            player.seekTo(milliseconds);
            broadcast(new Intent(BROADCAST_PREFIX + "POSITION_CHANGED")
                    .putExtra(EXTRA_PREFIX + "SEEK_POSITION", milliseconds));
        }
    }
}
