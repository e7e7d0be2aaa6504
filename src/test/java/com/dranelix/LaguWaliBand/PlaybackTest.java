/*
 * Drives the player screen end to end under Robolectric. Each test starts the local band server,
 * launches the Audio557984 activity through AppHost, and keeps the AudioService that the activity
 * drives. The helpers click rows, buttons, options and context items, and each one then calls
 * host.settle so queued work runs before any assertion. Assertions check both the service state
 * and the widgets, so a change on either side shows up here. Time moves only through host.advance,
 * which lets tests reach track ends, the pause blink and scheduled media errors without real
 * waiting.
 */
package com.dranelix.LaguWaliBand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dranelix.LaguWaliBand.server.BandServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.fakes.RoboMenuItem;


@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * URL of the third row's track. The share text and the failing-media provider both compare
     * against it.
     */
    private static final String LIVE_SESSION = "http://localhost:8765/audio/live_session.wav";

    private BandServer server;
    private AppHost host;
    private Audio557984 activity;
    private AudioService service;

    /**
     * The server is started before launch because launching loads the playlist from it. The
     * service is looked up only after the activity is up.
     */
    @Before
    public void setUp() throws Exception {
        server = AppHost.startServer();
        host = new AppHost();
        activity = host.launch();
        service = host.service(AudioService.class);
    }

    @After
    public void tearDown() {
        host.shutDown();
        // Null when startServer threw in setUp. JUnit still runs this method, so the host is shut
        // down either way.
        if (server != null) {
            server.stop();
        }
    }

    /**
     * The index is a RecyclerView child position, so it matches a playlist row only while every
     * row is laid out as a child.
     */
    private void tapRow(int index) {
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(index).performClick();
        host.settle();
    }

    /**
     * Every control helper settles after acting, so assertions see the state after handlers and
     * service callbacks have run.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        host.settle();
    }

    /**
     * A fake menu item with just this id goes straight to onOptionsItemSelected, with no menu
     * inflation.
     */
    private void selectOption(int id) {
        activity.onOptionsItemSelected(new RoboMenuItem(id));
        host.settle();
    }

    /**
     * AppHost builds the item for this row and group, and it is delivered as if chosen from that
     * row's context menu.
     */
    private void selectContext(int row, int group) {
        activity.onContextItemSelected(AppHost.contextItem(activity, row, group));
        host.settle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    /**
     * Each call takes the next started activity off Robolectric's queue, so calls must match
     * shares one for one.
     */
    private String shared() {
        return shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow() {
        tapRow(2);
        // Advancing 5000 ms lets progress update. The check below accepts anything from 4000 up,
        // leaving a second of slack.
        host.advance(5000);

        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Live Session", text(R.id.track_title));
        assertEquals("3:00", text(R.id.time_total));
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // The seek bar range equals the track length, and the total label shows the same length as
        // 3:00.
        assertEquals(AppHost.TRACK_MILLIS, seekBar.getMax());
        assertTrue(seekBar.getProgress() >= 4000);
        assertEquals(TimeUtils.formatTime(seekBar.getProgress()), text(R.id.time_current));
        assertEquals(View.GONE, visibility(R.id.play));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        // The playing row gets a leading play-triangle character before its title.
        assertEquals("\u25B6 Live Session", AppHost.rows(activity).get(2));
    }

    @Test
    public void buttonsPauseResumeSkipAndStopAndPausedTimeBlinks() {
        tapRow(0);
        click(R.id.pause);
        assertEquals(AudioService.State.Paused, service.getState());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        // While paused, the current-time label toggles every 500 ms: hidden after the first half
        // second, shown again after the next.
        host.advance(500);
        assertEquals(View.INVISIBLE, visibility(R.id.time_current));
        host.advance(500);
        assertEquals(View.VISIBLE, visibility(R.id.time_current));

        // Play after pause resumes the same track, Intro, rather than picking a new one.
        click(R.id.play);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Intro", service.getCurrentItem().title);

        click(R.id.next);
        assertEquals("Acoustic", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Intro", text(R.id.track_title));

        // Stop clears the title label. A later play starts again, and the options-menu stop item
        // must stop it as well.
        click(R.id.stop);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals("", text(R.id.track_title));

        click(R.id.play);
        assertEquals(AudioService.State.Playing, service.getState());
        selectOption(R.id.stop);
        assertEquals(AudioService.State.Stopped, service.getState());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        tapRow(0);
        SeekBar seekBar = activity.findViewById(R.id.seekbar);

        // Calls the listener directly with fromUser true, as a drag would, asking for 60000 ms.
        // That value formats as 1:00.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 60000, true);
        host.settle();

        assertEquals(60000, service.getCurrentPosition());
        assertEquals("1:00", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatButtonsAndMenuSetTheModes() {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        // Modes are saved as enum names in the activity's preferences: shuffle under
        // PLAYLIST_MODE, repeat under REPEAT_MODE.
        assertEquals("SHUFFLE", activity.getSharedPreferences("com.dranelix.LaguWaliBand.AudioActivity",
                Context.MODE_PRIVATE).getString("PLAYLIST_MODE", null));

        // From the starting repeat mode, one tap selects ONE_TRACK and swaps the button to the
        // repeat-one drawable.
        click(R.id.indicator_repeat);
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((ImageButton) activity.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());

        selectOption(R.id.repeat_mode_all);
        selectOption(R.id.shuffle_mode_off);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        assertEquals("ALL_TRACKS", activity.getSharedPreferences("com.dranelix.LaguWaliBand.AudioActivity",
                Context.MODE_PRIVATE).getString("REPEAT_MODE", null));
    }

    @Test
    public void trackEndAdvancesByTheModes() {
        // Each block taps a row and advances past TRACK_MILLIS so the track ends. With single
        // repeat, row 1 plays again. With all repeat, the last row (5 of six) wraps to row 0. With
        // repeat off, the last row ends in Stopped.
        selectOption(R.id.repeat_mode_single);
        tapRow(1);
        host.advance(AppHost.TRACK_MILLIS + 1000);
        assertEquals("Acoustic", service.getCurrentItem().title);
        assertEquals(AudioService.State.Playing, service.getState());

        selectOption(R.id.repeat_mode_all);
        tapRow(5);
        host.advance(AppHost.TRACK_MILLIS + 1000);
        assertEquals("Intro", service.getCurrentItem().title);

        selectOption(R.id.repeat_mode_off);
        tapRow(5);
        host.advance(AppHost.TRACK_MILLIS + 1000);
        assertEquals(AudioService.State.Stopped, service.getState());
    }

    @Test
    public void contextMenuPlaysPausesRewindsAndStops() {
        // On row 1, items 14, 16, 18 and 17 play, pause, rewind and stop, as the assertions show.
        // The 10 s advance gives rewind a nonzero position to reset.
        selectContext(1, 14);
        assertEquals("Acoustic", service.getCurrentItem().title);
        assertEquals(AudioService.State.Playing, service.getState());
        host.advance(10000);

        selectContext(1, 16);
        assertEquals(AudioService.State.Paused, service.getState());
        selectContext(1, 18);
        assertEquals(0, service.getCurrentPosition());
        selectContext(1, 17);
        assertEquals(AudioService.State.Stopped, service.getState());
    }

    @Test
    public void shareSendsWhatIsPlayingOrTheTitle() {
        // With nothing playing, share sends only the app title. While a track plays it adds that
        // track's URL. Sharing from a row's context menu (item 4) sends that row's title alone.
        selectOption(R.id.share);
        assertEquals("Listening to Lagu Wali Band", shared());

        tapRow(2);
        selectOption(R.id.share);
        assertEquals("Listening to Live Session " + LIVE_SESSION, shared());

        selectContext(0, 4);
        assertEquals("Listening to Intro", shared());
    }

    @Test
    public void playingGoesOnWhileTheActivityIsStoppedAndShowsWhenItComesBack() {
        tapRow(0);
        // Drives the activity lifecycle as if the user left the screen. Playback in the service
        // must keep running, and the controls must catch up on resume.
        host.activity.pause().stop();
        host.advance(3000);
        assertEquals(AudioService.State.Playing, service.getState());

        host.activity.restart().resume();
        host.settle();
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        assertEquals("Intro", text(R.id.track_title));
    }

    @Test
    public void playIntentForAnotherPlaylistReloadsItThenPlays() {
        playTrack4OfAnotherPlaylist();
    }

    @Test
    public void playIntentForAnotherPlaylistWhoseFileIsGoneExpandsItThenPlays() {
        // With the saved file gone, the pending load cannot read it, so the manager has to expand
        // the playlist from the server instead.
        assertTrue(host.app.getFileStreamPath("Audio557984_playlist.json").delete());
        playTrack4OfAnotherPlaylist();
    }

    private void playTrack4OfAnotherPlaylist() {
        // An empty playlist makes the intent's PLAYLIST_ID differ from the current one, so the
        // service must fire the pending load before playing index 4.
        service.setPlaylist(new Playlist());
        Intent loadPlaylist = Audio557984_PlaylistManager.createLoadIntent(host.app, "Audio557984_playlist.json");
        // Index 4 is the fifth row, Lagu Baru Satu. The load intent is wrapped in a PendingIntent
        // that the service fires itself.
        Intent play = new Intent(service.getPlayAction(), null, host.app, AudioService.class)
                .putExtra("com.dranelix.LaguWaliBand.extra.TRACK_INDEX", 4)
                .putExtra("com.dranelix.LaguWaliBand.extra.PLAYLIST_ID", "Audio557984/playlist_0")
                .putExtra("com.dranelix.LaguWaliBand.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(host.app, 1, loadPlaylist, 0));

        host.app.startService(play);
        host.settle();

        assertEquals("Audio557984/playlist_0", service.getPlaylist().id);
        assertEquals("Lagu Baru Satu", service.getCurrentItem().title);
        assertEquals(AudioService.State.Playing, service.getState());
    }

    @Test
    public void aFailingTrackShowsTheErrorAndIsCounted() {
        // Only the live session source gets media info with an error scheduled 10 ms in. Every
        // other source plays normally for TRACK_MILLIS.
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(AppHost.TRACK_MILLIS, 0);
        failing.scheduleErrorAtOffset(10, 1, 0);
        ShadowMediaPlayer.setMediaInfoProvider(source -> source.equals(DataSource.toDataSource(LIVE_SESSION))
                ? failing : new ShadowMediaPlayer.MediaInfo(AppHost.TRACK_MILLIS, 0));

        tapRow(2);
        host.advance(100);
        // On failure, the title label shows the failure message instead of the track name.
        assertEquals("Unable to play Live Session", text(R.id.track_title));
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals(1, service.errorCount);

        // A bare play intent retries the same failing track, so errorCount rises to 2. Tapping a
        // row that plays resets it to 0.
        host.app.startService(new Intent(service.getPlayAction(), null, host.app, AudioService.class));
        host.advance(100);
        assertEquals(2, service.errorCount);

        tapRow(0);
        assertEquals(0, service.errorCount);
        assertEquals(AudioService.State.Playing, service.getState());
    }
}
