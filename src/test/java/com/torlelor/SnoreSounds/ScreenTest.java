/*
 * Opens the main screen before each test and checks the action bar and control colours, the
 * elapsed time that blinks according to state broadcasts, and the text the share menu sends. State
 * changes go out as local broadcasts, and the main looper is idled, or advanced in 500 ms steps,
 * so timed work runs when the test says.
 */
package com.torlelor.SnoreSounds;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    private Audio225689 activity;

    @Before
    public void openScreen() {
        Host host = new Host();
        activity = Robolectric.buildActivity(Audio225689.class, new Intent(Intent.ACTION_MAIN))
                .setup().get();
        host.run();
    }

    @Test
    public void titleInActionBarWithoutUpArrowAndControlStripInThemeColours() {
        ActionBar actionBar = activity.getActionBar();
        assertEquals("Snore Sounds", actionBar.getTitle().toString());
        assertEquals(0, actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        ColorDrawable strip = (ColorDrawable) activity.findViewById(R.id.music_controls).getBackground();
        assertEquals(0xFF3F51B5, strip.getColor());
        // Tints are compared as SRC_IN filters built by tint(); the shuffle indicator's off tint
        // differs from the play button's.
        assertEquals(tint(Color.WHITE), ((ImageView) activity.findViewById(R.id.play)).getColorFilter());
        assertEquals(tint(0xB3FFFFFF),
                ((ImageView) activity.findViewById(R.id.indicator_shuffle)).getColorFilter());
    }

    @Test
    public void elapsedTimeBlinksWhilePausedAndStopsOnPlay() {
        View elapsed = activity.findViewById(R.id.time_current);
        broadcastState("Paused");
        // While paused the time toggles every 500 ms, starting hidden.
        for (int visibility : new int[]{View.INVISIBLE, View.VISIBLE, View.INVISIBLE}) {
            idleFor(500);
            assertEquals(visibility, elapsed.getVisibility());
        }
        broadcastState("Playing");
        // Playing shows it at once, and the toggling stops.
        assertEquals(View.VISIBLE, elapsed.getVisibility());
        idleFor(500);
        assertEquals(View.VISIBLE, elapsed.getVisibility());
    }

    @Test
    public void shareWithNothingPlayingSaysTheCurrentTrackElseTheScreenTitle() {
        Playlist playlist = Audio225689_PlaylistManager.getLoadedPlaylist();
        playlist.setCurrentIndex(1);
        assertEquals("Listening to Deep Snoring", share());
        // With no current track, index -1, the share text falls back to the screen title.
        playlist.setCurrentIndex(-1);
        assertEquals("Listening to Snore Sounds", share());
    }

    private static PorterDuffColorFilter tint(int color) {
        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    private void broadcastState(String state) {
        Intent intent = new Intent("com.torlelor.SnoreSounds.broadcast.STATE_CHANGED");
        intent.putExtra("com.torlelor.SnoreSounds.extra.STATE", state);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
        // Idling runs the receiver now, before the caller checks visibility.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(long milliseconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
    }

    private String share() {
        // Clicks the menu item and returns the text of the send intent it started.
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }
}
