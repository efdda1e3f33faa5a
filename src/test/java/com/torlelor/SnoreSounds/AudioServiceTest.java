/*
 * Drives the Audio225689 screen and AudioService through rows, buttons, the seek bar and menu
 * items under Robolectric, then checks player state, texts and view visibility. Host delivers the
 * bind and start intents and drains background work. Its media player reports every track as
 * Host.DURATION, 3000 ms long, so idleFor(3100) moves just past a track's end. Each test gets its
 * own Host and activity from the field initializers, and start() lets the playlist arrive before
 * taking the service instance.
 */
package com.torlelor.SnoreSounds;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix of the extra keys put on the hand-made PLAY intent.
     */
    private static final String EXTRA = "com.torlelor.SnoreSounds.extra.";

    /**
     * Fields initialize in order, so the Host exists before the activity binds. JUnit builds a new
     * instance per test, so nothing is shared between tests.
     */
    private final Host host = new Host();
    private final ActivityController<Audio225689> controller =
            Robolectric.buildActivity(Audio225689.class).setup();
    private final Audio225689 activity = controller.get();
    private AudioService service;

    /** The screen as it starts: the playlist arrives through the manager, the service binds. */
    private AudioService start() {
        host.run();
        service = host.service(AudioService.class);
        return service;
    }

    private void tapRow(int index) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // The test takes the RecyclerView's first child to be the ListView of tracks.
        ListView list = (ListView) recycler.getChildAt(0);
        // Passing a null convertView makes the adapter build a fresh row, and clicking that row
        // selects the track.
        list.getAdapter().getView(index, null, list).performClick();
        host.run();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.run();
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        host.run();
    }

    private static void idleFor(int milliseconds) {
        // Advances the main looper's clock, which runs the player's timed work and track ends.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
    }

    /** Playing positions, which the host's work moves on by a few milliseconds. */
    private static void assertNear(int expected, int actual) {
        // Accepts values from expected up to expected + 99.
        assertTrue("expected about " + expected + " but was " + actual,
                actual >= expected && actual < expected + 100);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void tapOnRowPlaysTrack() {
        Playlist playlist = start().getPlaylist();
        tapRow(1);
        assertTrue(service.isPlaying());
        assertEquals("Deep Snoring", text(R.id.track_title));
        // The 3000 ms duration shows as 0:03, and 1500 ms later the time reads 0:01.
        assertEquals("0:03", text(R.id.time_total));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        assertEquals(View.GONE, visibility(R.id.play));
        assertTrue(playlist.isCurrentIndex(1));
        assertEquals(AudioService.PlayerState.Playing, playlist.playerState);
        idleFor(1500);
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void playPauseAndStop() {
        start();
        // With nothing selected, play starts the first track, "Soft Snoring".
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals("Soft Snoring", service.getNowPlayingText());
        idleFor(1000);
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        int position = service.getPosition();
        assertNear(1000, position);
        // While paused, 600 ms later the current time is INVISIBLE and the position has not moved.
        idleFor(600);
        assertEquals(View.INVISIBLE, visibility(R.id.time_current));
        assertEquals(position, service.getPosition());

        click(R.id.play);
        assertTrue(service.isPlaying());
        assertNear(position, service.getPosition());
        assertEquals(View.VISIBLE, visibility(R.id.time_current));

        // Stop from the menu clears the current track and resets the time to 0:00.
        menu(R.id.stop);
        assertTrue(service.isStopped());
        assertFalse(service.hasCurrentTrack());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals(View.GONE, visibility(R.id.pause));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void previousAndNextWhilePlaying() {
        start();
        tapRow(1);
        // From index 1, next goes to 2, "Rhythmic Snoring". Two prevs then land on 0, "Soft
        // Snoring".
        click(R.id.next);
        assertTrue(service.isPlaying());
        assertEquals("Rhythmic Snoring", text(R.id.track_title));
        click(R.id.prev);
        click(R.id.prev);
        assertTrue(service.isPlaying());
        assertEquals("Soft Snoring", text(R.id.track_title));
    }

    @Test
    public void draggingSeekBarSeeks() {
        start();
        tapRow(0);
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // fromUser is true, so the listener seeks to 2000 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        host.run();
        assertNear(2000, service.getPosition());
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void trackEndFollowsRepeatAndShuffleModes() {
        Playlist playlist = start().getPlaylist();
        tapRow(3);
        idleFor(3100);
        assertTrue("OFF stops after the last track", service.isStopped());

        menu(R.id.repeat_mode_single);
        tapRow(1);
        idleFor(3100);
        assertTrue(service.isPlaying());
        assertEquals(1, playlist.getCurrentIndex());
        // Repeat single restarts the same track, so 3100 ms in it is about 100 ms into the replay.
        assertNear(100, service.getPosition());

        menu(R.id.repeat_mode_all);
        tapRow(3);
        idleFor(3100);
        assertTrue(service.isPlaying());
        // Repeat all wraps from the last row back to index 0.
        assertEquals(0, playlist.getCurrentIndex());

        menu(R.id.repeat_mode_off);
        menu(R.id.shuffle_mode_on);
        // With shuffle on, play follows playOrder. From order[2], the track end moves to order[3],
        // and the next end stops the player with repeat off.
        List<Integer> order = playlist.playOrder;
        tapRow(order.get(2));
        idleFor(3100);
        assertTrue(service.isPlaying());
        assertEquals(order.get(3).intValue(), playlist.getCurrentIndex());
        idleFor(3000);
        assertTrue(service.isStopped());
    }

    @Test
    public void comingBackKeepsTheTrackThatPlayedOnMeanwhile() {
        start();
        tapRow(0);
        // The screen goes away while row 0 plays, and 3100 ms later the service has moved on to
        // "Deep Snoring".
        controller.pause().stop();
        host.run();
        idleFor(3100);
        assertEquals("Deep Snoring", service.getNowPlayingText());

        // On return the screen must show the service's current track, not the one it left with.
        controller.restart().resume();
        host.run();
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals("Deep Snoring", text(R.id.track_title));
    }

    @Test
    public void shareSaysWhatPlays() {
        // Row 2 becomes a REMOTE_FILE. Its share text then ends with the URL, which the local
        // row's share text lacks.
        start().getPlaylist().items.set(2, new AudioItem("http://127.0.0.1/night.mp3", "Night",
                null, AudioItem.TrackType.REMOTE_FILE));
        tapRow(1);
        menu(R.id.share);
        assertFalse(service.isStreaming());
        assertEquals("Listening to Deep Snoring", shadowOf(activity).getNextStartedActivity()
                .getStringExtra(Intent.EXTRA_TEXT));

        tapRow(2);
        menu(R.id.share);
        assertTrue(service.isStreaming());
        assertEquals("Listening to Night http://127.0.0.1/night.mp3",
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void playFromDownloadWaitsForItsPlaylist() {
        start();
        // The screen and service are destroyed and dropped from the Host, so host.service makes a
        // new AudioService with no playlist.
        controller.pause().stop().destroy();
        host.services.remove(AudioService.class).destroy();
        AudioService fresh = host.service(AudioService.class);
        // The PLAY that the screen's download-and-play hands to the cache service.
        Intent play = new Intent("com.torlelor.SnoreSounds.audio.action.PLAY", null, host.app,
                AudioService.class);
        play.putExtra(EXTRA + "TRACK_INDEX", 2);
        play.putExtra(EXTRA + "PLAYER_TYPE", 0);
        play.putExtra(EXTRA + "PLAYLIST_ID", "Audio225689/playlist_0");
        play.putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", Audio225689_PlaylistManager.getActionPrefix());
        play.putExtra(EXTRA + "TITLE", "Rhythmic Snoring");
        play.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1,
                Audio225689_PlaylistManager.createLoadIntent(host.app, "Audio225689_playlist.json"), 0));
        // Delivered straight to the new instance. It stays stopped with one pending command until
        // its playlist arrives.
        fresh.onStartCommand(play, 0, 1);
        assertTrue(fresh.isStopped());
        assertEquals(1, fresh.pendingCommand);

        // host.run() delivers whatever was started and drains the work. Afterwards the command has
        // run, with the named playlist and track.
        host.run();
        assertTrue(fresh.isPlaying());
        assertEquals(0, fresh.pendingCommand);
        assertEquals("Audio225689/playlist_0", fresh.getPlaylist().id);
        assertEquals("Rhythmic Snoring", fresh.getNowPlayingText());
    }

    @Test
    public void trackThatCannotBeOpenedShowsError() {
        // Pointing the playlist at the asset folder "missing" makes the track fail to open, so the
        // title shows the error.
        start().getPlaylist().assetFolder = "missing";
        tapRow(0);
        assertTrue(service.isStopped());
        assertEquals("Unable to play Soft Snoring", text(R.id.track_title));
    }
}
