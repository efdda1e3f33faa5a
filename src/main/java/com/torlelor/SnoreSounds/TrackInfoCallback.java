package com.torlelor.SnoreSounds;

/**
 * Receives the result of a track info loader on the main thread; info is null when nothing could
 * be read.
 */
interface TrackInfoCallback {
    /**
     * Implementations must accept null, which means the loader read nothing.
     */
    void onTrackInfo(TrackInfo info);
}
