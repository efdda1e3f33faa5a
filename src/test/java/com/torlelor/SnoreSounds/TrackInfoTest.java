/*
 * Drives the screen's "Track info" action under Robolectric. Each test saves a one-track playlist
 * or keeps the default one, starts the screen, long-presses a row and picks the menu entry, then
 * lets the loading run and reads the dialogs. Streams and remote files are answered by local HTTP
 * servers made with serve, and their handlers can be held until the release latch opens, so
 * cancellation and recreation can be tested while a request is in flight. Dialog 3 is the one
 * shown during loading and dialog 2 the info dialog. The last test runs StreamInfoTask alone and
 * records what its listener is told.
 */
package com.torlelor.SnoreSounds;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * The live-stream test expects these to show as an online status, current listeners 5 and 4,
     * peak 12, maximum 100 and bitrate 128; everything after the sixth comma, its own comma
     * included, is the song title "Deep Snore, live".
     */
    private static final String STATISTICS =
            "<html><head></head><BODY bgcolor=\"#ffffff\">5,1,12,100,4,128,Deep Snore, live</BODY></html>";
    /**
     * The expected dialog texts are joined with the platform line separator, as the screen joins
     * them.
     */
    private static final String NEWLINE = System.lineSeparator();

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<HttpServer> servers = new ArrayList<>();
    /**
     * Handler threads write this and the test thread reads it, hence a concurrent list; each entry
     * is the path of one request.
     */
    private final List<String> requestedPaths = new CopyOnWriteArrayList<>();
    /**
     * Gets one permit for each request received, so a test can wait with tryAcquire until a held
     * request has reached the server.
     */
    private final Semaphore requested = new Semaphore(0);
    /**
     * Held handlers wait on this until the test counts it down, or for 10 seconds at most.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Read on the server threads, so it is volatile; it must be set before the request is made.
     */
    private volatile boolean holdAnswers;
    private Host host;
    private ActivityController<Audio225689> controller;

    @After
    public void stopServers() {
        // Opens the latch first so a handler still held returns at once; stop(0) does not wait for
        // open exchanges.
        release.countDown();
        for (HttpServer server : servers) {
            server.stop(0);
        }
    }

    /** A server on 127.0.0.1 that answers every path with the body; returns its base url. */
    private String serve(int code, String body) throws IOException {
        // Port 0 lets the system pick a free port, which is read back for the url.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The "/" context matches every path, so any url on this server gets the same answer.
        server.createContext("/", exchange -> {
            // Recorded and signalled before any hold, so a held request is already counted.
            requestedPaths.add(exchange.getRequestURI().getPath());
            requested.release();
            try {
                if (holdAnswers) {
                    release.await(10, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                // On interruption the flag is restored and the answer is still sent.
                Thread.currentThread().interrupt();
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(code, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        servers.add(server);
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Saves the screen's playlist with one track when given, then starts the screen. */
    private Audio225689 start(String uri, String title, String description, String type)
            throws IOException {
        // A null uri leaves the file unsaved, so the screen starts with its own playlist; the
        // tests that do this find "Deep Snoring" on row 1 and "Rhythmic Snoring" on row 2.
        if (uri != null) {
            Playlist playlist = new Playlist.PlaylistBuilder("Audio225689/playlist_0", "Audio225689")
                    .addTracks(new String[]{uri}, new String[]{title}, new String[]{description},
                            new String[]{type})
                    .build();
            new Playlist.PlaylistFile(playlist).save(app, "Audio225689_playlist.json");
        }
        host = new Host();
        controller = Robolectric.buildActivity(Audio225689.class).setup();
        host.run();
        return controller.get();
    }

    /** A long press on the row opens its context menu, where "Track info" (group 6) is chosen. */
    private static void chooseTrackInfo(Audio225689 activity, int row) {
        // The RecyclerView is a FrameLayout whose first child is the ListView holding the rows;
        // row is a child index, so it matches the playlist position only while the list shows its
        // top.
        ListView list = (ListView) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0);
        assertTrue(list.getChildAt(row).performLongClick());
        // The long press shows the context menu as an alert dialog whose list items are MenuItems.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItem(i)).getGroupId() == 6) {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        fail("no track info item on row " + row);
    }

    private static Dialog dialog(Audio225689 activity, int id) {
        // Null when the activity has no managed dialog with that id, so tests use it to check that
        // a dialog was never made or has been removed.
        return shadowOf(activity).getDialogById(id);
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A hidden view gives null and a visible empty one gives "", so assertNull checks that a
        // field was left out.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private static void idle() {
        // Runs what is queued on the main looper without calling host.run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void assetTrackShowsWhatItsFileHas() throws IOException {
        // The stand-in retriever names an asset's data source by descriptor: one name for all.
        DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", METADATA_KEY_ARTIST, "The Sleepers");
        ShadowMediaMetadataRetriever.addMetadata("asset", METADATA_KEY_ALBUM, "Night Noises");
        Audio225689 activity = start(null, null, null, null);

        // Dialog 3 shows until host.run lets the loading finish, and is then removed.
        chooseTrackInfo(activity, 1);
        assertTrue(dialog(activity, 3).isShowing());
        host.run();

        assertNull(dialog(activity, 3));
        Dialog info = dialog(activity, 2);
        assertTrue(info.isShowing());
        // No title metadata was added, so the title comes from the playlist; artist and album come
        // from the retriever.
        assertEquals("Deep Snoring", text(info, R.id.title_text));
        assertEquals("The Sleepers", text(info, R.id.artist_text));
        assertEquals(View.VISIBLE, info.findViewById(R.id.artist_heading).getVisibility());
        assertEquals("Night Noises", text(info, R.id.album_text));
        // There is no year metadata, so the year text and its heading are both hidden; the
        // statistics field is hidden for a track that is not a live stream.
        assertNull(text(info, R.id.year_text));
        assertEquals(View.GONE, info.findViewById(R.id.year_heading).getVisibility());
        assertNull(text(info, R.id.shoutcast_text));
        assertEquals("A slow, deep rumbling snore.", text(info, R.id.description_text));
    }

    @Test
    public void remoteFileShowsWhatItsFileHas() throws IOException {
        String url = serve(200, "RIFF") + "/snores/night.mp3";
        // Metadata here is keyed by the full url that the screen hands to the retriever.
        ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_YEAR, "2019");
        Audio225689 activity = start(url, "Night Snores", "Recorded at night.", "REMOTE_FILE");

        chooseTrackInfo(activity, 0);
        host.run();

        Dialog info = dialog(activity, 2);
        assertEquals("Night Snores", text(info, R.id.title_text));
        assertEquals("2019", text(info, R.id.year_text));
        assertNull(text(info, R.id.artist_text));
        assertEquals("Recorded at night.", text(info, R.id.description_text));
    }

    @Test
    public void liveStreamShowsItsServerStatistics() throws IOException {
        String stream = serve(200, STATISTICS) + "/;stream.mp3";
        Audio225689 activity = start(stream, "Snore Radio", "", "LIVE_STREAM");

        chooseTrackInfo(activity, 0);
        host.run();

        // One request, for /7.html on the stream's server, and none for the stream path itself.
        assertEquals(List.of("/7.html"), requestedPaths);
        Dialog info = dialog(activity, 2);
        // The playlist title, a blank line, then the song title from the statistics.
        assertEquals("Snore Radio" + NEWLINE + NEWLINE + "Deep Snore, live",
                text(info, R.id.title_text));
        assertEquals(activity.getString(R.string.metadata_status_online)
                + NEWLINE + activity.getString(R.string.metadata_current_listeners, 5, 4)
                + NEWLINE + activity.getString(R.string.metadata_peak_listeners, 12)
                + NEWLINE + activity.getString(R.string.metadata_max_listeners, 100)
                + NEWLINE + activity.getString(R.string.metadata_bitrate, 128),
                text(info, R.id.shoutcast_text));
    }

    @Test
    public void streamWithoutStatisticsShowsTheTrackAloneAndIsNotAskedAgain() throws IOException {
        String stream = serve(200, "<html><body>Icecast status page</body></html>") + "/live";
        Audio225689 activity = start(stream, "Snore Radio", "", "LIVE_STREAM");

        chooseTrackInfo(activity, 0);
        host.run();
        assertEquals("Snore Radio", text(dialog(activity, 2), R.id.title_text));
        assertNull(text(dialog(activity, 2), R.id.shoutcast_text));
        dialog(activity, 2).dismiss();

        // The second choice makes no request, yet the dialog still shows.
        chooseTrackInfo(activity, 0);
        host.run();
        assertEquals(1, requestedPaths.size());
        assertTrue(dialog(activity, 2).isShowing());
    }

    @Test
    public void assetThatCannotBeOpenedGivesTheErrorToast() throws IOException {
        // This asset name cannot be opened, so the toast names the track and neither dialog is
        // left.
        Audio225689 activity = start("missing.wav", "Lost Snore", "", "ASSET");

        chooseTrackInfo(activity, 0);
        host.run();

        assertEquals(activity.getString(R.string.error_could_not_get_track_info_title, "Lost Snore"),
                ShadowToast.getTextOfLatestToast());
        assertNull(dialog(activity, 3));
        assertNull(dialog(activity, 2));
    }

    @Test
    public void cancellingTheProgressCancelsTheLoader() throws Exception {
        // Answers are held so the request is still open when the progress dialog is cancelled.
        holdAnswers = true;
        String stream = serve(200, STATISTICS) + "/";
        Audio225689 activity = start(stream, "Snore Radio", "", "LIVE_STREAM");

        chooseTrackInfo(activity, 0);
        // Taken before the cancel, because cancelling clears pendingTask.
        TrackInfoLoader task = activity.pendingTask;
        // Waits until the server has the request, so the cancel happens while it is in flight.
        assertTrue(requested.tryAcquire(10, TimeUnit.SECONDS));
        dialog(activity, 3).cancel();
        idle();
        assertTrue(task.isCancelled());
        assertNull(activity.pendingTask);

        // The answer now arrives late and must change nothing: no info dialog is shown and
        // lastBadHtml stays null.
        release.countDown();
        host.run();
        assertNull(dialog(activity, 2));
        assertNull(activity.lastBadHtml);
    }

    /**
     * Robolectric's ShadowActivity keeps its dialogs apart from the platform's managed dialogs,
     * so after a recreation the tests show them again as the platform would.
     */
    @Test
    public void recreationBringsBackTheDialogAndRepeatsARequestInFlight() throws Exception {
        holdAnswers = true;
        String stream = serve(200, STATISTICS) + "/";
        String description = "Line of snoring." + NEWLINE;
        // Two hundred lines make the description tall enough for the scroll view to reach 120.
        Audio225689 activity = start(stream, "Snore Radio", description.repeat(200), "LIVE_STREAM");
        chooseTrackInfo(activity, 0);
        assertTrue(requested.tryAcquire(10, TimeUnit.SECONDS));

        // Recreated while the first request is still held.
        controller.recreate();
        controller.get().showDialog(3);
        release.countDown();
        host.run();
        // The held request plus the one repeated by the new screen.
        assertEquals(2, requestedPaths.size());
        Dialog info = dialog(controller.get(), 2);
        ScrollView scroll = info.findViewById(R.id.scrollview);
        scroll.scrollTo(0, 120);
        assertEquals(120, scroll.getScrollY());

        controller.recreate();
        controller.get().showDialog(2);
        // Lets the shown dialog restore its text and its scroll position of 120.
        idle();
        info = dialog(controller.get(), 2);
        assertEquals("Snore Radio" + NEWLINE + NEWLINE + "Deep Snore, live",
                text(info, R.id.title_text));
        assertEquals(description.repeat(200), text(info, R.id.description_text));
        assertEquals(120, ((ScrollView) info.findViewById(R.id.scrollview)).getScrollY());
    }

    /** The platform restores the progress dialog before the new screen has its playlist. */
    @Test
    public void assetRequestInFlightIsMadeAgainAfterRecreation() throws IOException {
        Audio225689 activity = start(null, null, null, null);
        // Recreated before host.run, so the asset load has not finished and the new screen must
        // make it again.
        chooseTrackInfo(activity, 2);
        controller.recreate();
        controller.get().showDialog(3);
        host.run();
        assertEquals("Rhythmic Snoring", text(dialog(controller.get(), 2), R.id.title_text));
    }

    /** The task on its own: what it tells its listener for each kind of answer. */
    @Test
    public void streamTaskReportsHowTheRequestEnded() throws Exception {
        // Each ask gives the response code, the html argument and the song title, in that order.
        assertEquals(List.of(200, STATISTICS, "Deep Snore, live"),
                ask(serve(200, STATISTICS) + "/stream"));
        String missing = serve(404, STATISTICS) + "/stream";
        // A 404 gives -1, the url in place of html, and the empty metadata with an empty title.
        assertEquals(List.of(-1, missing, ""), ask(missing));
        // The last server made is the one answering 404; once it is stopped the same url cannot be
        // reached and gives -3.
        HttpServer closed = servers.get(servers.size() - 1);
        closed.stop(0);
        assertEquals(List.of(-3, missing, ""), ask(missing));
    }

    private static List<Object> ask(String url) throws Exception {
        List<Object> calls = new CopyOnWriteArrayList<>();
        new StreamInfoTask(new StreamInfoTask.Listener() {
            @Override
            public void onTrackInfo(StreamMetadata info) {
                // An empty title must come from the shared StreamMetadata.empty() instance.
                if (info.getSongTitle().isEmpty()) {
                    assertSame(StreamMetadata.empty(), info);
                }
                calls.add(info.getSongTitle());
            }

            @Override
            public void onResponse(String html, int responseCode) {
                calls.add(responseCode);
                calls.add(html);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url).get(20, TimeUnit.SECONDS);
        return calls;
    }
}
