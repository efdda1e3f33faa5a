package com.torlelor.SnoreSounds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCacheFor) to that cache file in
 * the app's files directory, and broadcasts SAVED, CANCELLED (no map registered under the name)
 * or ERROR, with FILENAME. Started with startForegroundService, it stays in the foreground on the
 * "audio_cache" channel while it has work.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST = "com.torlelor.SnoreSounds.AudioCacheSaver.broadcast.";
    private static final int NOTIFICATION_ID = AudioCacheSaver.class.getName().hashCode();
    /** Requests taken and not yet done, guarded by this. */
    private int pendingRequests;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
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
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result;
        try {
            AudioCacheMap map = AudioCacheService.getCacheFor(fileName);
            if (map == null) {
                result = "CANCELLED";
            } else {
                map.writeTo(getFileStreamPath(fileName));
                result = "SAVED";
            }
        } catch (IOException | JSONException e) {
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
        msg.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(msg);
    }
}
