package com.torlelor.SnoreSounds;

import java.util.Locale;

/**
 * What a SHOUTCAST server's statistics page (/7.html) tells about a live stream. The page's body
 * holds "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song
 * title"; the song title is the rest of the line and may hold commas.
 */
class StreamMetadata {
    private static final StreamMetadata EMPTY = new StreamMetadata();

    int status;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    private String songTitle = "";

    String getSongTitle() {
        return songTitle;
    }

    /** The one instance that stands for no statistics; callers compare with it by reference. */
    static StreamMetadata empty() {
        return EMPTY;
    }

    /**
     * Reads a statistics page: the text inside its body element, or the whole text when it has
     * none. Null when the text is not a statistics page.
     */
    static StreamMetadata parse(String page) {
        String text = page;
        String lower = page.toLowerCase(Locale.US);
        int body = lower.indexOf("<body");
        if (body >= 0) {
            int start = lower.indexOf('>', body);
            if (start < 0) {
                // An opening body tag with no closing ">" is not a statistics page.
                return null;
            }
            int end = lower.indexOf("</body", start);
            // Without a closing body tag the text runs to the end of the page.
            text = page.substring(start + 1, end >= 0 ? end : page.length());
        }
        // The limit of 7 keeps commas in the song title: "5,1,9,100,4,128,Artist, Song" gives the
        // title "Artist, Song".
        String[] fields = text.trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        StreamMetadata info = new StreamMetadata();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        info.songTitle = fields[6].trim();
        return info;
    }
}
