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
    /**
     * getClass() gives the runtime class, so the updater has its own id. Repeated startForeground
     * calls update one notification.
     */
    private final int notificationId = getClass().getName().hashCode();
    /** Requests taken and not yet done, guarded by this. */
    private int pendingRequests;

    public AudioCacheSaver() {
        this("AudioCacheSaver");
    }

    AudioCacheSaver(String name) {
        super(name);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        synchronized (this) {
            // Counted in onStartCommand on the main thread before the worker takes the intent, so
            // queued requests are counted too.
            pendingRequests++;
            // Each start calls startForeground, as a service started with startForegroundService
            // has to.
            startForeground(notificationId, new NotificationCompat.Builder(this, "audio_cache")
                    .setContentTitle(getString(R.string.status_saving_cache))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .setOngoing(true)
                    .build());
        }
        // super queues the intent for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    /** Does the request, leaves the foreground when none is left, then broadcasts the result. */
    @Override
    protected final void onHandleIntent(Intent intent) {
        Intent msg;
        try {
            // The finally drops the count even when handle throws, so the foreground is still
            // left.
            msg = handle(intent);
        } finally {
            synchronized (this) {
                // The notification goes only when the last queued request is done.
                if (--pendingRequests == 0) {
                    stopForeground(true);
                }
            }
        }
        // The broadcast is sent after the foreground may have been left.
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(msg);
    }

    /** Saves the map registered under FILENAME; returns the broadcast that tells how it ended. */
    Intent handle(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result;
        try {
            AudioCacheMap map = AudioCacheService.getCacheFor(fileName);
            if (map == null) {
                result = "CANCELLED";
            } else {
                // The file is written under the same name the map is registered with.
                map.writeTo(getFileStreamPath(fileName));
                result = "SAVED";
            }
        } catch (IOException | JSONException e) {
            result = "ERROR";
        }
        Intent msg = new Intent(BROADCAST + result);
        msg.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        return msg;
    }
}
