package com.torlelor.SnoreSounds;

/**
 * Status callbacks of the audio cache.
 */
interface CacheStatusCallbacks {
    interface StatusCallback {
        /**
         * Gets the key and the status that key now has.
         */
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
