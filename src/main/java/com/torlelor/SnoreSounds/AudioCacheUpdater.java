package com.torlelor.SnoreSounds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY as downloaded and kept at PATH in the cache file AUDIO_CACHE_FILENAME
 * (in its registered map if there is one, else in what the file holds) and saves that file. It
 * broadcasts SAVED, CANCELLED (a name, key or path missing) or ERROR, with KEY, PATH and the
 * extras it was given. Started with startForegroundService, it stays in the foreground on the
 * "audio_cache" channel while it has work.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String ACTION_SET_DOWNLOADED = "com.torlelor.SnoreSounds.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST = "com.torlelor.SnoreSounds.AudioCacheUpdater.broadcast.";
    private static final int NOTIFICATION_ID = AudioCacheUpdater.class.getName().hashCode();
    /** Requests taken and not yet done, guarded by this. */
    private int pendingRequests;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        synchronized (this) {
            pendingRequests++;
            startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                    .setContentTitle(getString(R.string.status_saving_cache))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .setOngoing(true)
                    .build());
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
        String path = intent.getStringExtra(AudioCacheService.EXTRA_PATH);
        String result;
        try {
            if (!ACTION_SET_DOWNLOADED.equals(intent.getAction()) || TextUtils.isEmpty(fileName)
                    || TextUtils.isEmpty(key) || TextUtils.isEmpty(path)) {
                result = "CANCELLED";
            } else {
                File file = getFileStreamPath(fileName);
                AudioCacheMap map = AudioCacheService.getCacheFor(fileName);
                if (map == null) {
                    map = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
                    if (file.exists()) {
                        map.readFrom(file);
                    }
                }
                map.setPath(key, path);
                map.setKeep(key, true);
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                map.writeTo(file);
                result = "SAVED";
            }
        } catch (IOException | JSONException | IllegalArgumentException e) {
            result = "ERROR";
        } finally {
            synchronized (this) {
                if (--pendingRequests == 0) {
                    stopForeground(true);
                }
            }
        }
        Intent msg = new Intent(BROADCAST + result);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(msg);
    }
}
