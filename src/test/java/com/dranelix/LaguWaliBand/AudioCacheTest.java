/*
 * Drives AudioCacheService end to end under AppHost, through context menu entries chosen by row
 * and group and through direct start intents. The checks cover status broadcasts, the download
 * notification, files on disk and the saved cache map. Each test gets a new host and, when the
 * port is free, a server for stubs/www; tearDown shuts both so the next test finds the port and
 * static state free. The last tests exercise AudioCacheMap alone, with no service.
 */
package com.dranelix.LaguWaliBand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.dranelix.LaguWaliBand.server.BandServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * The tests pair row 2 of the list with LIVE_SESSION and row 4 with NEW_SONG.
     */
    private static final String LIVE_SESSION = "http://localhost:8765/audio/live_session.wav";
    private static final String NEW_SONG = "http://localhost:8765/audio/new_song_1.wav";
    private static final String PREFIX = "com.dranelix.LaguWaliBand.";

    private BandServer server;
    private AppHost host;
    private Audio557984 activity;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        server = AppHost.startServer();
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.shutDown();
        if (server != null) {
            server.stop();
        }
    }

    /**
     * cache is read again at each launch because every host holds its own service instance.
     */
    private void launch() {
        activity = host.launch();
        cache = host.service(AudioCacheService.class);
    }

    private void choose(int row, int group) {
        activity.onContextItemSelected(AppHost.contextItem(activity, row, group));
        // Settling lets the chosen action's downloads and playback finish before the asserts.
        host.settle();
    }

    private List<String> recordStatuses() {
        return host.record(PREFIX + "AudioCache.broadcast.STATUS_CHANGE");
    }

    @Test
    public void downloadAndPlayPlaysFromTheCachedFileWhichStaysCachedAfterARestart() {
        launch();
        // Recording starts after launch, so only the statuses caused by the choice are seen.
        List<String> statuses = recordStatuses();

        choose(2, 11);

        assertEquals(List.of("STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADING", "STATUS_CHANGE DOWNLOADED"),
                statuses);
        File file = new File(cache.getItemPath(LIVE_SESSION));
        // The same length as the served file shows that the whole download landed.
        assertEquals(new File("stubs/www/audio/live_session.wav").length(), file.length());
        AudioService player = host.service(AudioService.class);
        assertEquals("Live Session", player.getCurrentItem().title);
        assertEquals(AudioService.State.Playing, player.getState());
        // Not streaming means playback reads the cached file rather than the URL.
        assertFalse(player.isStreaming());
        assertTrue(host.app.getFileStreamPath("audio_cache.dat").exists());

        host.shutDown();
        // A new host after shutDown behaves like a new process: the cache has to come back from
        // the saved file.
        host = new AppHost();
        launch();
        assertTrue(cache.isCached(LIVE_SESSION));
        assertEquals(file.getPath(), cache.getItemPath(LIVE_SESSION));
    }

    @Test
    public void downloadThenDeleteMakesTheTrackReadyAgain() {
        launch();
        choose(4, 12);
        File file = new File(cache.getItemPath(NEW_SONG));
        assertTrue(file.exists());
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, cache.getItem(NEW_SONG).status);

        choose(4, 19);
        // Deleting finishes in the background, so the test waits for the file to go and the status
        // to change.
        host.settle(() -> !file.exists() && cache.getItem(NEW_SONG).status == CacheItem.CacheItemStatus.READY);
        assertFalse(cache.isCached(NEW_SONG));
    }

    @Test
    public void downloadOfACachedTrackLeavesTheForeground() {
        launch();
        choose(4, 12);
        assertTrue(cache.isCached(NEW_SONG));

        // A second download of a cached track has nothing to fetch, and the service still leaves
        // the foreground.
        choose(4, 12);

        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void downloadShowsProgressAndCancelStopsIt() throws Exception {
        launch();
        server.stop();
        // Nulling the field keeps tearDown from stopping the server twice, and frees the port for
        // the slow server.
        server = null;
        HttpServer slow = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                BandServer.DEFAULT_PORT), 0);
        slow.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
            // The slow server promises 1 << 20 bytes and sends 128 chunks of 8192, 50 ms apart, so
            // the download lasts over six seconds and can be caught midway.
            exchange.sendResponseHeaders(200, 1 << 20);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 128; i++) {
                    out.write(new byte[8192]);
                    out.flush();
                    Thread.sleep(50);
                }
            } catch (Exception e) {
                // The client went away.
            }
        });
        slow.start();
        try {
            // No settle here, so the test can wait on its own condition instead.
            activity.onContextItemSelected(AppHost.contextItem(activity, 2, 12));
            NotificationManager notifications = (NotificationManager) host.app.getSystemService(
                    Context.NOTIFICATION_SERVICE);
            host.settle(() -> {
                Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
                // Progress above zero in the notification shows that bytes have arrived.
                return shown != null && shown.extras.getInt(Notification.EXTRA_PROGRESS) > 0;
            });
            assertEquals(CacheItem.CacheItemStatus.DOWNLOADING, cache.getItem(LIVE_SESSION).status);
            choose(2, 13);
            host.settle(() -> cache.getItem(LIVE_SESSION).status == CacheItem.CacheItemStatus.CANCELLED);

            assertFalse(new File(cache.getItemPath(LIVE_SESSION)).exists());
            // After a cancel, neither the finished file nor its .part file may remain.
            assertFalse(new File(cache.getItemPath(LIVE_SESSION) + ".part").exists());
        } finally {
            slow.stop(0);
        }
    }

    @Test
    public void syncUnpinsATrackWhoseFileIsGoneWhenTheActivityComesBack() {
        launch();
        choose(4, 12);
        assertTrue(cache.isCached(NEW_SONG));

        host.activity.pause().stop();
        // The file is removed while the activity is stopped, so resuming finds a cached entry
        // whose file is gone.
        assertTrue(new File(cache.getItemPath(NEW_SONG)).delete());
        host.activity.restart().resume();
        host.settle(() -> !cache.isCached(NEW_SONG));
    }

    @Test
    public void destroyingTheServiceSavesAChangedMap() {
        launch();
        // The test relies on this status change making the service's destroy write
        // audio_cache.dat.
        cache.setItemStatus(NEW_SONG, CacheItem.CacheItemStatus.READY);

        host.destroy(AudioCacheService.class);
        host.settle();

        assertTrue(host.app.getFileStreamPath("audio_cache.dat").exists());
    }

    @Test
    public void oldActivityCacheIsMergedThenDeleted() throws Exception {
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setFileName(NEW_SONG, "old.wav");
        old.setCached(NEW_SONG, true);
        // The map is written under the old file name before launch; the service has to merge its
        // entries and then delete that file.
        AudioCacheSaver.write(host.app, "Audio557984_cache.dat", old);

        launch();
        host.settle(() -> AudioCacheService.isNotFound(host.app, "Audio557984_cache.dat"));

        assertTrue(cache.isCached(NEW_SONG));
        assertEquals("old.wav", cache.getItemFileName(NEW_SONG));
        assertFalse(host.app.getFileStreamPath("Audio557984_cache.dat").exists());
    }

    @Test
    public void startCommandsDownloadSaveOnlyIfChangedAndLoad() {
        launch();
        Intent download = new Intent(PREFIX + "AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class)
                .putExtra(PREFIX + "extra.FROM_URI", NEW_SONG);
        host.app.startService(download);
        host.settle();
        assertTrue(cache.isCached(NEW_SONG));
        File saved = host.app.getFileStreamPath("audio_cache.dat");
        // With the saved file gone, each later step shows whether a save happened.
        assertTrue(saved.delete());

        Intent saveIfChanged = new Intent(PREFIX + "AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class)
                .putExtra(PREFIX + "extra.ONLY_IF_CHANGED", true);
        host.app.startService(saveIfChanged);
        host.settle();
        // Nothing changed since the download saved, so ONLY_IF_CHANGED writes nothing.
        assertFalse(saved.exists());

        cache.setItemStatus(NEW_SONG, CacheItem.CacheItemStatus.PAUSED);
        host.app.startService(new Intent(saveIfChanged));
        host.settle();
        assertTrue(saved.exists());

        // With the registration reset to null, the PAUSED status can only come back from the saved
        // file.
        AudioCacheService.registerCache("audio_cache.dat", null);
        host.app.startService(new Intent(PREFIX + "AudioCache.action.LOAD_CACHE", null, host.app, AudioCacheService.class));
        host.settle();
        assertEquals(CacheItem.CacheItemStatus.PAUSED, AudioCacheService.getCacheMap("audio_cache.dat").getStatus(NEW_SONG));
    }

    @Test
    public void anotherCacheFileLoadsAgainAfterItChanged() throws Exception {
        launch();
        AudioCacheMap other = new AudioCacheMap(10, null);
        AudioCacheSaver.write(host.app, "other_cache.dat", other);
        Intent load = new Intent(PREFIX + "AudioCache.action.LOAD_CACHE", null, host.app, AudioCacheService.class)
                .putExtra(PREFIX + "extra.FILENAME", "other_cache.dat");
        host.app.startService(load);
        host.settle();
        other.setCached(NEW_SONG, true);
        // The file changes after its first load; the second LOAD_CACHE has to read it again rather
        // than keep the earlier map.
        AudioCacheSaver.write(host.app, "other_cache.dat", other);

        host.app.startService(new Intent(load));
        host.settle();

        assertTrue(AudioCacheService.getCacheMap("other_cache.dat").isCached(NEW_SONG));
    }

    @Test
    public void downloadForAnotherCacheFileGoesThroughTheUpdater() throws Exception {
        launch();
        File target = new File(cache.getCacheDirectory(), "other.wav");
        // FileDownloader is started with another cache file name, so the result goes into
        // other_cache.dat and never into the service's own map.
        host.app.startService(new Intent(host.app, FileDownloader.class)
                .putExtra(PREFIX + "extra.FROM_URI", NEW_SONG)
                .putExtra(PREFIX + "extra.TO_PATH", target.getPath())
                .putExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME", "other_cache.dat"));
        host.settle();

        AudioCacheMap other = AudioCacheLoader.read(host.app, "other_cache.dat");
        assertTrue(other.isCached(NEW_SONG));
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, other.getStatus(NEW_SONG));
        assertEquals(target.getPath(), other.getPath(NEW_SONG));
        assertFalse(cache.hasItem(NEW_SONG));
    }

    @Test
    public void refusedMimeTypeEndsInError() {
        launch();
        // The status page is not audio, so the download ends in ERROR and leaves no file.
        assertTrue(cache.download("http://localhost:8765/7.html", false, false, null));
        host.settle();

        assertEquals(CacheItem.CacheItemStatus.ERROR, cache.getItem("http://localhost:8765/7.html").status);
        assertFalse(new File(cache.getItemPath("http://localhost:8765/7.html")).exists());
    }

    @Test
    public void withoutANetworkNothingIsDownloaded() {
        launch();
        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);

        // With no active network, requestDownload returns false before anything is started, stored
        // or kept in the foreground.
        assertFalse(cache.requestDownload(NEW_SONG));
        assertNull(shadowOf(host.app).peekNextStartedService());
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertFalse(cache.hasItem(NEW_SONG));
    }

    @Test
    public void mapPastItsCapacityDropsAnItemAndDeletesItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // A capacity of 2, with a delete callback that records the uri and whether the delete
        // succeeded.
        AudioCacheMap map = new AudioCacheMap(2, (uri, path, success) -> deleted.add(uri + " " + success));
        File dir = new File(map.getDirectory());
        dir.mkdirs();
        for (String name : new String[]{"a", "b"}) {
            map.setFileName(name, name + ".wav");
            Files.write(new File(dir, name + ".wav").toPath(), new byte[]{1});
        }
        map.setPriority("a", 0);

        // After a gets priority 0, adding a third item has to evict b rather than a, and delete
        // b.wav.
        map.setStatus("c", CacheItem.CacheItemStatus.QUEUED);

        assertEquals(List.of("b true"), deleted);
        assertFalse(new File(dir, "b.wav").exists());
        assertTrue(map.containsItem("a") && map.containsItem("c") && !map.containsItem("b"));
    }

    @Test
    public void mapStatusRules() {
        List<String> told = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.statusCallback = (uri, status) -> told.add(uri + " " + status);

        // Unknown uris give the shared empty item, NONE and an empty path.
        assertSame(CacheItem.empty(), map.getItem("x"));
        assertEquals(CacheItem.CacheItemStatus.NONE, map.getStatus("x"));
        assertEquals("", map.getPath("x"));
        assertFalse(map.containsItem("x"));

        map.setPriorityAndStatus("x", 3, CacheItem.CacheItemStatus.DOWNLOADED);
        assertEquals(List.of("x DOWNLOADED"), told);
        // A DOWNLOADED status alone does not make an item cached; the callback still hears of the
        // change.
        assertFalse(map.isCached("x"));
        // A generated name keeps the extension even when the uri has a query.
        assertTrue(map.createFileName("http://h/a/song.wav?x=1").endsWith(".wav"));

        AudioCacheMap newer = new AudioCacheMap(10, null);
        newer.setCached("x", true);
        // mergeFrom takes the cached flag from the other map.
        map.mergeFrom(newer);
        assertTrue(map.isCached("x"));
    }
}
