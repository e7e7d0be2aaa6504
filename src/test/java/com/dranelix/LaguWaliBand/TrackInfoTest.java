/*
 * Covers the track info dialog opened from a row's context menu: asset descriptions, title tags
 * read from remote files, and the Shoutcast status of the live stream. It also covers pages it
 * cannot parse, cancelling the fetch, and bringing the dialog back after recreation. Fetching runs
 * in the background behind a ProgressDialog, so openTrackInfo waits until the latest dialog is
 * some other dialog. Some tests take the band server's port with their own socket or HTTP server
 * to control what the status fetch receives.
 */
package com.dranelix.LaguWaliBand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import com.dranelix.LaguWaliBand.server.BandServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private BandServer server;
    private AppHost host = new AppHost();
    private Audio557984 activity;

    @After
    public void tearDown() {
        host.shutDown();
        if (server != null) {
            server.stop();
        }
    }

    private void launchWithServer() throws Exception {
        server = AppHost.startServer();
        activity = host.launch();
    }

    /** Opens the row's track info from its context menu and waits for the info dialog. */
    private Dialog openTrackInfo(int row) {
        // Item 6 opens track info. settle keeps polling while the latest dialog is still missing
        // or is the progress one.
        activity.onContextItemSelected(AppHost.contextItem(activity, row, 6));
        host.settle(() -> ShadowDialog.getLatestDialog() != null
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static int visibility(Dialog dialog, int id) {
        return dialog.findViewById(id).getVisibility();
    }

    @Test
    public void assetTrackShowsItsTitleAndDescription() throws Exception {
        launchWithServer();

        Dialog dialog = openTrackInfo(0);

        assertEquals("Intro", text(dialog, R.id.title_text));
        assertEquals("The opening tune of every show.", text(dialog, R.id.description_text));
        assertEquals(View.GONE, visibility(dialog, R.id.shoutcast_text));
    }

    @Test
    public void remoteFileShowsTheTitleFromItsTags() throws Exception {
        // Registers a title tag for the live session file before launch. The empty header map is
        // part of the key the shadow retriever matches on.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(
                "http://localhost:8765/audio/live_session.wav", new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Live in Jakarta");
        launchWithServer();

        Dialog dialog = openTrackInfo(2);

        // The tag title is added under the row title after a blank line, and the asset description
        // still shows.
        assertEquals("Live Session\n\nLive in Jakarta", text(dialog, R.id.title_text));
        assertEquals("Recorded live on stage.", text(dialog, R.id.description_text));
    }

    @Test
    public void liveStreamShowsTheServersStatus() throws Exception {
        launchWithServer();
        // An open raw stream connection makes the server count one listener. Reading one byte
        // waits until it has answered before status is asked.
        try (Socket listener = new Socket("localhost", BandServer.DEFAULT_PORT)) {
            listener.getOutputStream().write("GET /stream HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            listener.getInputStream().read();

            Dialog dialog = openTrackInfo(3);

            // Any of three song titles is accepted here.
            assertTrue(text(dialog, R.id.title_text).matches("Band Radio\n\n(live session|new song 1|new song 2)"));
            assertEquals("Stream is online\nListeners: 1 (1 unique)\nPeak listeners: 1\nMax listeners: 32\n"
                    + "Bitrate: 64 kbps", text(dialog, R.id.shoutcast_text));
        }
    }

    @Test
    public void streamWithoutStatusShowsNoStatusAndIsNotAskedAgain() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        // Answers every path on the band port with a page that has no status line, and counts the
        // requests for /7.html.
        HttpServer noStatus = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                BandServer.DEFAULT_PORT), 0);
        noStatus.createContext("/", exchange -> {
            if (exchange.getRequestURI().getPath().equals("/7.html")) {
                asked.incrementAndGet();
            }
            byte[] body = "<html><body>Server busy</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        noStatus.start();
        try {
            activity = host.launch();

            Dialog dialog = openTrackInfo(3);
            assertEquals("Band Radio", text(dialog, R.id.title_text));
            assertEquals(View.GONE, visibility(dialog, R.id.shoutcast_text));
            // The stream URL whose status page could not be parsed is kept in lastBadHtml.
            assertEquals("http://localhost:8765/stream", activity.lastBadHtml);

            // Reopening must not ask for /7.html again, so the count stays at 1.
            dialog.dismiss();
            openTrackInfo(3);
            assertEquals(1, asked.get());
        } finally {
            noStatus.stop(0);
        }
    }

    @Test
    public void cancellingTheProgressCancelsTheFetch() throws Exception {
        launchWithServer();
        server.stop();
        server = null;
        // A socket that accepts but never answers keeps the status fetch pending, so the
        // ProgressDialog stays up.
        try (ServerSocket silent = new ServerSocket(BandServer.DEFAULT_PORT, 50, InetAddress.getLoopbackAddress())) {
            activity.onContextItemSelected(AppHost.contextItem(activity, 3, 6));
            host.settle(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);
            TrackInfoTask task = activity.trackInfoTask;

            // Cancelling the progress dialog must cancel the task and clear pendingItem, and no
            // info dialog takes its place.
            ShadowDialog.getLatestDialog().cancel();
            host.settle();

            assertTrue(task.isCancelled());
            assertNull(activity.pendingItem);
            assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        }
    }

    @Test
    public void dialogAndItsScrollComeBackAfterRecreation() throws Exception {
        launchWithServer();
        Dialog dialog = openTrackInfo(0);
        View scrollView = dialog.findViewById(R.id.scrollview);
        // Measures and lays out the scroll view at 300 by 50, so scrollTo has a real viewport to
        // scroll.
        scrollView.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.EXACTLY));
        scrollView.layout(0, 0, 300, 50);
        scrollView.scrollTo(0, 40);

        host.activity.recreate();
        host.settle();
        Audio557984 recreated = host.activity.get();

        Dialog restored = ShadowDialog.getLatestDialog();
        assertTrue(restored.isShowing());
        assertEquals("Intro", text(restored, R.id.title_text));
        // After recreation the dialog shows again, and the scroll offset of 40 reaches
        // trackInfoScrollY on the new activity.
        assertEquals(40, recreated.trackInfoScrollY);
    }

    @Test
    public void statusLineParsing() {
        // Fields map by position: 3 current listeners, 1 status, 7 peak, 32 max, 2 unique, 128
        // bitrate. Everything after the sixth comma is the song title, commas included.
        ShoutcastInfo info = ShoutcastInfoTask.parse("<html><body>3,1,7,32,2,128,Lagu, Baru</body></html>");
        assertEquals(3, info.currentListeners);
        assertEquals(1, info.streamStatus);
        assertEquals(7, info.peakListeners);
        assertEquals(32, info.maxListeners);
        assertEquals(2, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Lagu, Baru", info.getSongTitle());

        // A body with no status line, or with a non-numeric first field, returns the shared empty
        // instance.
        assertSame(ShoutcastInfo.empty(), ShoutcastInfoTask.parse("<html><body>Server busy</body></html>"));
        assertSame(ShoutcastInfo.empty(), ShoutcastInfoTask.parse("<html><body>a,1,7,32,2,128,Song</body></html>"));
    }
}
