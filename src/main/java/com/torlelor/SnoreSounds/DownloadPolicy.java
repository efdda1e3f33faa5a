package com.torlelor.SnoreSounds;

import android.os.Environment;

/**
 * Says whether the audio cache may download and delete files: only while the external storage
 * that the cache lives on is mounted for writing.
 */
final class DownloadPolicy {
    private DownloadPolicy() { }

    static boolean isAllowed() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * This is the same check as isAllowed: files may be downloaded only while external storage is
     * mounted for writing.
     */
    static boolean canDownload() {
        return isAllowed();
    }
}
