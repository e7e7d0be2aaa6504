package com.dranelix.LaguWaliBand;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * An activity that shows an audio playlist with player controls.
 */
public class Audio557984 extends AndromoActivity implements View.OnClickListener,
        AudioAdapter.OnItemClickListener, AudioAdapter.OnItemContextMenuListener {

    // Constants

    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Ids for the two managed dialogs passed to showDialog and removeDialog: the track-info dialog
     * takes the base id and the progress dialog the next one. onCreateDialog hands any other id to
     * the superclass, so these must not collide with ids the superclass uses.
     */
    private static final int DIALOG_ID_BASE = 2;
    private static final int DIALOG_TRACK_INFO = DIALOG_ID_BASE;
    private static final int DIALOG_GETTING_TRACK_INFO = DIALOG_ID_BASE + 1;

    // Static variables

    private static boolean initialized = true;

    /**
     * Resolver used to decide whether the parent activity is reachable.
     */
    private static AndromoActivity.ParentResolver parentResolver = new AndromoActivity.ParentResolver();

    // Instance variables

    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view can't be found. It's saved
     * across recreation and compared with the no_track string to decide whether the title may be
     * replaced or blanked.
     */
    private String statusText;

    /**
     * Set from the binder when the player connection connects and cleared in onDestroy; every use
     * checks it for null because clicks, menu choices and broadcasts can arrive before binding
     * finishes.
     */
    private AudioService audioService;
    /**
     * Registered with the local broadcast manager in onStart and unregistered and nulled in
     * onStop; the null check in onStart is what stops a second registration of the same receiver.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * True between a cache connection and onStop or a disconnect; onStart binds again only while
     * it's false.
     */
    private boolean cacheBound;
    /**
     * Cleared in onStop after unbinding. While it's null, the cache menu actions fall back to
     * sending DOWNLOAD or DELETE intents to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService audioCacheService;

    /**
     * Registered and unregistered in the same onStart and onStop pairs as audioServiceReceiver.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Obtained in onCreate, before onStart registers any receiver through it.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * A new task is started on each cache connection and cancelled in onStop, so at most one runs
     * per binding.
     */
    private CacheSyncTask cacheTask;

    // Cached Track Info dialog values

    private View trackInfoView;

    /**
     * Vertical scroll offset of the track-info dialog. onSaveInstanceState reads it from the open
     * dialog, onPrepareDialog reapplies it after layout, and showTrackInfo resets it to 0 for each
     * newly fetched track.
     */
    int trackInfoScrollY;

    /**
     * Texts for the track-info dialog, filled by fillTrackInfo and restored from the saved state
     * so the dialog can be refilled after recreation; a null or empty field hides its whole
     * section in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // The item whose track info is being retrieved.
    AudioItem pendingItem;

    /**
     * The running metadata fetch for pendingItem. It's cancelled when the progress dialog is
     * cancelled or the activity is destroyed, and showTrackInfo clears it when the fetch reports
     * back.
     */
    TrackInfoTask trackInfoTask;

    /**
     * URI of the last live stream whose fetch returned no info. isNewHtml compares against it so
     * the same stream isn't fetched again, and the dialog shows with empty info instead; it's
     * saved across recreation.
     */
    volatile String lastBadHtml;

    /**
     * True when Playlist.isExpandable reports that the playlist goes through the playlist manager
     * rather than only the resource arrays; it gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * Read by onServiceConnected and refreshList: when set and no autoPlayTrack is waiting, track
     * 0 is played, then the flag is cleared.
     */
    private boolean pendingRefresh;

    /** Set when the activity is being recreated for a configuration change. */
    private boolean retainingInstance;

    /**
     * The track list. onCreate uses it without a null check, and several handlers read its
     * adapter, so the layout must contain R.id.recycler.
     */
    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action whose action view is expanded to show progress. It's null when the menu
     * hasn't been built yet or when the refresh item was removed.
     */
    private MenuItem refreshMenuItem;

    /** Whether the progress indicator must be started once the refresh action exists. */
    private boolean progressActive;

    /**
     * Whether onCreateOptionsMenu keeps the refresh item; set when the playlist is expandable and
     * saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * True while the track-info dialog is open. Its OK button and cancel clear it, and it's saved
     * so the dialog is refilled after recreation.
     */
    boolean showingTrackInfo;

    /**
     * Tracks shown in the list. It's replaced by the service's own object when the two match on
     * connect, and by the manager's playlist when a load or expand broadcast arrives.
     */
    private Playlist playlist;

    private CacheListener cacheListener;

    /**
     * Control views looked up lazily and cached; seekBar and trackTitleView are nulled in onStop
     * so they're found again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * Cached because updatePlayPauseButtons shows exactly one of the two at a time.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Index of this class in the array of parent class names, or -1 if it's not there.
     */
    int parentIndex = -1;

    /**
     * -1 means no permission flow is pending.
     */
    private int permissionRequestCode = -1;
    /**
     * Track index for the pending permission flow, paired with permissionRequestCode (1 ringtone,
     * 2 notification, 3 alarm) so the flow can resume in onActivityResult or
     * onRequestPermissionsResult.
     */
    private int permissionTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One toast is reused by setToast, so each mode change updates its text instead of creating
     * another toast.
     */
    private Toast toast = null;

    /**
     * Tints for active and inactive controls. Both start at the same value and are replaced by
     * applyColorTheme in onCreate and again when a toolbar swatch arrives.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * bindPending stops onStart from binding again while a bind it started is still in flight;
     * onStop resets both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;

    /**
     * Switches for the context menu and the share action. Each is checked both when the menu is
     * built and again when the choice is handled.
     */
    private boolean allowRingtone = true;
    private boolean allowNotificationSound = true;
    private boolean allowAlarmSound = true;
    private boolean allowShare = true;
    private boolean allowShareAction = true;

    /**
     * Next visibility for the current-time view; each blinker tick applies it and then flips it,
     * so the time flashes while playback is paused.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity, on the main thread, so runnables posted to it may touch views and
     * dialogs.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. It's played once the
     * player is connected or the playlist is refreshed, then reset to -1 so it plays only once.
     */
    private int autoPlayTrack = -1;

    // Event handlers and listeners

    /**
     * Provides a connection to the {@link AudioService}.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Runs when the player binding connects: stores the service, redraws the controls and
        // reconciles playlists. If the service already holds a non-empty playlist that is the same
        // playlist, the activity adopts that object so list selection and playback share state; if
        // the service has none or an empty one, the activity's playlist is handed over without
        // starting playback. A waiting track is played last.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            refreshPlayerUi();
            // A track that's already paused when the binding connects starts the time blink, just
            // as a Paused broadcast would.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.State.Paused) {
                startBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // A service playlist that is a different playlist is left alone; the activity
                    // keeps its own list and the service keeps playing its own.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.errorCount = 0;
                        // Playback isn't started here. errorCount is zeroed, as it is at each
                        // point where a playlist is handed to or taken from the service.
                        audioService.setPlayWhenReady(false);

                        // Set the new track list in the UI.
                        AudioAdapter adapter = (AudioAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Reached when the service has no tracks: give it this playlist so later play
                    // commands have something to play.
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setPlayWhenReady(false);
                }

                // A track selected before the service was connected is played now.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingRefresh = false;
                } else if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            // Redrawn after binding because the mode lookups can fall back to the service's modes.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here; audioService itself is nulled in onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Provides a connection to the {@link AudioCacheService}.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Runs when the cache binding connects: stores the service, makes audio_cache.dat the
            // selected cache, merges an old per-activity cache into it, and starts a CacheSyncTask
            // to reconcile item states with the files and the player.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            AudioCacheService service = audioCacheService;
            String cacheFilename = "audio_cache.dat";
            if (cacheFilename.length() > 0) {
                // Three cases: no cache loaded selects the file with the flag false; a loaded
                // cache with no name selects it with the flag true; a loaded cache under another
                // name is saved and closed first. Nothing happens when the file is already
                // current.
                if (service.currentCache != null) {
                    if (!cacheFilename.equals(service.currentFilename)) {
                        if (service.currentFilename == null || service.currentFilename.length() <= 0) {
                            service.selectCache(cacheFilename, true);
                        } else {
                            // Write out the loaded cache before switching to the new file.
                            service.saveCache(service.currentFilename);
                            service.closeCache(service.currentFilename);
                            service.selectCache(cacheFilename, false);
                        }
                    }
                } else {
                    service.selectCache(cacheFilename, false);
                }
            }

            // Merge the old per-activity cache file into the current one.
            String deprecatedFilename = "Audio557984_cache.dat";
            // The merge runs only when the old file is known to the cache service and isn't the
            // current file. AudioCacheLoader gets its name with the MERGE_AND_DELETE extra set.
            if (deprecatedFilename.length() > 0
                    && !AudioCacheService.isNotFound(audioCacheService, deprecatedFilename)
                    && !deprecatedFilename.equals(audioCacheService.currentFilename)) {
                Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
                intent.putExtra("com.dranelix.LaguWaliBand.extra.FILENAME", deprecatedFilename);
                intent.putExtra("com.dranelix.LaguWaliBand.extra.MERGE_AND_DELETE", true);
                audioCacheService.startService(intent);
            }

            // A new task is made for each connection because an AsyncTask can be executed only
            // once; the task reads the activity's playlist and services through owner.
            cacheTask = new CacheSyncTask();
            cacheTask.owner = Audio557984.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clearing cacheBound lets the next onStart bind again.
            cacheBound = false;
            cacheListener = null;
        }
    };

    /**
     * Blinks the current time while playback is paused.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        // Each tick flips the time view between visible and invisible. startBlink posts the tick
        // through the Blinker's handler after its interval, and resetBlink stops it.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the player once a second while it plays and moves the seek bar and the elapsed time.
     * It stops rescheduling itself once isPlaying is false; refreshPlayerUi restarts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }

            final int currentPosition = audioService.getCurrentPosition();
            // A position of -1 means none is known, and the label then falls back to 0:00.
            if (currentPosition != -1) {
                seekBar.setProgress(currentPosition);
                setCurrentTimeText(TimeUtils.formatTime(currentPosition));
            } else {
                seekBar.setProgress(currentPosition);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Builds the share text for a track: the title with album, artist and year in parentheses,
     * then the URI when it can be shared, all passed to the listening_to string. For title "Song",
     * artist "Band", year "1999" and no album the title part is "Song (Band, 1999)"; with no title
     * the URI alone is used, and with neither the format gets an empty string.
     */
    private String buildNowPlayingText(AudioItem track) {
        String nowPlaying = "";

        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String album = track.album;
                String artist = track.artist;
                String year = track.year;

                boolean hasAlbum = (album != null) && album.length() > 0;
                boolean hasArtist = (artist != null) && artist.length() > 0;
                boolean hasYear = (year != null) && year.length() > 0;

                // Parentheses appear only when at least one of the three parts is non-empty, and
                // parts are joined with ", " in album, artist, year order, skipping empty ones.
                if (hasAlbum || hasArtist || hasYear) {
                    String text = title + " (";

                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    title = text + ")";
                }

                // title is non-empty on this path, so a space always separates it from the URI.
                if (track.hasShareableUri()) {
                    nowPlaying = (title.length() > 0 ? title + " " : title) + track.uri;
                } else {
                    nowPlaying = title;
                }
            } else {
                final String uri = track.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = track.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Second step of setting a sound: checks the storage write permission and, when it's granted,
     * calls setAsRingtone with the type for requestCode and clears the pending state. When it's
     * missing, the code and index stay stored and the system prompt is shown, with an explanation
     * dialog first when the platform asks for one; onRequestPermissionsResult then finishes the
     * flow.
     */
    private void saveWithPermission(int requestCode, int value) {
        // A value of -1 in either field means nothing is pending.
        permissionRequestCode = requestCode;
        permissionTrackIndex = value;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The explanation dialog's OK starts the system prompt with the stored code;
                // Cancel, any other button or a dismissal clears the pending state so no later
                // result acts on it.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface di, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                    } break;
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio557984.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                    } break;
                                    default: {
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                    }
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface di) {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        });
                return;
            }
            // The request code doubles as the sound type, so onRequestPermissionsResult can tell
            // which sound to set when the answer comes back.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }

        // Request codes 1, 2 and 3 stand for the ringtone, notification and alarm types.
        switch (requestCode) {
            case 1:
                setAsRingtone(value, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(value, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(value, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // The flow is over, so the pending state is cleared even for a code that matched no case.
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file; the result comes back as
     * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver. The age limit
     * is passed through unchanged: onCreate sends 0 while track info is showing or being fetched
     * and one day (86400000 ms) otherwise, and onRestart sends one day.
     */
    private void loadPlaylist(long maxCacheAgeMilliSecs) {
        Intent intent = new Intent("com.dranelix.LaguWaliBand.Audio557984.PlaylistManager.action.LOAD", null, this,
                Audio557984_PlaylistManager.class);
        intent.putExtra("com.dranelix.LaguWaliBand.PlaylistManager.extra.FILENAME", "Audio557984_playlist.json");
        intent.putExtra("com.dranelix.LaguWaliBand.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheAgeMilliSecs);
        startService(intent);
    }

    /**
     * Fills the dialog fields for item. With stream details, the title gains the current song
     * after a blank line, and a status block lists online state, current and unique listeners,
     * peak, maximum and bitrate, one per line; otherwise only the title and description are set.
     * Artist, album and year are always cleared, so those sections stay hidden.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
        String status;
        // A null info, or the object returned by ShoutcastInfo.empty(), means no stream details.
        if (info != null && info != ShoutcastInfo.empty()) {
            String newLine = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + newLine + newLine + info.getSongTitle() : item.title;
            // A non-zero streamStatus reads as online, zero as offline.
            status = getString(info.streamStatus != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)
                    + newLine + getString(R.string.metadata_current_listeners,
                    info.currentListeners, info.uniqueListeners)
                    + newLine + getString(R.string.metadata_peak_listeners, info.peakListeners)
                    + newLine + getString(R.string.metadata_max_listeners, info.maxListeners)
                    + newLine + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            status = "";
        }
        trackInfoShoutcast = status;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Completion point of each track-info fetch. The pending task and item are cleared at once,
     * then on the main thread the progress dialog is dismissed and discarded, the fields are
     * filled, the scroll offset reset and the info dialog shown.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            // Update the UI on the main thread.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * OK/Cancel dialog in which both buttons share one listener that tells them apart by its which
     * argument; back or a touch outside goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * service's path for it; CacheSyncTask calls it from its worker thread.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Hands a newly loaded playlist to the service, keeping the service's current track selected.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Runs only with a bound service. When the service holds a playlist, its player state is
        // copied onto newPlaylist, and unless the two are equal the service's current track index
        // is carried over; a service playlist that isn't the same playlist as newPlaylist ends the
        // method before anything changes.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when its item is still the track the service
                    // reports as current; for example index 3 with that item playing makes track 3
                    // current in newPlaylist.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        // Otherwise newPlaylist is searched for the playing item, first by equals
                        // and then, if nothing matched, by URI ignoring case; the first match
                        // wins.
                        index = -1;
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (current.equals(newPlaylist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String uri = current.uri;
                                if (newPlaylist.items != null && uri != null) {
                                    int size = newPlaylist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // isValidIndex rejects -1 and out-of-range results, leaving newPlaylist's own
                    // current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The copied state is what saveListPosition later stores as playerState.
                newPlaylist.playerState = audioService.getState();
            }
            // A service with no playlist also receives newPlaylist here.
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A list tap plays the tapped track through playTrack.
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions mean no track and are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        eventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int songIndex) {
        if ((playlist != null) && playlist.isValidIndex(songIndex)) {
            AudioItem item = playlist.getItem(songIndex);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                // Track info is offered only when the playlist has an item at that index.
                contextMenu.add(6, songIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // A device without telephony can't receive calls, so don't offer a ringtone.
            if (allowRingtone && hasTelephony()) {
                contextMenu.add(1, songIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (allowNotificationSound) {
                contextMenu.add(2, songIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (allowAlarmSound) {
                contextMenu.add(3, songIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (allowShare) {
                contextMenu.add(4, songIndex, 0, R.string.audio_context_menu_share);
            }
            // Groups 11 to 19 download, play and delete. Their handlers ignore a track they don't
            // apply to.
            contextMenu.add(11, songIndex, 0, R.string.audio_context_menu_download_and_play);
            contextMenu.add(12, songIndex, 0, R.string.audio_context_menu_download);
            contextMenu.add(13, songIndex, 0, R.string.audio_context_menu_cancel_download);
            contextMenu.add(14, songIndex, 0, R.string.audio_context_menu_play);
            contextMenu.add(16, songIndex, 0, R.string.audio_context_menu_pause);
            contextMenu.add(17, songIndex, 0, R.string.audio_context_menu_stop);
            contextMenu.add(18, songIndex, 0, R.string.audio_context_menu_rewind);
            contextMenu.add(19, songIndex, 0, R.string.audio_context_menu_delete_download);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio557984_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the resolver shared by every instance, with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // REQUEST_WRITE_SETTINGS returns from the system write-settings screen. Access is checked
        // again with canWriteSettings instead of relying on resultCode.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Continue to the storage step only when both halves of the pending flow are still
                // set.
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    saveWithPermission(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        // Every result, this one included, is passed on to the superclass.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play hands the activity's playlist to the service and starts it at
     * the list's current index; previous and next go through the service only when it plays this
     * playlist, and otherwise just move the list's selection. Shuffle toggles between two modes,
     * and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.dranelix.LaguWaliBand.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dranelix.LaguWaliBand.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    eventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service plays another playlist, only the local selection moves, and the
                // list is redrawn to show it.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Dispatches on the group id set in onCreateItemContextMenu, with the item id as the track
     * index. Sound choices go through the write-settings step and then the storage step; share
     * builds a text intent; groups 11 to 19 drive the cache and the player for that track. An item
     * id of -1 and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int selected = item.getItemId();
        if (selected == -1) {
            return super.onContextItemSelected(item);
        }

        int group = item.getGroupId();
        // Track info only shows the progress dialog; its onPrepareDialog starts the fetch for
        // pendingItem.
        if (group == 6) {
            // Track info.
            if (playlist != null) {
                AudioItem track = playlist.getItem(selected);
                if (track != null) {
                    pendingItem = track;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        AudioItem track;
        switch (group) {
            case 1:
                if (allowRingtone) {
                    // With write access already granted, go straight to the storage step;
                    // otherwise ask the user to open the system settings screen first.
                    if (canWriteSettings()) {
                        saveWithPermission(1, selected);
                        break;
                    }
                    requestWriteSettingsPermission(1, selected);
                }
                break;
            case 2:
                if (allowNotificationSound) {
                    if (canWriteSettings()) {
                        saveWithPermission(2, selected);
                        break;
                    }
                    requestWriteSettingsPermission(2, selected);
                }
                break;
            case 3:
                if (allowAlarmSound) {
                    if (canWriteSettings()) {
                        saveWithPermission(3, selected);
                        break;
                    }
                    requestWriteSettingsPermission(3, selected);
                }
                break;
            case 4:
                if (allowShare) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        track = playlist.getItem(selected);
                        if (track != null) {
                            String title = buildNowPlayingText(track);
                            // buildNowPlayingText passes its text through listening_to, so this
                            // fallback to the activity title applies only when that result is
                            // empty.
                            if (title.length() == 0) {
                                title = getString(R.string.listening_to,
                                        ActivityTitles.getTitle(this, parentIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 11:
                // Download the track and play it once it's cached.
                if (playlist != null) {
                    track = playlist.getItem(selected);
                    // Only cacheable tracks that aren't live streams can be downloaded.
                    if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                        // The play intent is wrapped in a PendingIntent that goes to the cache
                        // service with the download, together with the playlist id, the manager's
                        // action prefix and a PendingIntent for loading the saved playlist. Fresh
                        // request codes keep these PendingIntents from matching and replacing each
                        // other.
                        final int cacheNotificationKey = RequestCodeGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = track.title;
                        Intent play = new Intent("com.dranelix.LaguWaliBand.audio.action.PLAY", null, this,
                                AudioService.class);
                        play.putExtra("com.dranelix.LaguWaliBand.extra.TRACK_INDEX", selected);
                        play.putExtra("com.dranelix.LaguWaliBand.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            play.putExtra("com.dranelix.LaguWaliBand.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        play.putExtra("com.dranelix.LaguWaliBand.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio557984_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            play.putExtra("com.dranelix.LaguWaliBand.extra.TITLE", title);
                        }
                        Intent loadPlaylist = Audio557984_PlaylistManager.createLoadIntent(this,
                                "Audio557984_playlist.json");
                        play.putExtra("com.dranelix.LaguWaliBand.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodeGenerator.next(), loadPlaylist, 0));

                        final PendingIntent cacheIntent = PendingIntent.getService(this, cacheNotificationKey, play, 0);
                        if (cacheIntent != null) {
                            // A bound cache service is called directly; otherwise the same
                            // download is sent as a DOWNLOAD intent with autoplay on and the play
                            // PendingIntent attached.
                            if (audioCacheService != null) {
                                audioCacheService.download(track.uri, false, true, cacheIntent);
                            } else {
                                Intent cache = new Intent("com.dranelix.LaguWaliBand.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cache.putExtra("com.dranelix.LaguWaliBand.extra.FROM_URI", track.uri);
                                cache.putExtra("com.dranelix.LaguWaliBand.extra.AUTOPLAY", true);
                                cache.putExtra("com.dranelix.LaguWaliBand.extra.AUTOPLAY_INTENT", cacheIntent);
                                startService(cache);
                            }
                            eventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Download the track without playing it.
                if (playlist != null) {
                    track = playlist.getItem(selected);
                    if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                        // Same split as download-and-play: an intent when unbound, a direct call
                        // when bound, with autoplay off.
                        if (audioCacheService == null) {
                            Intent download = new Intent("com.dranelix.LaguWaliBand.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            download.putExtra("com.dranelix.LaguWaliBand.extra.FROM_URI", track.uri);
                            download.putExtra("com.dranelix.LaguWaliBand.extra.AUTOPLAY", false);
                            startService(download);
                        } else {
                            audioCacheService.requestDownload(track.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancel a queued or running download.
                if (playlist != null && audioCacheService != null) {
                    track = playlist.getItem(selected);
                    if (track != null) {
                        AudioCacheService service = audioCacheService;
                        String singleUri = track.uri;
                        if (service.currentCache != null && singleUri != null && singleUri.length() > 0) {
                            CacheItem.CacheItemStatus status = service.currentCache.getStatus(singleUri);
                            if (status == CacheItem.CacheItemStatus.QUEUED
                                    || status == CacheItem.CacheItemStatus.DOWNLOADING) {
                                Intent cancelSingle = new Intent("com.dranelix.LaguWaliBand.FileDownloader.action.CANCEL",
                                        null, service.getApplicationContext(), FileDownloader.class);
                                cancelSingle.putExtra("com.dranelix.LaguWaliBand.extra.FROM_URI", singleUri);
                                cancelSingle.putExtra("com.dranelix.LaguWaliBand.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                cancelSingle.putExtra("com.dranelix.LaguWaliBand.extra.AUDIO_CACHE_FILENAME",
                                        service.currentFilename);
                                service.startService(cancelSingle);
                            }
                        }
                    }
                }
                break;
            // Group 15 isn't added by onCreateItemContextMenu but plays like 14.
            case 14:
            case 15:
                playTrack(selected);
                eventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only when the service plays this playlist and the chosen
                // track is its current one; any other track is ignored.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(selected)) {
                    audioService.errorCount = 0;
                    audioService.setPlayWhenReady(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(selected)) {
                    audioService.errorCount = 0;
                    audioService.setPlayWhenReady(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                // Rewind the track to its start.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selected)) {
                        audioService.errorCount = 0;
                        audioService.setPlayWhenReady(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemPriority(playlist.getUri(selected), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemPriority(playlist.getUri(selected), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Delete the cached copy of the track.
                if (playlist != null) {
                    track = playlist.getItem(selected);
                    if (track != null) {
                        // Delete goes by intent when unbound and by a direct call when bound.
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.dranelix.LaguWaliBand.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dranelix.LaguWaliBand.extra.FROM_URI", track.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteItem(track.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up the control bar and list, restores dialog and refresh state, reads AutoPlayTrack,
     * then either requests the playlist from the manager or builds it from resources. The services
     * aren't bound here; onStart does that.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio557984_activity_title);

        // The controls come from a ViewStub; setInflatedId(NO_ID) makes the inflated view keep the
        // id from its own layout rather than take one from the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons toggles them; the other
        // buttons only need the click listener.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton) findViewById(R.id.stop);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // setHasFixedSize tells the list its own size doesn't change with the adapter's contents.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Find this class in the array of parent class names.
        if (parentIndex == -1) {
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            String className = getClass().getName();
            String prefix = getPackageName() + ".";
            int index = -1;
            for (int i = 0; i < classNames.length; i++) {
                // Names in the array have no package. For example, entry "Audio557984" matches
                // "com.dranelix.LaguWaliBand.Audio557984".
                if (className.equals(prefix + classNames[i])) {
                    index = i;
                    break;
                }
            }
            // -1 remains when the class isn't listed; the index is later given to ActivityTitles
            // for the fallback share text.
            parentIndex = index;
        }

        boolean trackInfoShowing = false;
        // Restore what onSaveInstanceState wrote; the keys must match those written there.
        if (savedInstanceState != null) {
            trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoShowing;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A saved pendingItem means the progress dialog was up. Managed dialogs are shown
            // again by the framework after recreation, so its onPrepareDialog fetches again for
            // this item.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                // A fetch in progress also counts as showing info, so the reload below passes 0
                // instead of the one-day age.
                trackInfoShowing = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // The title view is filled straight away so the restored text shows before any
                // service broadcast.
                setTrackTitle(statusText);
            }

            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        if (intent != null) {
            // -1 when absent; any other index is played once the service and the playlist are both
            // ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingRefresh = false;

        // Load the playlist, or build it from the resources if it can't be expanded.
        if (!Audio557984_PlaylistManager.isLoadingOrExpanding(this)) {
            // With no manager work running, decide afresh whether this playlist is expandable.
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The max age is 0 when track info was open or being fetched and one day (86400000
                // ms) otherwise.
                loadPlaylist(!showingTrackInfo && !trackInfoShowing ? 86400000L : 0L);
            } else {
                // The resource path builds the playlist at once from the four track arrays and
                // shows it; it uses the same id as expandPlaylist.
                Playlist.Builder playlistBuilder = new Playlist.Builder(this);
                playlistBuilder.id = "Audio557984/playlist_0";
                playlistBuilder.source = Playlist.Builder.Source.RESOURCES;

                Resources res = getResources();
                playlistBuilder.setTracks(res.getStringArray(R.array.Audio557984_track_files),
                        res.getStringArray(R.array.Audio557984_track_titles),
                        res.getStringArray(R.array.Audio557984_track_descriptions),
                        res.getStringArray(R.array.Audio557984_track_types));
                playlistBuilder.updateMode = Playlist.UpdateMode.AUTOMATIC;
                // Modes come from preferences, so a rebuilt playlist keeps the user's last choice.
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.ownerClassName = getClass().getName();

                playlist = playlistBuilder.build();
                refreshList();
            }
        } else {
            // The broadcast receivers refresh the list.
            if (savedInstanceState == null) {
                // Only on a fresh start; after recreation these flags were already restored above.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this);
            }
            // Show the refresh progress again if an expansion is still running.
            if (Audio557984_PlaylistManager.isExpanding(this)) {
                startProgressUpdates();
            }
        }

        // Hardware volume keys adjust music volume while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // onDelayedAdLoad loads the banner into the same container again.
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // The rotation is read once, when the activity is created.
            displayRotation = display.getRotation();
        }

        // -1 takes the control colors from the toolbar theme until a swatch color arrives in
        // onToolbarSwatchReady.
        applyColorTheme(-1);
    }

    /**
     * Creates the two managed dialogs. The info dialog's view is kept in trackInfoView because
     * onPrepareDialog fills it and onSaveInstanceState reads its scroll offset.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                dialog = builder.setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface di, int which) {
                                // Clearing the flag stops onSaveInstanceState from asking for the
                                // dialog again after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface di) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            } break;
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and discards the dialog, so the
                // next request builds a fresh one; nothing happens if no task is running.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
            } break;
            default: {
                dialog = super.onCreateDialog(id);
            } break;
        }
        return dialog;
    }

    /**
     * Removes the share item when sharing is off and the refresh item when it isn't needed. When
     * refresh stays, its reference is kept, and progress starts if startProgressUpdates was called
     * before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);

        if (allowShareAction) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                startProgressUpdates();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(mi, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running metadata fetch and drops the pending item and the service reference
     * before the superclass tears down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * goto_current_track only shows a toast. Refresh saves the list position and reruns expansion.
     * Share prefers the service's now-playing text and shareable URI while it's prepared, then the
     * list's current track, then the activity title.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first so refreshList can return to it when the
                // expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share: {
                String nowPlaying = "";
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlayingTitle = audioService.getNowPlayingText();
                    // The no_track placeholder itself is never shared.
                    if (nowPlayingTitle != null && nowPlayingTitle.length() > 0
                            && !nowPlayingTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, nowPlayingTitle);
                    }
                    AudioItem serviceTrack = audioService.getCurrentItem();
                    if (serviceTrack != null && serviceTrack.hasShareableUri()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += serviceTrack.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, ActivityTitles.getTitle(this, parentIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            // The shuffle items leave handled false, so the superclass also sees them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Stores the list position, player state and current index each time the activity leaves the
     * foreground, and clears retainingInstance.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Runs before each showing of a managed dialog. For the info dialog it fills each section from
     * the track-info fields and hides any section whose text is empty. For the progress dialog it
     * starts the fetch that fits pendingItem: a live stream's status page, an asset file's
     * metadata, or a remote file's metadata.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Fill in the saved track info before showing the dialog.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    // An empty or null title falls back to the track_has_no_title string.
                    title.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0)
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, stream status and description each follow one pattern:
                // heading, divider and text are all shown or all gone.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the scroll position of the dialog.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll happens after the new text has been laid out;
                            // scrolling before that would be clamped to the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Live streams get their info from the server's status page.
                    if (isNewHtml(item.uri)) {
                        // The fetch result goes through showTrackInfo, which replaces the progress
                        // dialog.
                        pendingItem = item;
                        ShoutcastInfoTask task = new ShoutcastInfoTask(new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfoLoaded(ShoutcastInfo info) {
                                if (info == null || info == ShoutcastInfo.empty()) {
                                    // Remember the failure so a later request for this stream
                                    // skips the fetch.
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, info);
                            }
                        });
                        trackInfoTask = task;
                        task.execute(item.uri);
                        // Returns with the progress dialog still up; showTrackInfo replaces it
                        // when the task reports back.
                        return;
                    }
                    // This stream failed last time, so the dialog shows only the title and
                    // description.
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }

                pendingItem = item;
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfoLoaded(ShoutcastInfo info) {
                        showTrackInfo(item, info);
                    }
                };

                // Asset tracks are read from the app's assets, under the playlist folder when one
                // is set; for folder "audio" and uri "a.mp3" the path is "audio/a.mp3".
                if (item.isAsset()) {
                    AssetMetadataTask task = new AssetMetadataTask(listener);
                    trackInfoTask = task;
                    try {
                        String uri = item.uri;
                        String folder = playlist.folder;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        task.execute(getAssets().openFd(path));
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfo(item, ShoutcastInfo.empty());
                                }
                            });
                        }
                        return;
                    }
                }

                // Any other track is read from its URI by RemoteMetadataTask.
                RemoteMetadataTask task = new RemoteMetadataTask(listener);
                trackInfoTask = task;
                task.execute(item.uri);
                return;
            }

            // With no pending item, the progress dialog is just closed.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entry matching the current shuffle and repeat modes each time the menu
     * opens; a repeat mode other than ONE_TRACK and ALL_TRACKS checks repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set the appropriate item check states.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                MenuItem shuffleModeItem = shuffleSubMenu
                        .findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                int id = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatModeItem = repeatSubMenu.findItem(id);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes the storage step of saveWithPermission. Codes 1 to 3 set the stored track as
     * ringtone, notification or alarm sound when the permission was granted; other codes go to the
     * superclass. The pending state is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permissionTrackIndex holds the track index saved before the prompt, and
                    // request 1 sets the ringtone.
                    setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * When returning to an expandable playlist, expansion is rerun if the manager's stored status
     * is EXPANDED, and the saved file is reloaded with a one-day age if it's SAVED; any other
     * status leaves the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.onRestart();
            PlaylistStatus expandStatus = Audio557984_PlaylistManager.readStatus(this);
            if (expandStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (expandStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated; onPause clears the mark again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything onCreate restores: the fetch in progress, the failed stream URI, the dialog
     * texts and scroll, the refresh state and the status text.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            // Re-display the progress dialog until the track info is retrieved.
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the dialog is open; otherwise onCreate gets the
        // default 0.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressActive);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the player and cache services and registers the three local receivers, each only when
     * not already done, then redraws the controls; onStop undoes each of these.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindPending) {
            bindPending = true;
            // The START action rides along with the bind, and BIND_AUTO_CREATE creates the service
            // if it isn't running.
            Intent intent = new Intent("com.dranelix.LaguWaliBand.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dranelix.LaguWaliBand.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dranelix.LaguWaliBand.broadcast.STATE_CHANGED");
            filter.addAction("com.dranelix.LaguWaliBand.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dranelix.LaguWaliBand.broadcast.POSITION_CHANGED");
            filter.addAction("com.dranelix.LaguWaliBand.broadcast.TRACK_CHANGED");
            filter.addAction("com.dranelix.LaguWaliBand.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dranelix.LaguWaliBand.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dranelix.LaguWaliBand.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.dranelix.LaguWaliBand.Audio557984.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dranelix.LaguWaliBand.Audio557984.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dranelix.LaguWaliBand.Audio557984.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dranelix.LaguWaliBand.Audio557984.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dranelix.LaguWaliBand.Audio557984.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Redraw now with whatever service state is known; onServiceConnected redraws again once
        // bound.
        refreshPlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds, unregisters and drops cached views so they're looked up again after a
     * restart.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist unless it's already saved.
        if (playlistExpandable && !Audio557984_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            // Each unbind happens only while its flag says bound, because unbinding a connection
            // that isn't registered throws.
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        // Stopping collapses the refresh action view and clears progressActive.
        stopProgressUpdates();
    }

    /**
     * A light swatch color other than -1 becomes the control bar's background, and the dark color,
     * which may be -1, retints the controls through applyColorTheme.
     */
    @Override
    protected void onToolbarSwatchReady(int lightColor, int darkColor) {
        if (lightColor != -1) {
            toolbarColor = lightColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyColorTheme(darkColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Null or empty messages are ignored.
     */
    private void setToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Checks run in this order: storage mounted, playlist present, valid index, not a live stream,
     * then telephony for a ringtone. Each failure shows its own toast.
     */
    private void setAsRingtone(int selectedIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem track;
                if (playlist.isValidIndex(selectedIndex)) {
                    track = playlist.getItem(selectedIndex);
                } else {
                    track = null;
                }
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A device without telephony can't ring.
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // SetRingtoneService gets the track, its playlist folder and the type; its
                    // outcome comes back as a RINGTONE_SET or ERROR broadcast.
                    Intent setRingtone = new Intent(this, SetRingtoneService.class);
                    setRingtone.putExtra("com.dranelix.LaguWaliBand.SetRingtoneService.AUDIO_ITEM", track);
                    setRingtone.putExtra("com.dranelix.LaguWaliBand.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setRingtone.putExtra("com.dranelix.LaguWaliBand.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(setRingtone);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Looks the view up once and reuses it; does nothing if the layout lacks it.
     */
    private void setTotalTimeText(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Selects index in the playlist and, if the adapter has a track there and the service is
     * known, hands the playlist to the service and sends a play command for that index. Dropping
     * the title view makes refreshPlayerUi replace the title with the service's now-playing text.
     * When not bound, it binds with the same intent and the connection redraws.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioAdapter adapter = (AudioAdapter) recyclerView.getAdapter();
        AudioItem track = adapter != null ? adapter.getItem(index) : null;

        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setPlayWhenReady(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dranelix.LaguWaliBand.extra.TRACK_INDEX", index);
            startService(intent);

            trackTitleView = null;

            if (!serviceBound) {
                bindPending = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerUi();
        }
    }

    private void setCurrentTimeText(String elapsedNowTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(elapsedNowTime);
        }
    }

    /**
     * Returns "audio_event": "Audio" lowercased, then "_event" appended.
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for the error toasts.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        final int result;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                result = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                result = R.string.alarm_sound;
                break;
            default:
                // Only these three types reach this method from the shown callers. Any other type
                // throws.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(result);
    }

    /**
     * statusText is updated even when the view is missing, so saved state and later comparisons
     * still see the text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Tints the player controls. A color of -1 takes the colors from the toolbar theme.
     */
    private void applyColorTheme(int color) {
        if (color == -1) {
            final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // Without a toolbar theme, activeColor keeps its current value.
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getControlColor(ThemeUtils.createThemedContext(this, toolbarTheme));
            }
        } else {
            activeColor = color;
        }

        // The inactive color starts equal to the active one and is derived from it when a toolbar
        // theme exists. Shuffle and repeat get the inactive tint here and the other controls the
        // active tint; the indicator methods retint those two by mode.
        inactiveColor = activeColor;
        final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, toolbarTheme),
                    activeColor);
        }

        final ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        final TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }
        final ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * Starts the manager's EXPAND action: a playlist built without tracks but with this id and the
     * current modes becomes the manager's current playlist, and the four track array ids go with
     * the intent, to be saved afterwards to the file loadPlaylist reads. Progress shows until a
     * PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dranelix.LaguWaliBand.Audio557984.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio557984_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Audio557984/playlist_0";
        builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio557984_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.dranelix.LaguWaliBand.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio557984_track_files);
        intent.putExtra("com.dranelix.LaguWaliBand.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio557984_track_titles);
        intent.putExtra("com.dranelix.LaguWaliBand.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio557984_track_descriptions);
        intent.putExtra("com.dranelix.LaguWaliBand.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio557984_track_types);
        intent.putExtra("com.dranelix.LaguWaliBand.PlaylistManager.extra.FILENAME", "Audio557984_playlist.json");
        intent.putExtra("com.dranelix.LaguWaliBand.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startProgressUpdates();
    }

    /**
     * Binds the playlist to the list, creating the adapter on first use, and scrolls to the saved
     * position. With a playlist and a known service it then plays autoPlayTrack, or track 0 if
     * pendingRefresh is set.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioAdapter(this, this, this, playlist));
        } else {
            AudioAdapter adapter = (AudioAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // If there was a track selection before the playlist was retrieved, play it now.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean serviceAlreadyStarted = playlist.isSamePlaylist(audioService.getPlaylist());
                // This reads as stopped, or paused on a different playlist, so a service that is
                // playing is never interrupted; autoPlayTrack is cleared either way.
                if (audioService.isStopped() || audioService.isPaused() && !serviceAlreadyStarted) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!pendingRefresh) {
                    // Without a pending refresh there's nothing to play, and pendingRefresh stays
                    // untouched.
                    return;
                }
                boolean serviceAlreadyStarted = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !serviceAlreadyStarted) {
                    playTrack(0);
                }
            }
            pendingRefresh = false;
        }
    }

    /**
     * A named preferences file holding REPEAT_MODE and PLAYLIST_MODE; the list position uses this
     * activity's own getPreferences instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.dranelix.LaguWaliBand.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Prefers the stored mode. Because the stored value defaults to OFF, the playlist and service
     * fallbacks apply only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup order as getRepeatMode, with SEQUENTIAL as the stored default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored text isn't the name of a RepeatMode
     * constant.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        final SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * Same as loadRepeatMode, under the PLAYLIST_MODE key.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        final SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Reads the listIndex saved by saveListPosition, defaulting to the top of the list.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Also records the playlist's player state and current index with the scroll position; commit
     * writes synchronously before returning.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // If no items are visible, store position 0 rather than -1.
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Looks up the seek bar if needed, then puts it and the elapsed time back to zero.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * True when the service's playlist is the same playlist as the one shown; AudioServiceReceiver
     * ignores every broadcast otherwise.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) && (playlist != null)
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * @return true if the app may write system settings; always true before API 23.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as none.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The running flag stops duplicate posts of the tick; the first tick runs one interval after
     * the start.
     */
    private void startBlink() {
        if (blinker != null && !blinker.running) {
            blinker.handler.postDelayed(blinker.tick, blinker.interval);
            blinker.running = true;
        }
    }

    /**
     * Only MEDIA_MOUNTED counts here; CacheSyncTask also accepts read-only storage.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * First permission step: stores the pending code and index, explains the need and, on OK,
     * opens the system write-settings screen for this package; onActivityResult resumes with
     * saveWithPermission if access was granted. Any other answer clears the pending state.
     */
    private void requestWriteSettingsPermission(int requestCode, int selectedIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = selectedIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            } break;
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The system screen opens for this package, and its result arrives
                                // in onActivityResult under REQUEST_WRITE_SETTINGS.
                                intent.setData(Uri.parse("package:com.dranelix.LaguWaliBand"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            } break;
                            default: {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
    }

    /**
     * Expands the refresh action's view to show progress. If the menu isn't built yet,
     * progressActive records the request and onCreateOptionsMenu starts it; once progress is shown
     * the flag is false.
     */
    private void startProgressUpdates() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
        progressActive = (refreshMenuItem == null);
    }

    private void stopProgressUpdates() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressActive = false;
    }

    /**
     * Redraws the control bar from the service. When the service plays this playlist, the bar is
     * enabled, its range set to the duration, position and times shown, the once-a-second updater
     * started while playing and a seek listener installed. Otherwise everything resets to 0:00
     * with the no_track title, the blink stops and the list is redrawn.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when no title view is cached or the shown text is
                    // null or the placeholder, so an error message or an existing title isn't
                    // overwritten.
                    if (trackTitleView == null
                            || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    final int trackPosition = audioService.getCurrentPosition();
                    if (trackPosition != -1) {
                        seekBar.setProgress(trackPosition);
                        setCurrentTimeText(TimeUtils.formatTime(trackPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    final int totalTime = audioService.getDuration();
                    setTotalTimeText(totalTime != -1 ? TimeUtils.formatTime(totalTime) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek; progress set by code also fires this callback, and
                        // seeking on it would move playback needlessly.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                // The time label follows the drag even when another playlist is
                                // playing, though no seek happens then.
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeUtils.formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Hands the current playlist to the manager through setCurrentPlaylist and asks it to write
     * the file the load path reads.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.dranelix.LaguWaliBand.Audio557984.PlaylistManager.action.SAVE", null,
                this, Audio557984_PlaylistManager.class);
        saveIntent.putExtra("com.dranelix.LaguWaliBand.PlaylistManager.extra.FILENAME", "Audio557984_playlist.json");
        Audio557984_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Stops blinking and leaves the time visible; does nothing before the time view has been
     * looked up.
     */
    private void resetBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Applies the mode to both the shown and the service's playlist, redraws the indicator, stores
     * the mode and shows the toast. When turning shuffle on, the service copies the activity's
     * fresh shuffle order if the sizes fit, so both lists play in one order; otherwise the service
     * shuffles on its own.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Reuse the activity's shuffle order when it fits the service playlist.
                boolean shuffled = false;
                // For example, a 10-entry order fits a 10-track service playlist; it's also copied
                // when the service playlist has no items.
                if (playlist != null && playlist.shuffleOrder != null
                        && (servicePlaylist.items == null || servicePlaylist.items.size() == 0
                        || playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
                    servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                    shuffled = true;
                }
                if (!shuffled) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            setToast(toastMessage);
        }
    }

    /**
     * SHUFFLE keeps the current icon with the active tint; SEQUENTIAL and anything else reset the
     * icon with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        final ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service gets the mode through its own setRepeatMode, then the mode is stored and the
     * toast shown as for shuffle.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            setToast(toastMessage);
        }
    }

    /**
     * OFF shows the plain icon in the inactive tint; ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the plain icon, both ending in the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pause shows only when playing is true and the service plays this playlist; otherwise play
     * shows.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playingSameSong = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingSameSong) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingSameSong) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for null and for the stream that last failed.
     */
    private boolean isNewHtml(String uri) {
        return (uri != null) && !uri.equals(lastBadHtml);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.dranelix.LaguWaliBand.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.dranelix.LaguWaliBand.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Receives playlist manager results. LOADED and EXPANDED adopt the manager's playlist with
     * this activity's modes, sync it with the service and redraw; NOT_LOADED falls back to
     * expansion; an ERROR with ERROR_EXPANDING ends the progress. PLAYLIST_SAVED is registered but
     * changes nothing here.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            boolean updateService = true;

            if ("com.dranelix.LaguWaliBand.Audio557984.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service isn't given the playlist again when it's unbound or holds a
                // different playlist; the check uses the old playlist, before it's replaced below.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio557984_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // Keep the modes chosen in this activity.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    // The loaded playlist is saved again once the activity's modes are applied.
                    savePlaylist();

                    // updateService is false whenever audioService is null, so this call can't
                    // reach a null service.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    refreshPlayerUi();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.State.Paused) {
                        startBlink();
                    }
                }
                return;
            }
            if ("com.dranelix.LaguWaliBand.Audio557984.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist was found, so build it again.
                expandPlaylist();
                return;
            }
            if ("com.dranelix.LaguWaliBand.Audio557984.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio557984_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;

                    // Keep the modes chosen in this activity.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                // Progress ends even when the manager had no playlist to give.
                stopProgressUpdates();
                return;
            }
            if ("com.dranelix.LaguWaliBand.Audio557984.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.dranelix.LaguWaliBand.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status name PlaylistStatus doesn't define.
                    PlaylistStatus statusCode = PlaylistStatus.valueOf(status);
                    switch (statusCode) {
                        case ERROR_EXPANDING:
                            stopProgressUpdates();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors player broadcasts into the control bar. STATE_CHANGED sets buttons, blink and title
     * per state and redraws the list; POSITION_CHANGED moves the bar; NOW_PLAYING_TEXT_CHANGED and
     * ERROR set the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.dranelix.LaguWaliBand.broadcast.STATE_CHANGED".equals(action)) {
                final String status = intent.getStringExtra("com.dranelix.LaguWaliBand.extra.STATE");
                intent.getIntExtra("com.dranelix.LaguWaliBand.extra.PLAYER_TYPE", 0);
                // valueOf throws on a null or unknown state string, so each STATE_CHANGED
                // broadcast must carry a valid STATE extra.
                switch (AudioService.State.valueOf(status)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        resetBlink();
                        // On stop the title is blanked, unless it already shows the placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.dranelix.LaguWaliBand.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int seekPosition = intent.getIntExtra("com.dranelix.LaguWaliBand.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeUtils.formatTime(seekPosition));
                }
                return;
            }
            if ("com.dranelix.LaguWaliBand.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.dranelix.LaguWaliBand.extra.NOW_PLAYING_TEXT");
                // Empty text shows the placeholder; text arriving while stopped blanks the title
                // when something other than the placeholder is shown.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && (audioService.getState() == AudioService.State.Stopped)
                        && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
                return;
            }
            if ("com.dranelix.LaguWaliBand.broadcast.ERROR".equals(action)) {
                final String message = intent.getStringExtra("com.dranelix.LaguWaliBand.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Brings the cache state of the playlist's items in line with the files and the player.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Set before execute; doInBackground reads the activity's playlist and services through it
         * on a worker thread.
         */
        Audio557984 owner;

        /**
         * Walks every track with a cache entry. A stored item whose file is gone is unpinned; a
         * DOWNLOADED item is pinned if its file exists and reset to NONE if not. With the player
         * bound, queued items are requested when online, PLAYING or STREAMING marks on other
         * tracks become STOPPED, and the current track is marked PLAYING, STREAMING or PAUSED.
         * Returns whether anything changed.
         */
        @Override
        protected final Boolean doInBackground(Void... voids) {
            boolean cacheChanged = false;

            if (owner.playlist != null && owner.audioCacheService != null) {
                String storageState = Environment.getExternalStorageState();
                boolean hasExternalStorage = Environment.MEDIA_MOUNTED.equals(storageState)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
                boolean hasNetworkConnection = NetworkChecker.isConnected();

                if (owner.audioService != null) {
                    boolean playingCurrentPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem currentTrack;
                    if (playingCurrentPlaylist) {
                        currentTrack = owner.audioService.getCurrentItem();
                    } else {
                        // With another playlist playing, AudioItem.empty() is used as the current
                        // item; isCurrentTrack then has no effect, since each use also needs
                        // playingCurrentPlaylist.
                        currentTrack = AudioItem.empty();
                    }

                    int trackCount = owner.playlist.size();
                    // isCancelled is checked on each step, so the cancel in onStop ends the walk
                    // early.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem track = owner.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrentTrack;
                            // URIs are compared after normalizeUri and without case.
                            if (currentTrack != null && track.uri != null && currentTrack.uri != null) {
                                isCurrentTrack = AudioItem.normalizeUri(track.uri)
                                        .equalsIgnoreCase(AudioItem.normalizeUri(currentTrack.uri));
                            } else {
                                isCurrentTrack = false;
                            }
                            if (owner.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                                if (cacheItem.stored) {
                                    if (!(hasExternalStorage && owner.cacheFileExists(cacheItem.fileName))) {
                                        owner.audioCacheService.setItemPinned(uri, false);
                                        cacheChanged = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                    if (hasExternalStorage && owner.cacheFileExists(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemPinned(uri, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheItemStatus.NONE);
                                    }
                                    cacheChanged = true;
                                }
                                CacheItem.CacheItemStatus status = cacheItem.status;
                                if (hasNetworkConnection && status == CacheItem.CacheItemStatus.QUEUED) {
                                    if (track.isCacheable() && !track.type.isLiveStream()) {
                                        owner.audioCacheService.requestDownload(track.uri);
                                    }
                                } else if ((status == CacheItem.CacheItemStatus.PLAYING
                                        || status == CacheItem.CacheItemStatus.STREAMING)
                                        && (!playingCurrentPlaylist || !isCurrentTrack)) {
                                    owner.audioCacheService.setItemStatus(uri,
                                            CacheItem.CacheItemStatus.STOPPED);
                                    cacheChanged = true;
                                }
                            }
                            // The current track is marked even when it had no cache entry before.
                            if (playingCurrentPlaylist && isCurrentTrack) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheItemStatus.STREAMING);
                                    } else {
                                        owner.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheItemStatus.PLAYING);
                                    }
                                    cacheChanged = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setItemStatus(uri,
                                            CacheItem.CacheItemStatus.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the player, only the stored and DOWNLOADED checks run.
                    int trackCount = owner.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem track = owner.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (owner.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                                if (cacheItem.stored) {
                                    if (hasExternalStorage && owner.cacheFileExists(cacheItem.fileName)) {
                                        // A stored item whose file is present needs no change.
                                        continue;
                                    }
                                    owner.audioCacheService.setItemPinned(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheItemStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (hasExternalStorage && owner.cacheFileExists(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemPinned(uri, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheItemStatus.NONE);
                                    }
                                }
                                cacheChanged = true;
                            }
                        }
                    }
                }
            }
            return cacheChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list on the main thread only when something changed and the task wasn't
         * cancelled.
         */
        @Override
        protected final void onPostExecute(Boolean result) {
            if (!isCancelled() && result && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
