/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts and a status saved in shared preferences. A
 * load intent reads a Playlist through Playlist.Serializer, rejects it when it is older than the
 * requested maximum age, and publishes it as the static current playlist. An expand intent builds
 * a larger playlist on top of the current one from four resource string arrays, and can then save
 * it. A save intent writes the current playlist to a file. Cancel intents are caught in
 * onStartCommand on the main thread, which flags the running serializer or expander. Static
 * helpers read the saved status so callers can check progress without binding to the service.
 */
package com.dranelix.LaguWaliBand;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio557984_PlaylistManager extends IntentService {
	/**
	 * Shared by every instance of the service. Load and expand set it just before their success
	 * broadcasts, and save and expand read it as their input.
	 */
	private static Playlist currentPlaylist = null;

	private LocalBroadcastManager broadcastManager;

	// status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * The loader and expander are volatile because the worker thread creates them while
	 * onStartCommand and onDestroy cancel them on the main thread.
	 */
	private volatile Playlist.Serializer
			loader;
	private volatile Playlist.Expander
			expander;

	/**
	 * Only ever set to true, by a cancel intent, so it stays set for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;

	private static final String KEY_STATUS = "STATUS";

	public Audio557984_PlaylistManager() {
		super("Audio557984_PlaylistManager");
	}

	/**
	 * Create an intent to load the playlist from the given file, accepting any age
	 * @param context context the intent is created for
	 * @param filename file to load the playlist from
	 * @return the load intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// An explicit component intent, so onHandleIntent receives it with ACTION_LOAD.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio557984_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 skips the age check in loadPlaylist. If this extra were absent,
		// onHandleIntent would fall back to one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the playlist is stale, not found, fails with an I/O error, or the
	 * serializer is cancelled or failed, and sets the matching status where one applies. On
	 * success it sets FRESH and notifies AudioService before the caller publishes the playlist.
	 */
	private Playlist loadPlaylist(String filename,
	                          long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.Serializer();
		if (loader != null) {
			try {
				// The time is taken before loading, so the time spent reading the file does not
				// count toward the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename); // throws IOException

				// This local shadows the cancelled field. It covers only the serializer's own
				// cancellation or FAILED state.
				boolean
						cancelled = loader.isCancelled()
						||
						(loader.state == Playlist.Serializer.State.FAILED);
				if ( ! cancelled) {

					long age = now - loader.timestamp; // watch out for negative ages
					if (maxAge > 0) {

						// For example, with maxAge 86400000 and a file timestamp two days old, age
						// is 172800000, which is over the limit, so the status is STALE. A
						// timestamp in the future gives a negative age and is also treated as
						// STALE.
						if ((age < 0) || (age > maxAge)) {
							setStatus(PlaylistStatus.STALE);
							return playlist;
						}
					}

					playlist = new Playlist(loader, this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			}
			catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	static PlaylistStatus readStatus(
			ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// The preferences file is named after the action prefix without its trailing dot, the same
		// name putStatus writes to.
		SharedPreferences sp = context.getSharedPreferences(getActionPrefix()
				.substring(
						0,
						getActionPrefix().length()
								- 1), Context.MODE_PRIVATE);
		if ((sp != null) && (sp.contains(KEY_STATUS))) {
			// valueOf needs the stored string to be an enum constant name, which putStatus
			// guarantees by storing status.name().
			result = PlaylistStatus.valueOf(sp.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	public static String getActionPrefix() {
		return "com.dranelix.LaguWaliBand.Audio557984.PlaylistManager.";
	}
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";

	static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio557984_PlaylistManager.currentPlaylist = currentPlaylist;
    }

	/**
	 * Any null playlist, null or empty filename, or IOException ends in ERROR_SAVING plus an error
	 * broadcast. Only a completed save broadcasts PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.Serializer(playlist);
			if (loader == null) {
				return;
			}

			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);

				return;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

    /**
     * Sets both the in-memory field, which error broadcasts copy into EXTRA_STATUS, and the
     * persisted copy read by the static helpers.
     */
    private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(KEY_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);
	}

	private void putStatus(
            String key, PlaylistStatus status) {

		SharedPreferences sp = getSharedPreferences(
				getActionPrefix()
						.substring(
								0,
								getActionPrefix().length()
										- 1),
				Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus call made after setStatus returns
				// sees the new value.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Sends the current status field, so callers must call setStatus before calling this
		// method.
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	private static final String EXTRA_FILENAME = "com.dranelix.LaguWaliBand.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.dranelix.LaguWaliBand.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = "com.dranelix.LaguWaliBand.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.dranelix.LaguWaliBand.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * These helpers query only the persisted status, so they work from any component without a
	 * service instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// onCreate runs before any intent is delivered, so every broadcast in onHandleIntent has a
		// manager to use.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While a save is running, the serializer is not marked cancelled, so an in-flight save is
		// not flagged as cancelled when the service is destroyed.
		if (
				(status != PlaylistStatus.SAVING)) {
			if (loader != null) {
				 if ((loader.state == Playlist.Serializer.State.IDLE)
						   ||
						   (loader.state == Playlist.Serializer.State.RUNNING)) {
				loader.state = Playlist.Serializer.State.CANCELLED;
				}
			}
		}

		if (expander != null) {
			if ((expander.state == Playlist.Expander.State.IDLE)
					||
					(expander.state == Playlist.Expander.State.RUNNING)
					)
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {

				setStatus(PlaylistStatus.LOADING);

					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// defaults to one day
					final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

					if ((filename == null) || "".equals(filename)) {
						setStatus(PlaylistStatus.ERROR_LOADING);
						broadcastError(filename, null);
						return;
					}

					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked after the load returns. A cancel that arrives during
					// the load overrides any playlist that was read.
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && (expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}

					if (playlist == null) {
						Intent bcastIntent = new Intent();
						bcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// The status tells receivers why loading failed, such as STALE, NOT_FOUND
						// or ERROR_LOADING.
						bcastIntent.putExtra(EXTRA_STATUS, status.name());
						bcastIntent.putExtra(EXTRA_FILENAME, filename);

						broadcastManager.sendBroadcast(bcastIntent);
						return;
					}

					// only a non-null playlist reaches here
					if (playlist != null) {
						Intent bcastIntent = new Intent();
						bcastIntent.setAction(ACTION_PLAYLIST_LOADED);
						bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is updated before the broadcast, so receivers that
						// call getCurrentPlaylist see the new one.
						currentPlaylist = playlist;

						bcastIntent.putExtra(EXTRA_FILENAME, filename);
						bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

						broadcastManager.sendBroadcast(bcastIntent);
					}
			}
			else
			if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				Playlist loaded = getCurrentPlaylist();
				Playlist expanded = null;
				String playlistId = null;

				if (loaded != null) {
				playlistId = loaded.id;

				// Each resource ID defaults to 0 when its extra is missing.
				int resFilesId = intent.getIntExtra(
						EXTRA_FILES_RES_ID, 0);
				int resTitlesId = intent.getIntExtra(
						EXTRA_TITLES_RES_ID, 0);
				int resDescriptionsId = intent
						.getIntExtra(
								EXTRA_DESCRIPTIONS_RES_ID, 0);
				int resTrackTypesId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);

				// unlike loader, saveFilepath can be empty, then get a playlist not saved to file
				String saveFilepath = intent.getStringExtra(EXTRA_FILENAME);
				// An empty path disables saving. A null path still reads the flag, and then
				// savePlaylist reports ERROR_SAVING.
				boolean saving = ("".equals(saveFilepath)) ? false :
						                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
						;

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loaded.id);
					return;
				} else if (loaded != null) {
                    Resources res = getResources();

                    if (res != null) {
                        expander = new Playlist.Expander(
                                loaded.id, loaded.title);
                        if (expander != null) {

                            String[] filenames = res
                                    .getStringArray(resFilesId);
                            String[] titles = res
                                    .getStringArray(resTitlesId);

                            String[] descriptions = res
                                    .getStringArray(resDescriptionsId);

                            String[] trackTypes = res
                                    .getStringArray(resTrackTypesId);

							// The playback state of the loaded playlist is carried over, so the
							// expanded playlist resumes at the same track and position.
							expander.currentTrack = loaded.currentTrack;
							expander.shuffle = loaded.shuffleMode;
							expander.repeat = loaded.repeatMode;

							expander.position = loaded.position;

							expanded = expander.addTracks(filenames, titles,
										descriptions, trackTypes)
									.build();
                        }
                    }
                }

				// Checked after building, so a cancel that arrives during expansion discards the
				// result.
				if ((expander != null) && (expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is notified first. The static playlist and the broadcast are
					// updated afterwards.
					AudioService.onPlaylistExpanded(expanded);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				// expanded is non-null here
				if (expanded != null) {
					Intent bcastIntent = new Intent();
					bcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
					bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expanded;

					bcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);

					broadcastManager.sendBroadcast(bcastIntent);
				}

				// Saving happens after the expanded broadcast. Its failure is reported separately
				// as ERROR_SAVING and does not undo the expansion.
				if (saving) {
					savePlaylist(expanded, saveFilepath);
				}
			} else {
				// Reached when there is no current playlist to expand.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
			}
			else
			if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever the static current playlist is. If it is null, savePlaylist
				// reports ERROR_SAVING.
				Playlist playlistToSave = getCurrentPlaylist();
						final String filename = intent.getStringExtra(EXTRA_FILENAME);
							savePlaylist(playlistToSave, filename);
			}
			else
			if (ACTION_CANCEL.equals(action)) {
				; // cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// This runs on the main thread before the intent is queued, so it can flag a load or
		// expand already running on the worker thread.
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
			cancelled = true;

			if (loader != null) {loader.state = Playlist.Serializer.State.CANCELLED;}
			if (expander != null) {expander.cancel();}

			stopSelf();
		}

		// The cancel intent is still queued here and later reaches onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Action names are built from getActionPrefix(), while extra keys use their own fixed prefix.
	 */
	static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dranelix.LaguWaliBand.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = "com.dranelix.LaguWaliBand.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.dranelix.LaguWaliBand.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dranelix.LaguWaliBand.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dranelix.LaguWaliBand.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";
	static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
}
