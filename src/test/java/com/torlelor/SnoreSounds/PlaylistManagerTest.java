/*
 * Exercises the main screen and the playlist manager service under Robolectric, judging both by
 * what appears on screen and by the local broadcasts the manager sends. Before each test, listen()
 * records every broadcast as the last dotted part of its action plus its status extra, so whole
 * sequences compare as one string. Screen tests go through start(), which clears the record,
 * builds and sets up the activity and calls host.run() before returning. Service tests go through
 * manager(), which clears the record, starts the service with a filename and a maximum age, calls
 * host.run() and joins whatever arrived.
 */
package com.torlelor.SnoreSounds;

import static com.torlelor.SnoreSounds.Audio225689_PlaylistManager.ACTION_EXPAND;
import static com.torlelor.SnoreSounds.Audio225689_PlaylistManager.ACTION_LOAD;
import static com.torlelor.SnoreSounds.Audio225689_PlaylistManager.ACTION_SAVE;
import static com.torlelor.SnoreSounds.Audio225689_PlaylistManager.getStatus;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Loading, expanding and saving the playlist through the screen, and through the playlist manager
 * started by intent.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * File name the manager tests save to and load from, and that write() and stamp() overwrite in
     * app-private storage.
     */
    private static final String FILE = "Audio225689_playlist.json";
    /**
     * One day in milliseconds, 86,400,000, used both as the maximum age and to shift saved
     * timestamps.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    /**
     * Shared start of the four playlist actions listened for; the receiver keeps only the part
     * after the last dot, so assertions read PLAYLIST_LOADED and the like.
     */
    private static final String BROADCAST_PREFIX =
            "com.torlelor.SnoreSounds.Audio225689.PlaylistManager.broadcast.PLAYLIST_";

    private final Application app = RuntimeEnvironment.getApplication();
    /** The manager's broadcasts: the action's last part and the status it carries. */
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * Replaced before each test in listen(); its run() is called after every action whose result a
     * test then checks.
     */
    private Host host;

    @Before
    public void listen() {
        host = new Host();
        // The error action is listened for beside the playlist actions, because failures such as a
        // null filename arrive there rather than as PLAYLIST_NOT_LOADED.
        IntentFilter filter = new IntentFilter(Audio225689_PlaylistManager.BROADCAST_ERROR);
        for (String name : "LOADED NOT_LOADED EXPANDED SAVED".split(" ")) {
            filter.addAction(BROADCAST_PREFIX + name);
        }
        // An intent matches only if each of its categories is in the filter, so adding the default
        // category lets broadcasts carrying it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                String status = intent.getStringExtra(Audio225689_PlaylistManager.EXTRA_STATUS);
                // Example: prefix plus NOT_LOADED with status NOT_FOUND is stored as
                // "PLAYLIST_NOT_LOADED NOT_FOUND"; with no status only the action part is kept.
                broadcasts.add(action.substring(action.lastIndexOf('.') + 1)
                        + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    private ActivityController<Audio225689> start() {
        // Cleared first so the record holds only what this start produces, not the previous
        // start's broadcasts.
        broadcasts.clear();
        ActivityController<Audio225689> controller = Robolectric.buildActivity(Audio225689.class,
                new Intent(Intent.ACTION_MAIN)).setup();
        host.run();
        return controller;
    }

    private static ListView list(Audio225689 screen) {
        // The recycler view's first child is taken as the ListView holding the rows; getChildAt
        // counts visible children, so row arguments elsewhere are screen positions.
        return (ListView) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
    }

    private static String text(Audio225689 screen, int row, int id) {
        // The row is a visible child index, not an adapter position.
        return ((TextView) list(screen).getChildAt(row).findViewById(id)).getText().toString();
    }

    /** The visible row that carries the current-track mark, -1 for none. */
    private static int markedRow(Audio225689 screen) {
        ListView list = list(screen);
        for (int i = 0; i < list.getChildCount(); i++) {
            View mark = list.getChildAt(i).findViewById(R.id.playlist_item_state);
            if (mark.getVisibility() == View.VISIBLE) {
                // Adds the first visible position to turn a child index into an adapter position;
                // e.g. child 1 with position 3 first on screen gives 4.
                return list.getFirstVisiblePosition() + i;
            }
        }
        return -1;
    }

    private void click(Audio225689 screen, int id) {
        screen.findViewById(id).performClick();
        // Assertions after a click see its effect only once this call has returned.
        host.run();
    }

    private static int repeatIcon(Audio225689 screen) {
        ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        // Returns the resource the repeat drawable was created from; off and all-tracks share one
        // icon, so tests tell those two apart by toast.
        return shadowOf(repeat.getDrawable()).getCreatedFromResId();
    }

    /** Whether the shuffle button has the active tint, which the play button always has. */
    private static boolean shuffleLit(Audio225689 screen) {
        return ((ImageView) screen.findViewById(R.id.play)).getColorFilter().equals(
                ((ImageView) screen.findViewById(R.id.indicator_shuffle)).getColorFilter());
    }

    private String manager(String action, String filename, long maxAge) {
        broadcasts.clear();
        // Action, filename and maximum age reach the service as intent extras; a null filename is
        // passed on as is, which is how tests reach the error path.
        app.startService(new Intent(action, null, app, Audio225689_PlaylistManager.class)
                .putExtra(Audio225689_PlaylistManager.EXTRA_FILENAME, filename)
                .putExtra(Audio225689_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAge));
        host.run();
        // A single broadcast comes back bare, e.g. "PLAYLIST_LOADED"; several are joined with a
        // comma and a space.
        return String.join(", ", broadcasts);
    }

    private void write(String text) throws Exception {
        // MODE_PRIVATE replaces any earlier content of the file.
        try (FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    private void stamp(long timestamp) throws Exception {
        String text = new String(Files.readAllBytes(app.getFileStreamPath(FILE).toPath()), "UTF-8");
        // Keeps every other saved field and replaces only timestamp, so a test can age the file
        // without changing its playlist; the file must already exist.
        write(new JSONObject(text).put("timestamp", timestamp).toString());
    }

    @Test
    public void firstStartExpandsTheTracksAndSavesThemAndTheNextStartLoadsTheFile() {
        // With no saved file the manager reports NOT_FOUND, expands the tracks, then saves them.
        ActivityController<Audio225689> first = start();
        Audio225689 screen = first.get();
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND, PLAYLIST_EXPANDED, PLAYLIST_SAVED]",
                broadcasts.toString());
        assertEquals(4, list(screen).getAdapter().getCount());
        assertEquals("Soft Snoring", text(screen, 0, R.id.playlist_item_title));
        assertEquals("A gentle, quiet snore.", text(screen, 0, R.id.playlist_item_description));
        // The activity is torn down and host.run() called before the second start, which then
        // finds the saved file.
        first.pause().stop().destroy();
        host.run();

        screen = start().get();
        // The second start loads instead of expanding, and still saves afterwards.
        assertEquals("[PLAYLIST_LOADED, PLAYLIST_SAVED]", broadcasts.toString());
        assertEquals("Deep Snoring", text(screen, 1, R.id.playlist_item_title));
    }

    @Test
    public void refreshExpandsAgainShowingItsProgressUntilDone() {
        Audio225689 screen = start().get();
        Menu menu = shadowOf(screen).getOptionsMenu();
        screen.onOptionsItemSelected(menu.findItem(R.id.refresh));
        // Right after the choice the refresh item's action view is expanded to show progress; it
        // collapses only once the expand and save have run.
        assertTrue(menu.findItem(R.id.refresh).isActionViewExpanded());
        // Cleared here so only the refresh's own broadcasts are compared.
        broadcasts.clear();
        host.run();
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", broadcasts.toString());
        assertFalse(menu.findItem(R.id.refresh).isActionViewExpanded());
    }

    @Test
    public void shuffleAndRepeatFollowButtonsAndMenuAndStayAcrossRestarts() {
        ActivityController<Audio225689> controller = start();
        Audio225689 screen = controller.get();
        // Each click on repeat steps one track, all tracks, off, in that order; the last two show
        // the same icon.
        String[] toasts = {"Repeating current song", "Repeating all songs", "Repeat is off"};
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp,
                R.drawable.ic_repeat_black_24dp};
        for (int i = 0; i < 3; i++) {
            click(screen, R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(icons[i], repeatIcon(screen));
        }
        click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertTrue(shuffleLit(screen));
        click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertFalse(shuffleLit(screen));

        // The menu items set the same modes as the buttons, and both must survive destroying and
        // restarting the activity.
        Menu menu = shadowOf(screen).getOptionsMenu();
        screen.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_on));
        screen.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_single));
        assertTrue(shuffleLit(screen));
        assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon(screen));
        controller.pause().stop().destroy();

        screen = start().get();
        assertTrue(shuffleLit(screen));
        assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon(screen));
        menu = shadowOf(screen).getOptionsMenu();
        // The restarted menu shows the kept modes as checked items too.
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void previousAndNextMoveTheListsCurrentTrackWhenNothingPlays() {
        Audio225689 screen = start().get();
        int[] buttons = {R.id.next, R.id.next, R.id.prev, R.id.prev};
        // Marks expected after each click: next from the start marks row 0, then 1; previous
        // returns to 0 and stays there at the top.
        int[] marked = {0, 1, 0, 0};
        for (int i = 0; i < buttons.length; i++) {
            click(screen, buttons[i]);
            assertEquals(marked[i], markedRow(screen));
        }
    }

    @Test
    public void longPressOpensTheRowsMenuAndItsChoiceReachesTheScreen() {
        Audio225689 screen = start().get();
        assertTrue(list(screen).getChildAt(1).performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // Share is the menu's last item.
        shadowOf(menu).clickOnItem(menu.getListView().getAdapter().getCount() - 1);
        // The Share choice starts a send intent that names the long-pressed row's title.
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Deep Snoring", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void managerLoadsByAgeAndReportsMissingAndUnreadableFiles() throws Exception {
        // An empty Playlist is set as loaded so the save has something to write.
        Audio225689_PlaylistManager.setLoadedPlaylist(new Playlist());
        assertEquals("PLAYLIST_SAVED", manager(ACTION_SAVE, FILE, DAY));
        assertEquals("PLAYLIST_LOADED", manager(ACTION_LOAD, FILE, DAY));
        assertEquals(PlaylistStatus.FRESH, getStatus(app));
        // Two days old against a one-day limit makes the file stale.
        stamp(System.currentTimeMillis() - 2 * DAY);
        assertEquals("PLAYLIST_NOT_LOADED STALE", manager(ACTION_LOAD, FILE, DAY));
        // A maximum age of 0 loads the same stale file, so 0 turns the age check off.
        assertEquals("PLAYLIST_LOADED", manager(ACTION_LOAD, FILE, 0L));
        // A timestamp a day in the future is rejected as stale too.
        stamp(System.currentTimeMillis() + DAY);
        assertEquals("PLAYLIST_NOT_LOADED STALE", manager(ACTION_LOAD, FILE, DAY));

        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", manager(ACTION_LOAD, "missing.json", DAY));
        write("not json");
        // Content that is not JSON fails as ERROR_LOADING on the not-loaded action.
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", manager(ACTION_LOAD, FILE, DAY));
        // A null filename fails through the error action instead, and getStatus keeps that last
        // result.
        assertEquals("ERROR ERROR_LOADING", manager(ACTION_LOAD, null, DAY));
        assertEquals(PlaylistStatus.ERROR_LOADING, getStatus(app));
        // After these failures the manager reports that it is neither loading nor expanding.
        assertFalse(Audio225689_PlaylistManager.isLoadingOrExpanding(app));
    }

    @Test
    public void managerExpandsSavesAndCancelsByIntent() {
        // With no loaded playlist both expand and save fail with their own error status.
        Audio225689_PlaylistManager.setLoadedPlaylist(null);
        assertEquals("ERROR ERROR_EXPANDING", manager(ACTION_EXPAND, FILE, DAY));
        assertEquals("ERROR ERROR_SAVING", manager(ACTION_SAVE, FILE, DAY));
        Audio225689_PlaylistManager.setLoadedPlaylist(new Playlist());
        // A null filename makes the save fail even with a playlist loaded.
        assertEquals("ERROR ERROR_SAVING", manager(ACTION_SAVE, null, DAY));

        // Cancel makes the service stop itself; the expand requested afterwards reports
        // CANCELLED_EXPANDING, and getStatus holds it.
        manager(Audio225689_PlaylistManager.ACTION_CANCEL, null, DAY);
        assertTrue(shadowOf(host.service(Audio225689_PlaylistManager.class)).isStoppedBySelf());
        assertEquals("ERROR CANCELLED_EXPANDING", manager(ACTION_EXPAND, FILE, DAY));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, getStatus(app));
    }
}
