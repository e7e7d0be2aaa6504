/*
 * Keeps one current in-memory audio cache map, stores maps by filename in a static registry that
 * loader, saver and updater services can reach, and drives per-URI downloads through
 * FileDownloader. Requests arrive as start-command intents or as direct calls from bound clients.
 * The service starts worker services by intent and learns their outcomes from local broadcasts
 * caught by four inner receivers, which update item status and republish AudioCache broadcasts to
 * clients. activeDownloads and pendingSet track running downloads; when the count falls to zero,
 * the map is saved if it changed and foreground mode ends. loadingFilename and savingFilename keep
 * a second load or save of the same file from starting while one runs.
 */
package com.dranelix.LaguWaliBand;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Works as a started service through onStartCommand and as a bound one, since onBind wraps this
 * instance, so bound clients can call the public methods below directly instead of sending
 * intents.
 */
public class AudioCacheService extends Service implements CacheListener
{

    /**
     * Static, so maps outlive a single service instance and can be looked up by filename through
     * getCacheMap. It is created lazily by the first registerCache call, so getCacheMap returns
     * null until then. ConcurrentHashMap rejects null keys and values, which is why registerCache
     * removes an entry instead of storing null.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    LocalBroadcastManager broadcastManager;
    /**
     * An empty string means no file is selected. Downloads are tagged with this value, and the
     * receivers compare a broadcast's tag with it to decide whether the result belongs to the map
     * that is still current.
     */
    String currentFilename = "";
    private long lastSaveTime; // Holds last timestamp of map save
    private long saveStartTime; // Holds the start time of the running map save
    /**
     * Besides item status changes, a completed load also stamps this field, so a newly selected or
     * merged map counts as changed and is written at the next save-if-changed.
     */
    private long lastChangeTime; // Holds last time cache map item status change

