/*
 * A single worker thread downloads one queued request at a time and reports each step through
 * local broadcasts built from that request's own extras. onStartCommand runs on the main thread
 * and records cancels in cancelTimes, a concurrent map. The worker reads that map through
 * isCancelled before connecting, after every read and after the copy. A request counts as
 * cancelled when its TIMESTAMP is not later than the latest cancel time for its uri, so a request
 * made after a cancel still runs. Both the cancelled path and the IOException path delete the
 * partial file before reporting.
 */
package com.torlelor.SnoreSounds;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request after the other, with HttpURLConnection, sending
 * ACCEPT_HEADER and refusing an answer whose type is in UNACCEPTABLE_MIME_TYPES. It broadcasts
 * DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR, each carrying the request's
 * FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT. A CANCEL (FROM_URI,
 * TIMESTAMP) is taken on the main thread in onStartCommand, ahead of the queue: the download of
 * that uri asked for up to then, running or still queued, stops at its next read and leaves no
 * file.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.torlelor.SnoreSounds.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.torlelor.SnoreSounds.FileDownloader.broadcast.";
    private static final String EXTRA_TIMESTAMP = "com.torlelor.SnoreSounds.extra.TIMESTAMP";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.torlelor.SnoreSounds.extra.UNACCEPTABLE_MIME_TYPES";
    private static final int TIMEOUT_MS = 30000;
    /** Progress is broadcast at most this often, and once more at the end. */
    private static final long PROGRESS_INTERVAL_MS = 250;

    /** Per uri, the time of its latest cancel: downloads asked for until then are cancelled. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            if (fromUri != null) {
                // A cancel without a TIMESTAMP uses the time now, so it covers every request for
                // that uri made up to this moment. Requests without a TIMESTAMP default to 0 in
                // onHandleIntent, so any cancel of their uri covers them.
                cancelTimes.put(fromUri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
            }
        }
        // The cancel is queued too, as a no-op, so the service stops only after the last request.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancels were recorded in onStartCommand; when they reach the queue there is nothing left
        // to do.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) return;
        String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        // Checking before connecting means a request cancelled while it waited in the queue sends
        // CANCELLED without any network access and without creating a file.
        if (isCancelled(fromUri, timestamp)) {
            send(result(intent, "CANCELLED"));
            return;
        }
        File file = new File(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        HttpURLConnection connection = null;
        try {
            URLConnection urlConnection = new URL(fromUri).openConnection();
            // A uri with another scheme, such as file:, opens a connection that is not HTTP and
            // ends as ERROR.
            if (!(urlConnection instanceof HttpURLConnection)) {
                throw new IOException("Not an http uri: " + fromUri);
            }
            connection = (HttpURLConnection) urlConnection;
            String accept = intent.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // getResponseCode sends the request, so the Accept header and timeouts must be set
            // before it. Any status other than 200, for example 206 or 404, ends as ERROR.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " from " + fromUri);
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (type != null && unacceptable != null) {
                // Parameters are dropped and the case is folded before matching, so "Audio/MPEG;
                // charset=x" becomes "audio/mpeg". List entries match only if they are already
                // lowercase.
                type = type.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptable.contains(type)) {
                    throw new IOException("Unacceptable content type " + type + " from " + fromUri);
                }
            }
            // This is -1 when the server gives no length, and that -1 is passed on in the PROGRESS
            // broadcasts sent during the copy.
            long total = connection.getContentLength();
            send(result(intent, "DOWNLOADING"));
            File directory = file.getParentFile();
            if (directory != null) {
                directory.mkdirs();
            }
            long bytes = 0;
            long lastProgress = System.currentTimeMillis();
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                // The cancel check runs after each read, so a buffer read just after a cancel is
                // dropped unwritten.
                for (int n; (n = in.read(buffer)) != -1 && !isCancelled(fromUri, timestamp); ) {
                    out.write(buffer, 0, n);
                    bytes += n;
                    // With a 250 ms interval, a one-second copy sends about four PROGRESS
                    // broadcasts, plus the final one after the loop.
                    if (System.currentTimeMillis() - lastProgress >= PROGRESS_INTERVAL_MS) {
                        lastProgress = System.currentTimeMillis();
                        send(progress(intent, bytes, total));
                    }
                }
            }
            // The loop ends either on a cancel or at the end of the stream, so the cancel is
            // checked again here. The streams are already closed when the file is deleted.
            if (isCancelled(fromUri, timestamp)) {
                file.delete();
                send(result(intent, "CANCELLED"));
            } else {
                // When the length is unknown, the total becomes the byte count, so receivers see
                // 5000 of 5000 rather than 5000 of -1.
                send(progress(intent, bytes, (total >= 0) ? total : bytes));
                send(result(intent, "DOWNLOADED"));
            }
        } catch (IOException e) {
            file.delete();
            // An IOException that follows a cancel, such as a broken read, is still reported as
            // CANCELLED.
            if (isCancelled(fromUri, timestamp)) {
                send(result(intent, "CANCELLED"));
            } else {
                // Some IOExceptions carry no message; toString then still names the exception
                // class.
                String message = (e.getMessage() != null) ? e.getMessage() : e.toString();
                send(result(intent, "ERROR").putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message));
            }
        } finally {
            if (connection != null) {
                // Runs on every path, so the connection is released after errors and cancels too.
                connection.disconnect();
            }
        }
    }

    private boolean isCancelled(String fromUri, long timestamp) {
        // A null uri is never cancelled.
        Long cancelTime = (fromUri != null) ? cancelTimes.get(fromUri) : null;
        return cancelTime != null && timestamp <= cancelTime;
    }

    private static Intent progress(Intent request, long bytes, long total) {
        return result(request, "PROGRESS")
                .putExtra("com.torlelor.SnoreSounds.extra.PROGRESS_BYTES", bytes)
                .putExtra("com.torlelor.SnoreSounds.extra.TOTAL_BYTES", total);
    }

    private static Intent result(Intent request, String what) {
        // The action is the prefix plus the step, for example BROADCAST + "DOWNLOADED".
        Intent msg = new Intent(BROADCAST + what);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(AudioCacheService.EXTRA_FROM_URI, request.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        msg.putExtra(AudioCacheService.EXTRA_TO_PATH, request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        msg.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME,
                request.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME));
        msg.putExtra(AudioCacheService.EXTRA_AUTOPLAY, request.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
        // The cast selects the Parcelable overload of putExtra; a missing extra is passed on as
        // null.
        msg.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT,
                (Parcelable) request.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT));
        return msg;
    }

    private void send(Intent msg) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(msg);
    }
}
