package com.torlelor.SnoreSounds;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Reads the statistics page (/7.html) of a live stream's SHOUTCAST server, at the stream url's
 * scheme, host and port, and hands the listener the StreamMetadata, or StreamMetadata.empty()
 * when the page can't be had, from its background thread. onResponse comes first and tells how
 * the request ended: the HTTP code with the page, RESPONSE_NOT_STATISTICS or RESPONSE_NONE with
 * the stream's url. A cancelled task calls nothing.
 */
class StreamInfoTask extends TrackInfoLoader<String, Void> {
    interface Listener {
        void onTrackInfo(StreamMetadata info);
        void onResponse(String html, int responseCode);
    }

    /** An answer that is not a statistics page. */
    static final int RESPONSE_NOT_STATISTICS = -1;
    /** No answer: the server could not be reached or the answer broke off. */
    static final int RESPONSE_NONE = -3;

    private static final int TIMEOUT_MILLIS = 15000;
    /** A statistics page is one short line; more than this is something else, such as audio. */
    private static final int MAX_PAGE_BYTES = 16384;

    private final Listener listener;

    StreamInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(String... params) {
        String url = params[0];
        String page = null;
        int code;
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(url);
            URL statistics = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(),
                    "/7.html");
            connection = (HttpURLConnection) statistics.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // SHOUTCAST servers send the page to browsers and the stream to other clients.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible)");
            // A code other than 200 leaves page null, so the listener is told
            // RESPONSE_NOT_STATISTICS, not this code.
            code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                page = read(connection);
            }
        } catch (IOException | RuntimeException e) {
            // A scheme whose connection is not an HttpURLConnection fails the cast and ends here
            // too.
            code = RESPONSE_NONE;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        StreamMetadata info = null;
        if (page != null) {
            info = StreamMetadata.parse(page);
        }
        // Checked only after the network work, which cancelling does not cut short; once cancelled
        // the listener hears nothing.
        if (isCancelled()) {
            return null;
        }
        if (info != null) {
            // onResponse always comes before onTrackInfo, on both branches.
            listener.onResponse(page, code);
            listener.onTrackInfo(info);
        } else {
            listener.onResponse(url, code == RESPONSE_NONE ? RESPONSE_NONE : RESPONSE_NOT_STATISTICS);
            listener.onTrackInfo(StreamMetadata.empty());
        }
        return null;
    }

    /** The page's text, or null when it is longer than a statistics page can be. */
    private static String read(HttpURLConnection connection) throws IOException {
        Charset charset = StandardCharsets.UTF_8;
        String type = connection.getContentType();
        if (type != null) {
            int at = type.toLowerCase(Locale.US).indexOf("charset=");
            if (at >= 0) {
                try {
                    // "text/html; charset=ISO-8859-1" gives ISO-8859-1; a name Charset does not
                    // know keeps UTF-8.
                    charset = Charset.forName(type.substring(at + 8).trim().replace("\"", ""));
                } catch (RuntimeException e) {
                    // keep UTF-8
                }
            }
        }
        InputStream in = connection.getInputStream();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                // Checked after each chunk, so up to 4096 bytes past the limit are read before
                // giving up; an endless audio answer stops after about 16 KB.
                if (out.size() > MAX_PAGE_BYTES) {
                    return null;
                }
            }
            return new String(out.toByteArray(), charset);
        } finally {
            in.close();
        }
    }
}
