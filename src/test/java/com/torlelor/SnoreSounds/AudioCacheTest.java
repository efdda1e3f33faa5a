/*
 * Exercises AudioCacheService, FileDownloader, AudioCacheSaver and AudioCacheMap under Robolectric
 * against a local HTTP server, checking the files, statuses, broadcasts and notifications they
 * leave behind. setUp calls registerCache for each cache name and serves three paths: a full audio
 * body, an HTML body and a slow trickle. It also builds a Host that owns one instance of each
 * service class and listens for local broadcasts. Each service test sends intents, then calls
 * host.run() so queued starts, worker threads and the main looper are drained before anything is
 * asserted. The last two tests use AudioCacheMap directly, with no service involved.
 */
package com.torlelor.SnoreSounds;

import static com.torlelor.SnoreSounds.AudioCacheService.EXTRA_FILENAME;
import static com.torlelor.SnoreSounds.AudioCacheService.EXTRA_FROM_URI;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowService;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix of FileDownloader's action strings, used to build its PROGRESS broadcast and CANCEL
     * action.
     */
    private static final String DOWNLOADER = "com.torlelor.SnoreSounds.FileDownloader.";
    /**
     * Every cache file name the tests touch. The screen test expects a switch to audio_cache.dat
     * and a merge of Audio225689_cache.dat, while the load and save tests use other.dat and
     * saved.dat.
     */
    private static final String[] CACHE_FILES = {"audio_cache.dat", "Audio225689_cache.dat", "other.dat", "saved.dat"};
    /**
     * The array is 40000 bytes, all zero except index 100, so assertArrayEquals checks content as
     * well as length, and the final progress must read "40000/40000".
     */
    private static final byte[] AUDIO = new byte[40000];

    /**
     * trickle counts this down after its first flushed chunk, so the cancel test can send CANCEL
     * while the body is still arriving.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    /**
     * Actions in arrival order. The tests check membership only.
     */
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * Overwritten by every received broadcast, with null when EXTRA_FILE is absent, so it holds
     * whatever the last broadcast carried.
     */
    private String errorText;
    /**
     * Holds "progress/max" from the download notification, updated only by PROGRESS broadcasts.
     */
    private String progressShown;
    private HttpServer server;
    private Host host;
    private Application app;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (String name : CACHE_FILES) {
            AudioCacheService.registerCache(name, null);
        }
        // AUDIO is static, so setting this byte again in each test changes nothing after the first
        // time.
        AUDIO[100] = 42;
        // Port 0 lets the system choose a free port, which url() reads back. Backlog 0 means the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/snore.wav", exchange -> reply(exchange, "audio/wav", AUDIO));
        // A 200 answer whose content type is HTML. The test expects the error message to name that
        // type.
        server.createContext("/page.wav", exchange -> reply(exchange, "text/html; charset=utf-8", new byte[10]));
        server.createContext("/slow.wav", this::trickle);
        server.start();
        // The Host constructor registers the bind binders, and service() creates each class once,
        // so this is the same instance that host.run() feeds.
        host = new Host();
        app = host.app;
        service = host.service(AudioCacheService.class);
        // One filter catches the downloader's PROGRESS plus the five result actions of the cache
        // service.
        IntentFilter filter = new IntentFilter(DOWNLOADER + "broadcast.PROGRESS");
        for (String action : new String[]{AudioCacheService.DOWNLOADED_ACTION, AudioCacheService.ALREADY_IN_CACHE_ACTION,
                AudioCacheService.DELETED_ACTION, AudioCacheService.SAVED_ACTION, AudioCacheService.ERROR_ACTION}) {
            filter.addAction(action);
        }
        // Lets broadcasts that carry the default category match. Intents with no category match
        // either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
                errorText = intent.getStringExtra(AudioCacheService.EXTRA_FILE);
                // Runs after the service's own receiver, so the notification is already updated.
                Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                        .getNotification(R.id.audio_download_notification);
                // The notification is null until the service posts it, so progress is recorded
                // only once it exists.
                if (intent.getAction().endsWith("PROGRESS") && shown != null) {
                    progressShown = shown.extras.getInt(Notification.EXTRA_PROGRESS) + "/"
                            + shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX);
                }
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server without waiting for exchanges still open.
        server.stop(0);
    }

    @Test
    public void downloadLandsInTheCacheAndAutoPlays() throws Exception {
        String uri = url("/snore.wav");
        // The immutable broadcast with action test.AUTOPLAY is looked for among the app's sent
        // broadcasts, showing the service fired it after the download.
        PendingIntent autoPlay = PendingIntent.getBroadcast(app, 1, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        download(uri, autoPlay);

        File file = new File(service.getCachePath(uri));
        assertEquals(service.getCacheDirectory(), file.getParent());
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(uri).status);
        assertTrue(service.isDownloaded(uri));
        // The last notification progress must equal the full length: 40000 of 40000.
        assertEquals(AUDIO.length + "/" + AUDIO.length, progressShown);
        assertTrue(broadcasts.contains(AudioCacheService.DOWNLOADED_ACTION));
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(sent -> "test.AUTOPLAY".equals(sent.getAction())));

        // A second request for a URI already downloaded must answer ALREADY_IN_CACHE and leave the
        // foreground state stopped.
        download(uri, null);
        assertTrue(broadcasts.contains(AudioCacheService.ALREADY_IN_CACHE_ACTION));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void htmlAnswerEndsInError() {
        String uri = url("/page.wav");
        download(uri, null);

        assertEquals(CacheItem.Status.ERROR, service.getCacheItem(uri).status);
        // A failed download must leave no file at its cache path.
        assertFalse(new File(service.getCachePath(uri)).exists());
        // The error broadcast is the last one received, so errorText is its message, and the
        // message must name the refused content type.
        assertTrue(errorText, errorText.contains("text/html"));
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        String uri = url("/slow.wav");
        // Handed on by hand, since the host waits for the downloader, which would run to its end.
        service.onStartCommand(cacheIntent(AudioCacheService.DOWNLOAD_ACTION).putExtra(EXTRA_FROM_URI, uri), 0, 1);
        host.service(FileDownloader.class).onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        // Waits up to 10 s for the first 1000-byte chunk to be flushed.
        assertTrue(slowStarted.await(10, TimeUnit.SECONDS));
        // CANCEL names the same URI, with a current timestamp. host.run() then delivers it and
        // waits for the downloader thread to finish.
        app.startService(new Intent(DOWNLOADER + "action.CANCEL", null, app, FileDownloader.class)
                .putExtra(EXTRA_FROM_URI, uri)
                .putExtra("com.torlelor.SnoreSounds.extra.TIMESTAMP", System.currentTimeMillis()));
        host.run();

        // Cancelling must mark the item CANCELLED and remove the partial file.
        assertEquals(CacheItem.Status.CANCELLED, service.getCacheItem(uri).status);
        assertFalse(new File(service.getCachePath(uri)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFile() {
        String uri = url("/snore.wav");
        download(uri, null);
        File file = new File(service.getCachePath(uri));
        assertTrue(file.exists());

        app.startService(cacheIntent(AudioCacheService.DELETE_ACTION).putExtra(EXTRA_FROM_URI, uri));
        host.run();

        assertFalse(file.exists());
        assertFalse(service.isDownloaded(uri));
        assertTrue(broadcasts.contains(AudioCacheService.DELETED_ACTION));
    }

    @Test
    public void savedCacheLoadsBackTheSameEntries() {
        // Builds two entries: one with a path, keep flag, progress 1500 and PAUSED; the other with
        // status QUEUED only.
        service.cache.setPath("http://a/1.wav", "/music/1.wav");
        service.setKeep("http://a/1.wav", true);
        service.setProgressAndStatus("http://a/1.wav", 1500, CacheItem.Status.PAUSED);
        service.setStatus("http://a/2.wav", CacheItem.Status.QUEUED);
        app.startService(cacheIntent(AudioCacheService.SAVE_CACHE_ACTION).putExtra(EXTRA_FILENAME, "saved.dat"));
        host.run();
        assertTrue(broadcasts.contains(AudioCacheService.SAVED_ACTION));
        // The saver must have gone to the foreground, shown by a nonzero notification id, and left
        // it again.
        ShadowService saver = shadowOf(host.service(AudioCacheSaver.class));
        assertTrue(saver.getLastForegroundNotificationId() != 0 && saver.isForegroundStopped());

        AudioCacheService.registerCache("saved.dat", null);
        app.startService(cacheIntent(AudioCacheService.LOAD_CACHE_ACTION).putExtra(EXTRA_FILENAME, "saved.dat"));
        host.run();

        AudioCacheMap loaded = AudioCacheService.getCacheFor("saved.dat");
        CacheItem item = loaded.getItem("http://a/1.wav");
        // Expects fileName 1.wav, the last segment of the path set above, along with keep true,
        // progress 1500 and status PAUSED.
        assertEquals("/music/1.wav 1.wav true 1500 PAUSED",
                item.path + " " + item.fileName + " " + item.downloaded + " " + item.progress + " " + item.status);
        assertEquals(CacheItem.Status.QUEUED, loaded.getStatus("http://a/2.wav"));
    }

    @Test
    public void loadingAnotherCacheFileSwitchesToIt() throws Exception {
        // Capacity 10 with no delete callback. The map is written straight to the app file
        // other.dat, with no service involved.
        AudioCacheMap stored = new AudioCacheMap(10, null);
        stored.setProgress("http://a/3.wav", 700);
        stored.writeTo(app.getFileStreamPath("other.dat"));

        app.startService(cacheIntent(AudioCacheService.LOAD_CACHE_ACTION).putExtra(EXTRA_FILENAME, "other.dat"));
        host.run();

        // Loading must make other.dat the current file and expose its entry with progress 700.
        assertEquals("other.dat", service.currentFileName);
        assertEquals(700, service.getCacheItem("http://a/3.wav").progress);
    }

    @Test
    public void screenSwitchesToTheSharedCacheAndMergesItsOwn() throws Exception {
        AudioCacheMap screenCache = new AudioCacheMap(10, null);
        // The screen's own cache file, holding a single entry with progress 1200.
        screenCache.setProgress("http://old/track.wav", 1200);
        screenCache.writeTo(app.getFileStreamPath("Audio225689_cache.dat"));
        // A download asked for while another cache file is in use finishes after the switch.
        service.switchCache("other.dat", false);
        String uri = url("/snore.wav");
        // Queues this download while other.dat is current, so it has to finish in other.dat.
        service.ensureDownloaded(uri);

        // Creating and starting the screen triggers the switch, and host.run() completes it and
        // the download.
        ActivityController<Audio225689> screen = Robolectric.buildActivity(Audio225689.class,
                new Intent(Intent.ACTION_MAIN)).setup();
        host.run();

        // After the switch, the shared file is current and carries the merged progress. The
        // screen's file is deleted and marked not found.
        assertEquals("audio_cache.dat", service.currentFileName);
        assertEquals(1200, service.getCacheItem("http://old/track.wav").progress);
        assertFalse(app.getFileStreamPath("Audio225689_cache.dat").exists());
        assertTrue(AudioCacheService.isMarkedNotFound(app, "Audio225689_cache.dat"));
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.readFrom(app.getFileStreamPath("other.dat"));
        // Read back from disk: the download landed in other.dat, not in the shared cache now in
        // memory.
        assertTrue(other.isDownloaded(uri));
        assertFalse(service.isCached(uri));
        assertTrue(broadcasts.contains(AudioCacheService.DOWNLOADED_ACTION));

        // CacheSyncTask, run when the cache service connects, unmarks a kept track whose file is gone.
        String track = Audio225689_PlaylistManager.getLoadedPlaylist().getUri(0);
        // gone.wav is never created, so the kept entry points at a missing file.
        service.cache.setPath(track, service.getFilePath("gone.wav"));
        service.setKeep(track, true);
        // Stopping and starting the screen makes it connect again, and host.run() drives the sync
        // that follows.
        screen.stop().start();
        host.run();
        assertFalse(service.isDownloaded(track));
    }

    @Test
    public void evictionPastCapacityDropsTheOldestEntryNotKept() throws IOException {
        List<String> deleted = new ArrayList<>();
        // Capacity 2. The callback records the key and the success flag of each file deletion.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + success));
        // Real temporary files, so deleting them can be seen on disk.
        File kept = File.createTempFile("kept", ".wav");
        File dropped = File.createTempFile("dropped", ".wav");
        map.setPath("kept", kept.getPath());
        map.setKeep("kept", true);
        map.setPath("dropped", dropped.getPath());
        // The third entry exceeds capacity 2. "kept" is oldest but kept, so "dropped" is evicted,
        // its file deleted, and success reported as true.
        map.setStatus("newest", CacheItem.Status.QUEUED);

        assertTrue(map.isCached("kept") && map.isCached("newest"));
        assertFalse(map.isCached("dropped"));
        assertTrue(kept.exists());
        assertFalse(dropped.exists());
        assertEquals(List.of("dropped true"), deleted);
    }

    @Test
    public void mergeFromTakesOverStatusProgressAndFiles() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setProgress("mine", 5);
        map.setPath("both", "/music/both.wav");
        map.setKeep("both", true);
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setProgressAndStatus("both", 2, CacheItem.Status.PAUSED);
        other.setPath("theirs", "/music/theirs.wav");
        other.setKeep("theirs", true);
        List<String> reported = new ArrayList<>();
        // Records each status change the merge reports, in order.
        map.statusCallback = (key, status) -> reported.add(key + " " + status);

        map.mergeFrom(other);

        // An entry present only in this map keeps its progress.
        assertEquals(5, map.getItem("mine").progress);
        CacheItem both = map.getItem("both");
        // For a shared key, progress and status come from the other map, while path and downloaded
        // stay this map's.
        assertEquals("2 PAUSED /music/both.wav true", both.progress + " " + both.status + " " + both.path + " " + both.downloaded);
        assertEquals("/music/theirs.wav", map.getPath("theirs"));
        assertTrue(map.isDownloaded("theirs"));
        // One report per key taken from the other map: "both" with PAUSED, and the new "theirs"
        // with NONE.
        assertEquals(List.of("both PAUSED", "theirs NONE"), reported);
    }

    private void download(String uri, PendingIntent autoPlay) {
        // EXTRA_AUTOPLAY is true exactly when a PendingIntent is given, and that intent goes along
        // as the autoplay extra.
        app.startService(cacheIntent(AudioCacheService.DOWNLOAD_ACTION).putExtra(EXTRA_FROM_URI, uri)
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoPlay != null)
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoPlay));
        host.run();
    }

    private Intent cacheIntent(String action) {
        // Explicit component, no data URI.
        return new Intent(action, null, app, AudioCacheService.class);
    }

    private String url(String path) {
        // Always loopback, with the port the server was actually given.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static void reply(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // A positive length makes the server send a fixed Content-Length matching the body.
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** Sends a little every 20 ms, for at most 10 s, until the client goes away. */
    private void trickle(HttpExchange exchange) {
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            // Announces 10,000,000 bytes but sends at most 500 × 1000 = 500,000, at 20 ms per
            // chunk. The download can never finish on its own, so it must be cancelled.
            exchange.sendResponseHeaders(200, 10000000);
            for (int i = 0; i < 500; i++) {
                exchange.getResponseBody().write(new byte[1000]);
                exchange.getResponseBody().flush();
                // Only the first call matters, since the latch starts at 1.
                slowStarted.countDown();
                Thread.sleep(20);
            }
        } catch (IOException | InterruptedException e) {
            // the client went away
        } finally {
            // Closes the exchange whether the loop ended, the client hung up or the thread was
            // interrupted.
            exchange.close();
        }
    }
}
