package com.torlelor.SnoreSounds;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.Locale;

/**
 * One track of a playlist: its uri (an asset file name, or an http or https url), the texts shown
 * for it and the kind of track it is. Two items are equal when all their fields are.
 */
public class AudioItem implements Parcelable {

    /** Made from the strings of the track-types array: the enum constant names. */
    enum TrackType {
        /**
         * valueOf parses these names from the track-types array and from parcels, so renaming a
         * constant breaks both.
         */
        ASSET, REMOTE_FILE, LIVE_STREAM;

        boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    String uri;
    String title;
    String description;
    String artist;
    String album;
    String year;
    TrackType type;

    AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** A file among the app's assets. */
    boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** An http or https uri. */
    boolean isRemote() {
        if (uri == null) {
            return false;
        }
        // Locale.US keeps the lowercasing independent of the device language.
        String lower = uri.trim().toLowerCase(Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /** A remote file that is not a live stream, so it can be downloaded to the cache. */
    boolean isDownloadable() {
        // A null type counts as not downloadable.
        return isRemote() && type != null && !type.isLiveStream();
    }

    /** Whether both items stand for the same track: the same uri once normalized, in any case. */
    static boolean isSame(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            // Two nulls are the same track; null and an item are not.
            return a == b;
        }
        if (a.uri == null || b.uri == null) {
            return a.uri == b.uri;
        }
        return normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    /** An item with no uri and no texts, which is the same track as no other. */
    static AudioItem empty() {
        return new AudioItem("", "", "", TrackType.ASSET);
    }

    /** The uri without surrounding blanks or trailing slashes; "" for null. */
    static String normalizeUri(String uri) {
        if (uri == null) {
            return "";
        }
        String normalized = uri.trim();
        int end = normalized.length();
        // Only trailing slashes go: "a//" becomes "a" and "/" becomes "".
        while (end > 0 && normalized.charAt(end - 1) == '/') {
            end--;
        }
        return normalized.substring(0, end);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // Unlike isSame, compares every field exactly, with case and trailing slashes counting.
        return ObjectUtils.equal(uri, other.uri)
                && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(description, other.description)
                && ObjectUtils.equal(artist, other.artist)
                && ObjectUtils.equal(album, other.album)
                && ObjectUtils.equal(year, other.year)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal items hash alike.
        return Arrays.hashCode(new Object[]{uri, title, description, artist, album, year, type});
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        // The type is written by constant name; a null type is written as null.
        dest.writeString(type != null ? type.name() : null);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The reads must follow writeToParcel's order: uri, title, description, artist, album,
            // year, type.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            String type = in.readString();
            item.type = type != null ? TrackType.valueOf(type) : null;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
