package com.torlelor.SnoreSounds;

/**
 * Artist, album and year read from a track's metadata.
 */
class TrackInfo {
    /**
     * Fields are stored as given and stay mutable; nothing here checks them for null.
     */
    String artist;
    String album;
    String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