    private AudioCacheSaverReceiver      saverReceiver;
    private AudioCacheLoaderReceiver     loaderReceiver;
    private FileDownloaderReceiver       downloaderReceiver;
    private AudioCacheUpdaterReceiver    updaterReceiver;
    private CacheListener.CacheStatusCallback statusListener;
    /**
     * A plain counter, not a set. Every place that decrements it clamps it at zero, and reaching
     * zero is what triggers the save-if-changed and the stopForeground call.
     */
    private int activeDownloads;
    /**
     * URIs whose download this service started or was told about. It is set back to null after the
     * last removal, so every use must check for null first; isPending already does.
     */
    private Set<String> pendingSet;
    /**
     * Set when a loader or saver intent is sent and cleared to an empty string when that file's
     * result broadcast arrives. While it holds a name, loadCache or startSaver for the same name
     * does nothing. onCreate and onDestroy reset both fields.
     */
    private String loadingFilename;
    private String savingFilename;
    /**
     * When non-empty, the saver receiver loads this file once the running save ends, whether it
     * succeeded, was cancelled or failed, and then clears it. loadCache also clears it when it
     * starts a load of the same file.
     */
    private String autoLoadFilename = "";
    /**
     * Passed to every map this service creates and attached to every map it selects, so a delete
     * done by the map itself reaches clients as a DELETED broadcast or as an ERROR broadcast with
     * a localized message.
     */
    private AudioCacheMap.MapDeleteCallback mapCallback = new AudioCacheMap.MapDeleteCallback() {
        @Override
        public final void onDeleteResult(String uri, String path, boolean success)
        {
            if (success) {
                broadcastDeleted(uri, path);
            } else {
                broadcastErrorMessage(uri, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * The persistent part of the cache
     */
    AudioCacheMap currentCache = new AudioCacheMap(getCacheCapacity(), mapCallback); // All file cache operations happen on this map
    /**
     * Stamps lastChangeTime first, so hasChangedSinceSave sees the change. It then broadcasts
     * STATUS_CHANGE to local clients and passes the event on to statusListener when one is set.
     */
    private CacheListener.CacheStatusCallback itemStatusListener = new CacheListener.CacheStatusCallback() {
        @Override
        public final void onStatusChanged(String uri, CacheItem.CacheItemStatus newStatus)
        {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(uri, newStatus);
            if (statusListener != null) {
                statusListener.onStatusChanged(uri, newStatus);
            }
        }
    };

    /**
     * Static so the field initializer of currentCache can call it before any instance setup. Every
     * map this service creates gets this same capacity argument.
     */
    static int getCacheCapacity()
    {
        return 1024;
    }

    /**
     * The same notification id is used every time, so repeated calls update one notification. Each
     * call increments activeDownloads, and each finished, cancelled or failed download, or a
     * request that starts none, decrements it.
     */
    private void showForegroundNotification(Notification notification)
    {
        // The count rises before startForeground, so the notification and the counter always move
        // together; the matching decrements are in download and the receivers.
        activeDownloads++;
        this.startForeground(R.id.audio_download_notification, notification);
    }

    // hands a downloaded item of another cache map over to the AudioCacheUpdater
    private void mergeCache(String filename, String fromUri, String toPath, Intent sourceIntent)
    {
        if (filename != null && !filename.isEmpty() && fromUri != null && !fromUri.isEmpty()
                && toPath != null && !toPath.isEmpty()) {
            Intent intent = new Intent("com.dranelix.LaguWaliBand.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                    getApplicationContext(), AudioCacheUpdater.class);
            // Copying the source extras first carries AUTOPLAY and AUTOPLAY_INTENT through, which
            // the updater receiver reads back; the three puts after this overwrite any extras of
            // the same name.
            if (sourceIntent != null) {
                intent.putExtras(sourceIntent.getExtras());
            }
            intent.putExtra("com.dranelix.LaguWaliBand.extra.AUDIO_CACHE_FILENAME", filename);
            intent.putExtra("com.dranelix.LaguWaliBand.extra.KEY", fromUri);
            intent.putExtra("com.dranelix.LaguWaliBand.extra.PATH", toPath);
            // ContextCompat starts a foreground service on Android O and later and falls back to
            // startService on older versions.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * A null or empty name is ignored. A null map removes the entry for that name, which is how
     * other components drop a map.
     */
    public static void registerCache(String name, AudioCacheMap map)
    {
        if (name != null && name.length() > 0) {
            if (cacheRegistry == null) {
                    cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheRegistry != null) {
                if (map != null) {
                    cacheRegistry.put(name, map);
                } else {
                    cacheRegistry.remove(name);
                }
            }
        }
    }

    /**
     * Reads the "notfound_" flag for this filename from the private "AudioCacheService"
     * preferences and defaults to false. An empty name also gives false; filename must not be null
     * because its length is read first.
     */
    static boolean isNotFound(Context context, String filename)
    {
        boolean notFound = false;
        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return notFound;
    }

    /**
     * The saver intent carries only the filename, so the map is registered under that name before
     * the intent goes out.
     */
    private void startSaver(String filename, AudioCacheMap map)
    {
        if (filename != null && filename.length() > 0 && map != null) {

            // A save of this same name that is still running turns the call into a no-op. A
            // different name replaces savingFilename, after which the saver receiver ignores any
            // result for the earlier file.
            if (!filename.equals(savingFilename)) {

                Intent intent = new Intent(this, AudioCacheSaver.class);
                registerCache(filename, map);
                intent.putExtra("com.dranelix.LaguWaliBand.extra.FILENAME", filename);
                savingFilename = filename;
                // The start time, not the finish time, is later copied into lastSaveTime, so a
                // change made while this save runs still counts as unsaved.
                saveStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map was registered, or when no entry
     * exists for the name.
     */
    public static AudioCacheMap getCacheMap(String filename)
    {
        AudioCacheMap result = null;
        if (filename != null && filename.length() > 0) {
            if (cacheRegistry != null) {
                result = cacheRegistry.get(filename);
            }
        }
        return result;
    }

    /**
     * Sets the flag that isNotFound reads. apply() commits the change to memory at once and writes
     * it to disk asynchronously.
     */
    private static void markNotFound(Context context, String filename)
    {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Saves under currentFilename only; when that is empty, startSaver ignores the request, so
     * nothing is written until a file is selected.
     */
    private void saveIfChanged()
    {
        if (hasChangedSinceSave()) {
            System.currentTimeMillis();
            saveCache(currentFilename);
        }

    }

    /**
     * Always writes currentCache, even when filename differs from currentFilename, so the current
     * contents can be saved under another name.
     */
    final void saveCache(String filename)
    {
        startSaver(filename, currentCache);
    }

    /**
     * The map of filename stops being current. A save started before still writes it, as the
     * registry keeps it.
     */
    final void closeCache(String filename)
    {
        // Only the current filename closes anything. The replacement map gets mapCallback through
        // its constructor and itemStatusListener just below.
        if (filename != null && filename.equals(currentFilename) && currentCache != null) {
            // Detaching both callbacks keeps later events from the outgoing map, such as a save
            // still running on it, from reaching this service.
            currentCache.statusCallback = null;
            currentCache.deleteCallback = null;
            currentCache = new AudioCacheMap(getCacheCapacity(), mapCallback);
            currentCache.statusCallback = itemStatusListener;
            currentFilename = "";
        }
    }

    /**
     * Uses the same FROM_URI and TO_PATH extras as DOWNLOADED, so a client can handle both
     * broadcasts the same way.
     */
    private void broadcastAlreadyInCache(String fromUri, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.dranelix.LaguWaliBand.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dranelix.LaguWaliBand.extra.FROM_URI", fromUri);
        intent.putExtra("com.dranelix.LaguWaliBand.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * This and the other delegates below do nothing when currentCache is null, which is the state
     * after onDestroy.
     */
    public final void setItemPriority(String uri, int priority)
    {
        if (currentCache != null) { currentCache.setPriority(uri, priority); }
    }

    public final void setItemStatus(String uri, CacheItem.CacheItemStatus status)
    {
        if (currentCache != null) { currentCache.setStatus(uri, status); }
    }

    /**
     * Example: a save started at 1000 sets lastSaveTime to 1000 when it succeeds; a status change
     * at 1200 then gives true, while the last change at 900 gives false.
     */
    private boolean hasChangedSinceSave()
    {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Called by the downloader receiver for current-map items and by the updater receiver for
     * items merged into other maps.
     */
    final void broadcastDownloaded(String uri, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.dranelix.LaguWaliBand.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dranelix.LaguWaliBand.extra.FROM_URI", uri);
        intent.putExtra("com.dranelix.LaguWaliBand.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Built once and reused. Each caller sets its own content text, and progress where needed, on
     * this shared builder, so anything not set again carries over into the next build.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null) {
            // The channel id must match the channel created in onCreate; on Android O and later, a
            // notification on a channel that was never created is not shown.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * The set is created lazily; adding a URI that is already present changes nothing.
     */
    private void addPending(String uri){
        if (pendingSet == null) {
            pendingSet = new ArraySet<>();
        }
        pendingSet.add(uri);
    }

    /**
     * Looks the file up in the static registry. A missing map is replaced by a new empty one that
     * is registered at once and filled by an asynchronous load. An existing map gets this
     * service's callbacks so its events reach this instance; the map left loses them.
     */
    final void selectCache(String filename, boolean forceLoad)
    {
        // Reads the registry before switching. The outgoing map loses its callbacks only when it
        // differs from the selected one, so reselecting the current map keeps them attached.
        AudioCacheMap cache = getCacheMap(filename);
        if (currentCache != null && currentCache != cache) {
            currentCache.statusCallback = null;
            currentCache.deleteCallback = null;
        }
        if (cache == null) {
            currentCache = new AudioCacheMap(getCacheCapacity(), mapCallback);
            currentCache.statusCallback = itemStatusListener;
            registerCache(filename, currentCache);
            // A load of this same file that is still running makes loadCache start nothing, and
            // the new empty map stays current until that load reports back.
            loadCache(filename);
        } else {
            cache.deleteCallback = mapCallback;
            cache.statusCallback = itemStatusListener;
            // With forceLoad, the items of the outgoing map are merged into the registered map
            // before it becomes current.
            if (forceLoad) {
                if (currentCache != null && cache != currentCache) { cache.mergeFrom(currentCache); }
            }
            currentCache = cache;
        }
        currentFilename = filename;
    }

    /**
     * Uses startService, not a foreground start. The result arrives in AudioCacheLoaderReceiver,
     * which clears loadingFilename for this file.
     */
    final void loadCache(String filename)
    {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.dranelix.LaguWaliBand.extra.FILENAME", filename);
                loadingFilename = filename;
                this.startService(intent);
                // A load started directly also covers a pending auto-load of the same file, so the
                // saver receiver does not start it again.
                if (filename.equals(autoLoadFilename)) { autoLoadFilename = ""; }
            }
        }
    }

    final void broadcastDeleted(String uri, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.dranelix.LaguWaliBand.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dranelix.LaguWaliBand.extra.FROM_URI", uri);
        intent.putExtra("com.dranelix.LaguWaliBand.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String file)
    {
        Intent intent = new Intent();
        intent.setAction("com.dranelix.LaguWaliBand.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dranelix.LaguWaliBand.extra.FILENAME", file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends an empty FILE extra and no message, so receivers cannot tell which item or file
     * failed.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.dranelix.LaguWaliBand.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dranelix.LaguWaliBand.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike broadcastError, this names the item in FILE and carries a readable message.
     */
    final void broadcastErrorMessage(String uri, String message)
    {
        Intent intent = new Intent();
        intent.setAction("com.dranelix.LaguWaliBand.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dranelix.LaguWaliBand.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.dranelix.LaguWaliBand.extra.FILE", uri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used only for loader and saver cancellations; a cancelled download is reported through a
     * STATUS_CHANGE broadcast instead.
     */
    final void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.dranelix.LaguWaliBand.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dranelix.LaguWaliBand.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends the status as its enum name string, so newStatus must not be null.
     */
    private void broadcastStatusChange(String uri, CacheItem.CacheItemStatus newStatus)
    {
        Intent intent = new Intent();
        intent.setAction("com.dranelix.LaguWaliBand.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dranelix.LaguWaliBand.extra.STATUS", newStatus.name());
        intent.putExtra("com.dranelix.LaguWaliBand.extra.FILE", uri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String uri, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.dranelix.LaguWaliBand.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dranelix.LaguWaliBand.extra.FROM_URI", uri);
        intent.putExtra("com.dranelix.LaguWaliBand.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A null uri or an empty, null set both give false.
     */
    final boolean isPending(String uri)
    {
        return (pendingSet != null && uri != null && pendingSet.contains(uri));
    }

    /**
     * A plain request: no overwrite, no autoplay, no autoplay intent.
     */
    public final boolean requestDownload(String uri)
    {
        return  download(uri, false, false, null);
    }

    /**
     * A true result means only that the item was marked cached and a delete was started or the
     * state was reset. The delete outcome arrives later as a DELETED or ERROR broadcast. An item
     * that is not cached, an empty uri, no map, or a failed network check all give false.
     */
    public final boolean deleteItem(final String uri)
    {
        boolean result = false;
        if (currentCache != null && uri != null && uri.length() > 0 && NetworkChecker.isAvailable()) {
            if (currentCache.isCached(uri)) {
                final String path = currentCache.getPath(uri);
                if (path != null && path.length() > 0) {
                    File cacheFile = new File(path);
                    if (cacheFile.exists()) {
                        // FileDeleteTask deletes the file asynchronously. On success, its callback
                        // clears the cached flag, sets READY and broadcasts DELETED; on failure it
                        // broadcasts an error naming the path.
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                            @Override
                            public void onResult(boolean success)
                            {
                                if (success) {
                                    currentCache.setCached(uri, false);
                                    currentCache.setStatus(uri, CacheItem.CacheItemStatus.READY);
                                    broadcastDeleted(uri, path);
                                } else {
                                    broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        task.execute(path);
                    } else {
                        currentCache.setCached(uri, false);
                        currentCache.setStatus(uri, CacheItem.CacheItemStatus.READY);
                    }
                }
                result = true;
            }
        }
        return result;
    }

    /**
     * Returns true if the URI is already pending, is already cached with its file present, or a
     * download was started. It returns false for a null or empty URI, no current map, or no
     * network.
     */
    public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        boolean result = false;
        // A pending URI neither posts a notification nor changes activeDownloads, so the counter
        // is not raised twice for one download.
        if (isPending(uri)) {
            result = true;
        } else {
            // Posted before any check; a call that starts no download, such as one that finds the
            // file cached, gives the count back below.
            showForegroundNotification(getNotificationBuilder().setContentText("").build());
            if (currentCache != null) {
                if (uri != null && uri.length() > 0) {
                    // overwrite skips this check entirely. A cached item whose file is missing
                    // falls through to a new download.
                    if (!overwrite && currentCache.isCached(uri)) {
                        String path = currentCache.getPath(uri);
                        if ((new File(path)).exists()) {
                            currentCache.setStatus(uri, CacheItem.CacheItemStatus.READY);
                            broadcastAlreadyInCache(uri, path);
                            result = true;
                        }
                    }
                    if (!result) {
                        if (NetworkChecker.isAvailable()) {

                            // QUEUED is set before the downloader starts; DOWNLOADING is set
                            // later, when the downloader broadcasts that it has begun.
                            currentCache.setStatus(uri, CacheItem.CacheItemStatus.QUEUED);

                            File dir = new File(currentCache.getDirectory());
                            // The result of mkdirs is ignored; it also returns false when the
                            // directory already exists.
                            dir.mkdirs();

                            // The file name is stored on the item before the intent is built, so
                            // getPath below returns the full target path for TO_PATH.
                            String filename = currentCache.createFileName(uri);
                            currentCache.setFileName(uri, filename);

                            Intent intent = new Intent(this, FileDownloader.class);
                            intent.putExtra("com.dranelix.LaguWaliBand.extra.FROM_URI", uri);
                            intent.putExtra("com.dranelix.LaguWaliBand.extra.TO_PATH", currentCache.getPath(uri));
                            intent.putExtra("com.dranelix.LaguWaliBand.extra.ACCEPT_HEADER", "audio/*");
                            intent.putExtra("com.dranelix.LaguWaliBand.extra.AUTOPLAY", autoplay);
                            // This tag comes back in every downloader broadcast and decides
                            // whether the result is applied to the current map or handed to
                            // mergeCache.
                            intent.putExtra("com.dranelix.LaguWaliBand.extra.AUDIO_CACHE_FILENAME", currentFilename);
                            intent.putExtra("com.dranelix.LaguWaliBand.extra.TIMESTAMP", System.currentTimeMillis());
                            if (autoplayIntent != null) {
                                intent.putExtra("com.dranelix.LaguWaliBand.extra.AUTOPLAY_INTENT", autoplayIntent);
                            }

                            // The overwrite argument only decides whether the cached check above
                            // is skipped; the downloader is always told false.
                            intent.putExtra("com.dranelix.LaguWaliBand.extra.OVERWRITE", false);

                            ArrayList<String> mimeTypes = new ArrayList<String>();
                            mimeTypes.add("text/html"); // HTML responses are rejected
                            intent.putStringArrayListExtra("com.dranelix.LaguWaliBand.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);

                            this.startService(intent);
                            // Marked pending only after the start request, and the bottom check
                            // reads this, so a started download keeps its count until a receiver
                            // gives it back.
                            addPending(uri);
                            result = true;
                        } else {
                            // Without network, nothing is started.
                            result = false;
                        }
                    }
                }
            }
            // Example: with no running downloads, a request that finds the file cached raises the
            // count to 1. The URI is not pending, so the count drops back to 0, the map is saved
            // if it changed, and the notification is removed. With two downloads running, the
            // count goes 3 then 2, and the notification stays.
            if (!isPending(uri)) {
                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            }
        }
        return result;
    }

    /**
     * Returns CacheItem.empty() rather than null when there is no current map.
     */
    public final CacheItem getItem(String uri)
    {
        CacheItem result;
        if (currentCache != null) {
            result = currentCache.getItem(uri);
        } else {
            result = CacheItem.empty();
        }
        return result;
    }

    /**
     * These lookups fall back to false or an empty string when there is no map, so callers cannot
     * tell a missing map from a missing item.
     */
    public final boolean hasItem(String uri)
    {
        boolean result = false;
        if (currentCache != null) { result = currentCache.containsItem(uri); }
        return result;
    }

    public final boolean isCached(String uri)
    {
        boolean result = false;
        if (currentCache != null) { result = currentCache.isCached(uri); }
        return result;
    }

    public final String getCacheDirectory()
    {
        String result = "";
        if (currentCache != null) { result = currentCache.getDirectory(); }
        return result;
    }

    public final  String getItemPath(String uri)
    {
        String result = "";
        if (currentCache != null) { result = currentCache.getPath(uri); }
        return result;
    }

    public final String getItemFileName(String uri)
    {
        String result = "";
        if (currentCache != null) { result = currentCache.getFileName(uri); }
        return result;
    }

    /**
     * Pinning is stored through the map's cached flag, the same flag a finished download sets and
     * deleteItem clears.
     */
    public final void setItemPinned(String uri, boolean pinned)
    {
        if (currentCache != null) { currentCache.setCached(uri, pinned); }
    }

    public final void setItemPriorityAndStatus(String uri, int priority, CacheItem.CacheItemStatus status)
    {
        if (currentCache != null) { currentCache.setPriorityAndStatus(uri, priority, status); }
    }

    /**
     * Each bind gets a new binder that wraps this same service instance.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Receivers are registered only while their field is null, so the matching unregister in
     * onDestroy, which also nulls each field, keeps one registration per receiver.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only on Android O and later. Creating a channel that already
        // exists with the same id does not create a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The identity check against EMPTY_MAP makes sure this service never changes the shared
        // empty map; a fresh map is used instead.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY_MAP)
            currentCache = new AudioCacheMap(getCacheCapacity(), mapCallback);
        currentCache.statusCallback = itemStatusListener;

        // LocalBroadcastManager delivers only broadcasts sent within this process, so these
        // receivers see only the worker services' local broadcasts.
        if (downloaderReceiver == null) {
            IntentFilter fileDownloaderIntentFilter = new IntentFilter("com.dranelix.LaguWaliBand.FileDownloader.broadcast.DOWNLOADED");
            fileDownloaderIntentFilter.addAction("com.dranelix.LaguWaliBand.FileDownloader.broadcast.DOWNLOADING");
            fileDownloaderIntentFilter.addAction("com.dranelix.LaguWaliBand.FileDownloader.broadcast.PROGRESS");
            fileDownloaderIntentFilter.addAction("com.dranelix.LaguWaliBand.FileDownloader.broadcast.CANCELLED");
            fileDownloaderIntentFilter.addAction("com.dranelix.LaguWaliBand.FileDownloader.broadcast.ERROR");
            fileDownloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, fileDownloaderIntentFilter);
            }
        }

        if (saverReceiver == null) {

            IntentFilter saverIntentFilter = new IntentFilter("com.dranelix.LaguWaliBand.AudioCacheSaver.broadcast.SAVED");
            saverIntentFilter.addAction("com.dranelix.LaguWaliBand.AudioCacheSaver.broadcast.CANCELLED");
            saverIntentFilter.addAction("com.dranelix.LaguWaliBand.AudioCacheSaver.broadcast.ERROR");
            saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverIntentFilter);
                // Starting with no save tracked means a first saveCache for any file is accepted.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {

            IntentFilter loaderIntentFilter = new IntentFilter("com.dranelix.LaguWaliBand.AudioCacheLoader.broadcast.LOADED");
            loaderIntentFilter.addAction("com.dranelix.LaguWaliBand.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderIntentFilter.addAction("com.dranelix.LaguWaliBand.AudioCacheLoader.broadcast.CANCELLED");
            loaderIntentFilter.addAction("com.dranelix.LaguWaliBand.AudioCacheLoader.broadcast.ERROR");
            loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderIntentFilter);
                // Starting with no load tracked means a first loadCache for any file is accepted.
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {

            IntentFilter updaterIntentFilter = new IntentFilter("com.dranelix.LaguWaliBand.AudioCacheUpdater.broadcast.SAVED");
            updaterIntentFilter.addAction("com.dranelix.LaguWaliBand.AudioCacheUpdater.broadcast.CANCELLED");
            updaterIntentFilter.addAction("com.dranelix.LaguWaliBand.AudioCacheUpdater.broadcast.ERROR");
            updaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterIntentFilter);
            }
        }
    }

    /**
     * Receivers are unregistered first, so worker broadcasts that arrive late no longer change
     * state or use the map that is nulled below.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The saver receiver is already gone, so this instance never sees the save's result.
        // savingFilename is an empty string by now, so the save is not blocked.
        saveIfChanged();

        if (currentCache != null) {
            currentCache.statusCallback = null;
            currentCache.deleteCallback = null;
        }
        // The map stays in the static registry, so a later instance can reselect it by filename.
        // Until then, the public methods here return their defaults because each checks for a null
        // map.
        currentCache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * Returning true makes the system call onRebind instead of onBind when a client binds again.
     */
    @Override
    public boolean onUnbind (Intent intent)
    {
        return true;
    }

    /**
     * The intent and its action must not be null, since the action is compared directly.
     * START_NOT_STICKY means the system does not restart the service with a null intent after
     * killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        // START and SET_ITEM only make sure the service is running; no further action follows.
        if (action.equals("com.dranelix.LaguWaliBand.AudioCache.action.START")) {

        } else if (action.equals("com.dranelix.LaguWaliBand.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.dranelix.LaguWaliBand.extra.FILENAME");
            // A missing filename falls back to the current one. If both are empty, saveCache
            // ignores the request.
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) { filename = currentFilename; }
            }
            // With ONLY_IF_CHANGED true, the save happens only if an item status changed or a load
            // completed after the last successful save started.
            boolean onlyIfChanged = intent.getBooleanExtra("com.dranelix.LaguWaliBand.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChangedSinceSave()) {
                saveCache(filename);
            }
        } else if (action.equals("com.dranelix.LaguWaliBand.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.dranelix.LaguWaliBand.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) { filename = currentFilename; }
            }
            loadCache(filename);
        } else if (action.equals("com.dranelix.LaguWaliBand.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.dranelix.LaguWaliBand.AudioCache.action.DOWNLOAD")) {
            // A missing autoplay intent is read as null, which download accepts.
            download(intent.getStringExtra("com.dranelix.LaguWaliBand.extra.FROM_URI"), intent.getBooleanExtra("com.dranelix.LaguWaliBand.extra.OVERWRITE", false), intent.getBooleanExtra("com.dranelix.LaguWaliBand.extra.AUTOPLAY", false), (PendingIntent) intent.getParcelableExtra("com.dranelix.LaguWaliBand.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.dranelix.LaguWaliBand.AudioCache.action.DELETE")) {
            deleteItem(intent.getStringExtra("com.dranelix.LaguWaliBand.extra.FROM_URI"));
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * The action checks do not return early, but the actions differ, so at most one block runs per
     * broadcast.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String fromUri;
            String toPath;
            String filename = intent.getStringExtra("com.dranelix.LaguWaliBand.extra.AUDIO_CACHE_FILENAME");
            // A null tag never matches, so such results are applied only when the current map
            // already contains the URI.
            boolean currentFile = (filename != null && filename.equals(currentFilename));

            if ("com.dranelix.LaguWaliBand.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                fromUri = intent.getStringExtra("com.dranelix.LaguWaliBand.extra.FROM_URI");
                // Results are accepted for downloads tagged with the current file or for any URI
                // the current map contains. currentCache is not null here because the receiver is
                // unregistered before it is cleared.
                if (fromUri != null && fromUri.length() > 0 && (currentFile || currentCache.containsItem(fromUri))) {
                    toPath = intent.getStringExtra("com.dranelix.LaguWaliBand.extra.TO_PATH");
                    currentCache.setStatus(fromUri, CacheItem.CacheItemStatus.DOWNLOADING);
                    // Marking the URI pending here makes later download() calls for it return true
                    // at once.
                    addPending(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }

            if ("com.dranelix.LaguWaliBand.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                fromUri = intent.getStringExtra("com.dranelix.LaguWaliBand.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentFile || currentCache.containsItem(fromUri)) {
                        toPath = intent.getStringExtra("com.dranelix.LaguWaliBand.extra.TO_PATH");
                        // The cached flag is set before the status, so a listener reacting to
                        // DOWNLOADED already sees the item as cached.
                        currentCache.setCached(fromUri, true);
                        currentCache.setStatus(fromUri, CacheItem.CacheItemStatus.DOWNLOADED);
                        boolean relatedToService = false;
                        if (intent.getBooleanExtra("com.dranelix.LaguWaliBand.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.dranelix.LaguWaliBand.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ce) {
                                    // nothing to do
                                }
                            }
                        }
                        // Decided before the URI is removed from pendingSet below, because after
                        // removal isPending would give false.
                        if (currentFile || isPending(fromUri)) {
                            relatedToService = true;
                        }
                        if (pendingSet != null) {
                            pendingSet.remove(fromUri);
                            if (pendingSet.isEmpty()) {
                                pendingSet = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);

                        if (relatedToService) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download tagged with another cache file goes to the updater even when the
                    // current map also contains the URI. A null tag makes mergeCache do nothing.
                    if (!currentFile) { // item does not belong to current cache
                        toPath = intent.getStringExtra("com.dranelix.LaguWaliBand.extra.TO_PATH");
                        mergeCache(filename, fromUri, toPath, intent);
                    }
                }
            }

            if ("com.dranelix.LaguWaliBand.FileDownloader.broadcast.PROGRESS".equals(action)) {
                fromUri = intent.getStringExtra("com.dranelix.LaguWaliBand.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (currentFile || currentCache.containsItem(fromUri))) {
                    long byteCount = intent.getLongExtra("com.dranelix.LaguWaliBand.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.dranelix.LaguWaliBand.extra.TOTAL_BYTES", 0);
                    toPath = intent.getStringExtra("com.dranelix.LaguWaliBand.extra.TO_PATH");
                    // Only the file name is shown: "/music/a/song.mp3" becomes "song.mp3". A
                    // backslash is looked for only when there is no slash, and a path with neither
                    // separator is shown whole.
                    if (toPath == null) { toPath = ""; } else {
                        int ix = toPath.lastIndexOf('/');
                        if (ix < 0) { ix = toPath.lastIndexOf('\\'); }
                        if (ix >= 0) { toPath =  toPath.substring(ix + 1); }
                    }

                    // Both byte counts are cast to int, so sizes above 2147483647 bytes do not fit
                    // the progress bar values.
                    final Notification notification = getNotificationBuilder().setContentText(toPath).setProgress((int)totalBytes, (int)byteCount, false).build();
                    // Reusing the foreground notification id replaces the notification posted by
                    // showForegroundNotification instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if ("com.dranelix.LaguWaliBand.FileDownloader.broadcast.CANCELLED".equals(action)) {
                fromUri = intent.getStringExtra("com.dranelix.LaguWaliBand.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (currentFile || currentCache.containsItem(fromUri))) {
                    // The item is marked CANCELLED whether or not it was pending; only pending or
                    // current-file downloads give back their count.
                    currentCache.setStatus(fromUri, CacheItem.CacheItemStatus.CANCELLED);
                    if (currentFile || isPending(fromUri)) {
                        if (pendingSet != null) {
                            pendingSet.remove(fromUri);
                            if (pendingSet.isEmpty()) {
                                pendingSet = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.dranelix.LaguWaliBand.FileDownloader.broadcast.ERROR".equals(action)) {
                fromUri = intent.getStringExtra("com.dranelix.LaguWaliBand.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (currentFile || currentCache.containsItem(fromUri))) {
                    // The item is marked ERROR before clients are told, so one that queries the
                    // item on the error broadcast already sees that status.
                    currentCache.setStatus(fromUri, CacheItem.CacheItemStatus.ERROR);
                    String message = intent.getStringExtra("com.dranelix.LaguWaliBand.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        // A non-empty message goes in the ERROR_MESSAGE extra, the URI in FILE.
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.dranelix.LaguWaliBand.AudioCache.broadcast.ERROR");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.dranelix.LaguWaliBand.extra.ERROR_MESSAGE", message);
                        broadcast.putExtra("com.dranelix.LaguWaliBand.extra.FILE", fromUri);
                        broadcastManager.sendBroadcast(broadcast);
                    } else {
                        // No message was given, so the generic error broadcast, with an empty
                        // FILE, is sent instead.
                        broadcastError();
                    }
                    if (currentFile || isPending(fromUri)) {
                        if (pendingSet != null) {
                            pendingSet.remove(fromUri);
                            if (pendingSet.isEmpty()) {
                                pendingSet = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * All three outcomes clear savingFilename and then start any pending auto-load. Only SAVED
     * moves lastSaveTime, so after a cancelled or failed save the map still counts as changed.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String file;
            Intent broadcast;
            if ("com.dranelix.LaguWaliBand.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                file = intent.getStringExtra("com.dranelix.LaguWaliBand.extra.FILENAME");
                // Only results for the file currently being saved are used; results for other
                // files are ignored. lastSaveTime is set only here, which is what
                // hasChangedSinceSave compares against: it is the save's start, so changes made
                // while the save ran still count as unsaved.
                if (file != null && file.equals(savingFilename)) {
                    lastSaveTime = saveStartTime;
                    broadcast = new Intent();
                    broadcast.setAction("com.dranelix.LaguWaliBand.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.dranelix.LaguWaliBand.extra.FILENAME", file);

                    broadcastManager.sendBroadcast(broadcast);
                    savingFilename = "";
                    // The auto-load waits for the save so the file is not read back while its save
                    // is still being written.
                    if (autoLoadFilename != null && autoLoadFilename.length() > 0) {
                        loadCache(autoLoadFilename);
                        autoLoadFilename = "";
                    }
                }
                return;
            }

            if ("com.dranelix.LaguWaliBand.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                file = intent.getStringExtra("com.dranelix.LaguWaliBand.extra.FILENAME");
                if (file != null && file.equals(savingFilename)) {
                    // Clients see a cancelled save through the same CANCELLED broadcast used for
                    // cancelled loads.
                    broadcastCancelled(file);
                    savingFilename = "";
                    if (autoLoadFilename != null && autoLoadFilename.length() > 0) {
                        loadCache(autoLoadFilename);
                        autoLoadFilename = "";
                    }
                }
                return;
            }

            if ("com.dranelix.LaguWaliBand.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                file = intent.getStringExtra("com.dranelix.LaguWaliBand.extra.FILENAME");
                if (file != null && file.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (autoLoadFilename != null && autoLoadFilename.length() > 0) {
                        loadCache(autoLoadFilename);
                        autoLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * A load with MERGE_AND_DELETE folds another cache file into the current one. Any other load
     * replaces the current map only when it is for the current filename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, Intent intent)
        {
            String action = intent.getAction();
            String file;
            if ("com.dranelix.LaguWaliBand.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                file = intent.getStringExtra("com.dranelix.LaguWaliBand.extra.FILENAME");
                if (file != null && file.length() > 0) {
                    boolean operationComplete = false;
                    // Merge-and-delete applies only to a file other than the current one whose map
                    // is already in the registry. It does not clear loadingFilename.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.dranelix.LaguWaliBand.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        if (file != null && file.length() > 0) {
                            if (!file.equals(currentFilename)) {
                                AudioCacheMap cache = getCacheMap(file);
                                if (cache != null) {
                                    cache.deleteCallback = mapCallback;
                                    cache.statusCallback = itemStatusListener;
                                    if (cache != currentCache) {
                                        // The outgoing map's items are merged into the loaded map,
                                        // which then takes over as the current map.
                                        if (currentCache != null) { cache.mergeFrom(currentCache); }
                                    }
                                    currentCache = cache;
                                    // Registered under the current filename, replacing whatever
                                    // map was stored under that name; the loaded file's own entry
                                    // is removed further below.
                                    registerCache(currentFilename, currentCache);
                                    // getFileStreamPath resolves the name inside the app's private
                                    // files directory, where the cache file is kept.
                                    final File audioCacheFile = getFileStreamPath(file);
                                    final String filePath = audioCacheFile.getAbsolutePath();
                                    if (audioCacheFile.exists()) {
                                        // The delete result is not used; the file is marked not
                                        // found below either way.
                                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                                            @Override
                                            public void onResult(boolean success)
                                            {

                                            }
                                        });
                                        task.execute(filePath);
                                    }
                                    // Marked not found so that isNotFound reports the merged-away
                                    // file as gone from now on.
                                    markNotFound(AudioCacheService.this, file);
                                    if (file != null && file.length() > 0) {
                                        if (cacheRegistry != null) { cacheRegistry.remove(file); }
                                    }
                                    operationComplete = true;
                                }
                            }
                        }
                        // The LOADED broadcast names the merged-away file. The change stamp makes
                        // the merged map count as unsaved.
                        if (operationComplete) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(file);
                        }
                    } else {
                        // Only a load of the current filename is applied, but the tracked load ends
                        // either way. selectCache runs before loadingFilename is cleared, so if the
                        // registry holds no map for file, the loadCache call inside it sees this
                        // load as still running and starts none.
                        operationComplete = file.equals(currentFilename);
                        if (operationComplete) {
                            selectCache(file, true);
                            if (file.equals(autoLoadFilename)) { autoLoadFilename = ""; }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(file);
                        }
                        // Cleared only when this result matches the tracked load, so a late result
                        // for an older file leaves a newer load tracked.
                        if (file.equals(loadingFilename)) { loadingFilename = ""; }
                    }
                }
                return;
            }

            if ("com.dranelix.LaguWaliBand.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                file = intent.getStringExtra("com.dranelix.LaguWaliBand.extra.FILENAME");
                // A cancellation for any file other than the tracked load is ignored and sends no
                // broadcast.
                if (file != null && file.equals(loadingFilename)) {
                    broadcastCancelled(file);
                    loadingFilename = "";
                }
                return;
            }

            if ("com.dranelix.LaguWaliBand.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                file = intent.getStringExtra("com.dranelix.LaguWaliBand.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.dranelix.LaguWaliBand.extra.MERGE_AND_DELETE", false);
                // For merge-and-delete, a missing source file is only marked not found; no error
                // is broadcast and loadingFilename is kept.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, file);
                } else {
                    if (file != null && file.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
                return;
            }

            if ("com.dranelix.LaguWaliBand.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                file = intent.getStringExtra("com.dranelix.LaguWaliBand.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.dranelix.LaguWaliBand.extra.MERGE_AND_DELETE", false);
                // Errors of merge-and-delete loads are ignored; only a failure of the tracked load
                // is reported and clears loadingFilename.
                if (!mergeAndDelete) {
                    if (file != null && file.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Receives the results of the updater hand-offs started by mergeCache.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String uri;
            if ("com.dranelix.LaguWaliBand.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                uri = intent.getStringExtra("com.dranelix.LaguWaliBand.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    String path = intent.getStringExtra("com.dranelix.LaguWaliBand.extra.PATH");
                    if (intent.getBooleanExtra("com.dranelix.LaguWaliBand.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.dranelix.LaguWaliBand.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ce) {
                                // nothing to do
                            }
                        }
                    }
                    // A pending URI ends a tracked download and gives back its count; any other
                    // URI only gets the DOWNLOADED broadcast.
                    if (isPending(uri)) {
                        if (pendingSet != null) {
                            pendingSet.remove(uri);
                            if (pendingSet.isEmpty()) {
                                pendingSet = null;
                            }
                        }
                        broadcastDownloaded(uri, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(uri, path);
                    }
                }
                return;
            }

            if ("com.dranelix.LaguWaliBand.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                uri = intent.getStringExtra("com.dranelix.LaguWaliBand.extra.KEY");
                // Cancellations and errors for a URI that is not pending are ignored completely,
                // with no broadcast.
                if (uri != null && uri.length() > 0 && isPending(uri)) {
                    if (pendingSet != null) {
                        pendingSet.remove(uri);
                        if (pendingSet.isEmpty()) {
                            pendingSet = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                return;
            }

            if ("com.dranelix.LaguWaliBand.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                uri = intent.getStringExtra("com.dranelix.LaguWaliBand.extra.KEY");
                if (uri != null && uri.length() > 0 && isPending(uri)) {
                    if (pendingSet != null) {
                        pendingSet.remove(uri);
                        if (pendingSet.isEmpty()) {
                            pendingSet = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

}

// service start commands
// ACTION_START : no further operation
// ACTION_SAVE_CACHE : persists the cache map to permanent storage,
//      extras { EXTRA_FILENAME } (String),
//             { EXTRA_ONLY_IF_CHANGED } boolean
// ACTION_LOAD_CACHE : loads a cache map from permanent storage, extras { EXTRA_FILENAME } (String)
// ACTION_SET_ITEM : no further operation
// ACTION_DOWNLOAD : starts a download,
//      optional extras { EXTRA_OVERWRITE } (boolean), optional { EXTRA_AUTOPLAY } (boolean)
//      { EXTRA_FROM_URI } (String),
//          optional { EXTRA_AUTOPLAY_INTENT } (PendingIntent)
// ACTION_DELETE : deletes the cached file of the item defined by extra { EXTRA_FROM_URI }
//
// broadcasts ACTION_BROADCAST_STATUS_CHANGE - extras { EXTRA_FILE }, { EXTRA_STATUS }
// ACTION_BROADCAST_STATUS_CHANGE publishes a cache item status change to any subscribed client
// ACTION_BROADCAST_DOWNLOADING - extras { EXTRA_FROM_URI }, { EXTRA_TO_PATH } (String)
// ACTION_BROADCAST_DOWNLOADING signals download start
// ACTION_BROADCAST_DOWNLOADED - extras { EXTRA_FROM_URI }, { EXTRA_TO_PATH } (String)
// ACTION_BROADCAST_DOWNLOADED signals completion of asynchronous download operation
// ACTION_BROADCAST_ALREADY_IN_CACHE - extras { EXTRA_FROM_URI }, { EXTRA_TO_PATH } (String)
//      signals that a requested item is already cached
// ACTION_BROADCAST_CANCELLED - extras { EXTRA_FILENAME } (String)
//      signals cancellation of a cache loader or saver operation
// ACTION_BROADCAST_SAVED - extras { EXTRA_FILENAME } (String)
//      signals completion of cache saver operation
// ACTION_BROADCAST_DELETED - extras { EXTRA_FROM_URI }, { EXTRA_TO_PATH } (String)
//      signals completion of cache item file delete operation
// ACTION_BROADCAST_LOADED - extras { EXTRA_FILENAME } (String)
//      signals completion of cache loader operation
// ACTION_BROADCAST_ERROR - extras { EXTRA_FILE }, optional { EXTRA_ERROR_MESSAGE } (String)
//      signals an error, service continues regularly after an error
