package com.torlelor.SnoreSounds;

import android.content.Intent;
import android.text.TextUtils;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY as downloaded and kept at PATH in the cache file AUDIO_CACHE_FILENAME
 * (in its registered map if there is one, else in what the file holds) and saves that file. It
 * broadcasts SAVED, CANCELLED (a name, key or path missing) or ERROR, with KEY, PATH and the
 * extras it was given. Like the saver it stays in the foreground while it has work.
 */
public class AudioCacheUpdater extends AudioCacheSaver {
    private static final String ACTION_SET_DOWNLOADED = "com.torlelor.SnoreSounds.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST = "com.torlelor.SnoreSounds.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    Intent handle(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
        String path = intent.getStringExtra(AudioCacheService.EXTRA_PATH);
        String result;
        try {
            // A wrong action or any empty extra gives CANCELLED without touching the file.
            if (!ACTION_SET_DOWNLOADED.equals(intent.getAction()) || TextUtils.isEmpty(fileName)
                    || TextUtils.isEmpty(key) || TextUtils.isEmpty(path)) {
                result = "CANCELLED";
            } else {
                File file = getFileStreamPath(fileName);
                // A registered map is changed in place, so the live cache sees the update too.
                AudioCacheMap map = AudioCacheService.getCacheFor(fileName);
                if (map == null) {
                    // Reading into this capacity-bound map can drop entries that are not kept and
                    // delete their files.
                    map = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
                    if (file.exists()) {
                        map.readFrom(file);
                    }
                }
                // The first call adds the entry as the newest, which eviction spares. setKeep then
                // shields it from later evictions.
                map.setPath(key, path);
                map.setKeep(key, true);
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                // Saved whether the map was registered or freshly read.
                map.writeTo(file);
                result = "SAVED";
            }
        } catch (IOException | JSONException | IllegalArgumentException e) {
            result = "ERROR";
        }
        Intent msg = new Intent(BROADCAST + result);
        // Every extra given, including name, key and path, goes back with the result.
        msg.putExtras(intent);
        return msg;
    }
}
