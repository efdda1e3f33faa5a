package com.torlelor.SnoreSounds;

/**
 * One entry of the audio cache: where the track's file is, whether the file is kept, the saved
 * play position and the entry's status.
 */
class CacheItem {
    enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR }

    Status status = Status.NONE;
    /** The file's name in the cache directory. */
    String fileName;
    String path;
    /** The file is kept (set by setKeep). */
    boolean downloaded;
    /** The saved play position. */
    int progress;

    /**
     * A new entry has status NONE, no file name or path, not kept, and saved position 0.
     */
    static CacheItem empty() { return new CacheItem(); }
}
