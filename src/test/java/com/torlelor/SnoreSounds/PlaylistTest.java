/*
 * Checks how Playlist steps between tracks under each repeat and shuffle mode, its save and load
 * round trip through a file, and AudioItem's parcel copy and comparisons. JUnit makes a new
 * instance for each test, so every test starts from its own three-track playlist and changes to
 * modes or index do not carry over.
 */
package com.torlelor.SnoreSounds;

import static com.torlelor.SnoreSounds.Playlist.AddReason.MANUAL;
import static com.torlelor.SnoreSounds.Playlist.AddReason.TRACK_ENDED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Three tracks with null descriptions and one track of each listed type, under the id
     * test/playlist.
     */
    private final Playlist playlist = new Playlist.PlaylistBuilder("test/playlist", "test")
            .addTracks(new String[]{"a.wav", "b.wav", "c.wav"}, new String[]{"A", "B", "C"},
                    new String[3], new String[]{"ASSET", "REMOTE_FILE", "LIVE_STREAM"}).build();

    /**
     * Checks both the returned moved flag and the index the playlist ended on.
     */
    private void assertMove(boolean moved, int index, boolean actual) {
        assertEquals(moved, actual);
        assertEquals(index, playlist.getCurrentIndex());
    }

    @Test
    public void nextAndPreviousFollowTheRepeatModeAtBothEnds() {
        // With repeat off, next from the start moves to 0, previous at 0 fails, a track ending at
        // the last index stops there, and a manual next wraps to 0.
        assertMove(true, 0, playlist.next(TRACK_ENDED));
        assertMove(false, 0, playlist.previous());
        playlist.setCurrentIndex(2);
        assertMove(false, 2, playlist.next(TRACK_ENDED));
        assertMove(true, 0, playlist.next(MANUAL));

        // ONE_TRACK replays the current track only when it ended; a manual next still advances.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertMove(true, 0, playlist.next(TRACK_ENDED));
        assertMove(true, 1, playlist.next(MANUAL));

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps both ways: 2 to 0 forward, then 0 to 2 back.
        playlist.setCurrentIndex(2);
        assertMove(true, 0, playlist.next(TRACK_ENDED));
        assertMove(true, 2, playlist.previous());
    }

    @Test
    public void shuffledPlaylistWalksItsPlayOrder() {
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Play order 2, 0, 1 puts index 2 first, so previous from 2 fails and next walks to 0 then
        // 1, where the order ends.
        playlist.playOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
        playlist.setCurrentIndex(2);
        assertMove(false, 2, playlist.previous());
        assertMove(true, 0, playlist.next(TRACK_ENDED));
        assertMove(true, 1, playlist.next(TRACK_ENDED));
        assertMove(false, 1, playlist.next(TRACK_ENDED));
        // With ALL_TRACKS the walk wraps from the order's last entry, 1, to its first, 2, and
        // previous from 2 wraps back to 1.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertMove(true, 2, playlist.next(TRACK_ENDED));
        assertMove(true, 1, playlist.previous());
    }

    @Test
    public void savedPlaylistLoadsWithItsItemsModesAndCurrentTrack() throws IOException {
        playlist.items.get(1).artist = "Artist";
        playlist.items.get(1).year = "2020";
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.setCurrentIndex(1);
        // Saves a changed track, both modes and a current index; the loaded copy must carry all of
        // them, and its expander state comes back FINISHED.
        new Playlist.PlaylistFile(playlist).save(context, "saved.json");

        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(context, "saved.json");
        Playlist loaded = new Playlist(file, context);
        assertEquals("test/playlist", loaded.id);
        assertEquals(playlist.items, loaded.items);
        assertEquals(playlist.playOrder, loaded.playOrder);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, loaded.repeatMode);
        assertEquals(Playlist.PlaylistBuilder.PlaylistExpanderState.FINISHED, loaded.expanderState);
        assertEquals(1, loaded.getCurrentIndex());
    }

    @Test
    public void audioItemKeepsEveryFieldThroughAParcelAndComparesThemAll() {
        AudioItem item = new AudioItem("https://localhost/snore.mp3", "Snore", "Loud",
                AudioItem.TrackType.REMOTE_FILE);
        item.artist = "Artist";
        item.album = "Album";
        item.year = "2020";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // Equality and hash code cover every field, so changing only year breaks equality.
        assertEquals(item, copy);
        assertEquals(item.hashCode(), copy.hashCode());
        copy.year = "2021";
        assertNotEquals(item, copy);
        // isSame matches a URI that differs in case and by a trailing slash, with null title and
        // description.
        assertTrue(AudioItem.isSame(item, new AudioItem("HTTPS://LOCALHOST/snore.mp3/", null,
                null, AudioItem.TrackType.REMOTE_FILE)));
    }
}
