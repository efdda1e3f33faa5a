package com.torlelor.SnoreSounds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files directory into a new map, registers that map
 * under the name with AudioCacheService.registerCache, and broadcasts LOADED, FILE_NOT_FOUND,
 * CANCELLED (no name given) or ERROR, with FILENAME and MERGE_AND_DELETE as they came.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST = "com.torlelor.SnoreSounds.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result;
        // An empty name counts as a missing one, so nothing is read or registered.
        if (fileName == null || fileName.isEmpty()) {
            result = "CANCELLED";
        } else {
            File file = getFileStreamPath(fileName);
            if (!file.exists()) {
                result = "FILE_NOT_FOUND";
            } else {
                try {
                    // With no event listener, entries dropped while reading past the capacity have
                    // their files deleted without any report.
                    AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
                    map.readFrom(file);
                    // Registered only after a complete read, so a failed read never replaces the
                    // registered map.
                    AudioCacheService.registerCache(fileName, map);
                    result = "LOADED";
                } catch (IOException | JSONException | IllegalArgumentException e) {
                    result = "ERROR";
                }
            }
        }
        Intent msg = new Intent(BROADCAST + result);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        // MERGE_AND_DELETE is passed on as given, false when absent, so the receiver knows what to
        // do with the loaded map.
        msg.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE,
                intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(msg);
    }
}
