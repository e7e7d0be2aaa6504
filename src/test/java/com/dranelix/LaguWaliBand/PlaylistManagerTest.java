/*
 * Checks how Audio557984_PlaylistManager gets the playlist: expanding the M3U from the local
 * server, loading the saved JSON file, expanding again once that file is over a day old, and
 * reporting errors and cancellation. Each test records the manager's broadcasts in order through
 * host.record. Entries show the last part of the broadcast name, followed by a reason when there
 * is one. The tests compare that list with the status kept by readStatus. endProcess swaps in a
 * fresh AppHost while the saved file stays, which simulates a later start of the app.
 */
package com.dranelix.LaguWaliBand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.view.MenuItem;

import com.dranelix.LaguWaliBand.server.BandServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The shared start of the manager's action and broadcast names, used both to build intents for
     * it and to record what it sends.
     */
    private static final String PREFIX = "com.dranelix.LaguWaliBand.Audio557984.PlaylistManager.";
    /**
     * The six titles the expanded playlist shows, in row order. Index 4 is the first new song.
     */
    private static final List<String> EXPANDED_ROWS = Arrays.asList("Intro", "Acoustic", "Live Session",
            "Band Radio", "Lagu Baru Satu", "Lagu Baru Dua");

    private BandServer server;
    private AppHost host = new AppHost();

    @After
    public void tearDown() {
        host.shutDown();
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Only broadcasts sent after this call are recorded, which is why
     * refreshShowsProgressUntilExpanded sees PLAYLIST_EXPANDED first.
     */
    private List<String> recordManager() {
        return host.record(PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
                PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.ERROR");
    }

    private PlaylistStatus status() {
        return Audio557984_PlaylistManager.readStatus(host.app);
    }

    /** Ends this run of the app; the next launch is in a new process. */
    private void endProcess() {
        host.shutDown();
        host = new AppHost();
    }

    @Test
    public void firstStartExpandsTheM3uFromTheServerAndSavesIt() throws Exception {
        server = AppHost.startServer();
        List<String> seen = recordManager();

        // On a first start no saved file exists, so the load reports NOT_FOUND, and then the
        // expand and save follow.
        Audio557984 activity = host.launch();

        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"),
                seen.subList(0, 3));
        assertEquals(EXPANDED_ROWS, AppHost.rows(activity));
        // Row 4 resolves to a file on the local server, so the rows come from the expanded M3U.
        assertEquals("http://localhost:8765/audio/new_song_1.wav", Audio557984_PlaylistManager.getCurrentPlaylist().getUri(4));
        assertTrue(host.app.getFileStreamPath("Audio557984_playlist.json").exists());
    }

    @Test
    public void startWithinADayLoadsTheSavedFile() throws Exception {
        server = AppHost.startServer();
        host.launch();
        // With the server stopped before the next start, that start can succeed only from the
        // saved file.
        server.stop();
        server = null;
        endProcess();

        List<String> seen = recordManager();
        Audio557984 activity = host.launch();

        assertEquals("PLAYLIST_LOADED", seen.get(0));
        assertFalse(seen.contains("PLAYLIST_EXPANDED"));
        assertEquals(EXPANDED_ROWS, AppHost.rows(activity));
    }

    @Test
    public void staleFileIsExpandedAgain() throws Exception {
        server = AppHost.startServer();
        host.launch();
        endProcess();
        File file = host.app.getFileStreamPath("Audio557984_playlist.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Backdates the saved timestamp by 25 hours (25 × 3600 × 1000 = 90,000,000 ms), more than
        // a day, so the next start reports STALE and expands again.
        json.put("timestamp", System.currentTimeMillis() - 25 * 3600 * 1000L);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }

        List<String> seen = recordManager();
        Audio557984 activity = host.launch();

        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"),
                seen.subList(0, 3));
        assertEquals(EXPANDED_ROWS, AppHost.rows(activity));
    }

    @Test
    public void refreshShowsProgressUntilExpanded() throws Exception {
        server = AppHost.startServer();
        Audio557984 activity = host.launch();
        // The activity's refresh item is read by reflection so its action-view state can be
        // checked.
        MenuItem refresh = ReflectionHelpers.getField(activity, "refreshMenuItem");
        List<String> seen = recordManager();

        activity.onOptionsItemSelected(refresh);

        // The progress action view is expanded as soon as refresh is chosen. Only after settle
        // lets the expand finish is it collapsed.
        assertTrue(MenuItemCompat.isActionViewExpanded(refresh));
        host.settle();
        assertEquals("PLAYLIST_EXPANDED", seen.get(0));
        assertFalse(MenuItemCompat.isActionViewExpanded(refresh));
        assertEquals(EXPANDED_ROWS, AppHost.rows(activity));
    }

    @Test
    public void unreachablePlaylistFileEndsInErrorAndStopsProgress() {
        // No server is started, so fetching the M3U fails. Nothing after ERROR_EXPANDING is sent,
        // and the refresh progress ends collapsed.
        List<String> seen = recordManager();
        Audio557984 activity = host.launch();

        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "ERROR ERROR_EXPANDING"), seen);
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
        MenuItem refresh = ReflectionHelpers.getField(activity, "refreshMenuItem");
        assertFalse(MenuItemCompat.isActionViewExpanded(refresh));
    }

    @Test
    public void cancelEndsARunningExpand() throws Exception {
        // A server that takes the connection and never answers keeps the expand running.
        try (ServerSocket silent = new ServerSocket(BandServer.DEFAULT_PORT, 50, InetAddress.getLoopbackAddress())) {
            List<String> seen = recordManager();
            AtomicBoolean fetching = new AtomicBoolean();
            // The thread only accepts the connection and sets the flag. The socket is never
            // answered, so the expand stays blocked on it.
            new Thread(() -> {
                try {
                    silent.accept();
                    fetching.set(true);
                } catch (IOException e) {
                    // The test is over.
                }
            }).start();
            // After setup, settle waits until the manager's connection has been accepted, so the
            // cancel arrives while the expand is running.
            host.activity = org.robolectric.Robolectric.buildActivity(Audio557984.class).setup();
            host.settle(fetching::get);

            // CANCEL goes to the manager as a service intent, and it must answer with
            // CANCELLED_EXPANDING and keep that status.
            host.app.startService(new Intent(PREFIX + "action.CANCEL", null, host.app, Audio557984_PlaylistManager.class));
            host.settle(() -> seen.contains("ERROR CANCELLED_EXPANDING"));

            assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "ERROR CANCELLED_EXPANDING"), seen);
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        }
    }

    @Test
    public void loadWithoutFilenameIsAnError() {
        List<String> seen = recordManager();

        // LOAD without a filename extra fails at once with ERROR_LOADING, and no NOT_LOADED
        // broadcast comes first.
        host.app.startService(new Intent(PREFIX + "action.LOAD", null, host.app, Audio557984_PlaylistManager.class));
        host.settle();

        assertEquals(Arrays.asList("ERROR ERROR_LOADING"), seen);
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
    }
}
