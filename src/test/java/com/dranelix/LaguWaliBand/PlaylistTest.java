/*
 * Checks Playlist's index moves on a three-track list: automatic advance follows the repeat mode,
 * manual next and previous wrap, and shuffle walks shuffleOrder. Each call returns the new index,
 * and -1 means there is no next track.
 */
package com.dranelix.LaguWaliBand;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Builds tracks a, b and c from assets, sets the repeat mode on the builder before build, then
     * places the cursor at current.
     */
    private static Playlist threeTracks(Playlist.RepeatMode repeat, int current) {
        Playlist.Builder builder = new Playlist.Builder(RuntimeEnvironment.getApplication());
        builder.setTracks(new String[]{"a.wav", "b.wav", "c.wav"}, new String[]{"A", "B", "C"}, new String[0],
                new String[]{"asset", "asset", "asset"});
        builder.repeatMode = repeat;
        Playlist playlist = builder.build();
        playlist.setCurrentIndex(current);
        return playlist;
    }

    @Test
    public void endOfTrackFollowsTheRepeatMode() {
        assertEquals(1, threeTracks(Playlist.RepeatMode.ONE_TRACK, 1).next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(0, threeTracks(Playlist.RepeatMode.ALL_TRACKS, 2).next(Playlist.AdvanceType.AUTOMATIC));
        // With repeat off, index 1 moves on to 2, but from the last index, 2, there is no next
        // track, so the result is -1.
        assertEquals(2, threeTracks(Playlist.RepeatMode.OFF, 1).next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(-1, threeTracks(Playlist.RepeatMode.OFF, 2).next(Playlist.AdvanceType.AUTOMATIC));
    }

    @Test
    public void manualMovesWrapAndIgnoreRepeatOne() {
        assertEquals(0, threeTracks(Playlist.RepeatMode.OFF, 2).next(Playlist.AdvanceType.MANUAL));
        // Manual next from 1 goes to 2 even under ONE_TRACK, and previous from 0 wraps to the last
        // index, 2.
        assertEquals(2, threeTracks(Playlist.RepeatMode.ONE_TRACK, 1).next(Playlist.AdvanceType.MANUAL));
        assertEquals(2, threeTracks(Playlist.RepeatMode.OFF, 0).previous());
    }

    @Test
    public void shuffleFollowsTheShuffleOrder() {
        Playlist playlist = threeTracks(Playlist.RepeatMode.OFF, 2);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // With order 2, 0, 1 and current 2, next gives 0, then 1, then -1 at the end of the order.
        // previous from 1 steps back to 0, so next moves the cursor.
        playlist.shuffleOrder = Arrays.asList(2, 0, 1);

        assertEquals(0, playlist.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(1, playlist.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(-1, playlist.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(0, playlist.previous());
    }
}
