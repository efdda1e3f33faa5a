/*
 * Keeps one in-memory map of cached audio items as the current cache. Long work is started as
 * separate services: file downloads, saving and loading the cache file, and marking items
 * downloaded in a cache that is no longer current. Those services report back through local
 * broadcasts, which the four inner receivers turn into item status changes and this service's own
 * broadcasts. Commands arrive as onStartCommand actions. The shared state holds the pending load
 * and save names, the set of pending download URIs, and a count of active downloads that keeps the
 * service in the foreground. A static registry maps cache file names to maps so they can be found
 * by name through getCacheFor.
 */
package com.torlelor.SnoreSounds;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service  implements CacheStatusCallbacks {
    /**
     * Name of the cache file that the current map was switched to. It is empty after unloadCache.
     * Each download carries it so that finished-download broadcasts can be matched to this cache
     * or routed to AudioCacheUpdater.
     */
    String currentFileName = "";
    /**
     * A load to run once the pending save reports back. The saver receiver starts it on SAVED,
     * CANCELLED or ERROR and then clears it.
     */
    private String queuedLoadName = "";
    /**
     * Created lazily by getNotificationBuilder and reused, so progress updates rebuild the same
     * notification rather than a new one.
     */
    private NotificationCompat.Builder notificationBuilder = null;
    /**
     * File name of the load now running. It blocks a second startLoader for the same name, and
     * only a LOADED broadcast for this name switches caches. It is null until onCreate registers
     * the loader receiver and sets it to "".
     */
    private String pendingLoadName;
    /**
     * File name of the save now running. Saver broadcasts for any other name are ignored, and
     * startSaver refuses to start the same name twice.
     */
    private String pendingSaveName;

    /**
     * Each call raises activeDownloads by one, and the receivers lower it when a download ends.
     * Calling startForeground again with the same id replaces the shown notification instead of
     * adding one.
     */
    private void showForegroundNotification(final Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }
    /**
     * Passing true also removes the download notification.
     */
    private void stopForegroundNotification() {
        stopForeground(true);
    }
    /**
     * Set from the status callback and after loads. It is compared with lastSaveTime to decide
     * whether the cache needs saving.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Count of downloads started by queueDownload that have not yet reported an end. The receivers
     * clamp it at zero before leaving the foreground.
     */
    private int activeDownloads;
    /**
     * URIs of downloads that are queued or running. It is set back to null whenever it empties,
     * which is why isPendingDownload treats null as "none pending".
     */
    private Set<String> pendingDownloads;

    /**
     * Saves the current map under currentFileName only when a change is newer than the last
     * confirmed save. It is called when the last download ends and in onDestroy.
     */
    private void saveIfChanged()
    {
        if (hasUnsavedChanges())
        {
           startSaver(currentFileName, cache );
        }
    }

    /**
     * Saves the current map unconditionally, even with no changes.
     */
    final void saveCache(final String fileName)
    {
        startSaver(fileName, cache);
    }
    /**
     * Starts AudioCacheSaver for fileName. The rule is at most one save per name at a time. For
     * example, with "a.dat" pending, a second save of "a.dat" returns here. A save of "b.dat"
     * starts and makes "b.dat" the pending name, so the later result for "a.dat" no longer matches
     * and is ignored by the saver receiver.
     */
    private void startSaver(final String fileName, final AudioCacheMap cacheMap)
    {
        // don't start a save if already saving the same file - and don't save an empty filename.
        if (fileName == null || fileName.length() == 0) return;
        if (cacheMap == null) return;
        if (fileName.equals(pendingSaveName)) return;

        // launch a background service to save the file, name of the service is AudioCacheSaver.
        final Intent i = new Intent(this, AudioCacheSaver.class);
        // The map is put in the registry before the saver starts, so getCacheFor(fileName) returns
        // it. This holds even if this service drops it as current afterwards.
        registerCache(fileName, cacheMap);
        i.putExtra(EXTRA_FILENAME, fileName);
        pendingSaveName = fileName;
        // The saver is started as a foreground service, unlike the loader below, which goes
        // through plain startService.
        ContextCompat.startForegroundService(this, i);
    }

    /**
     * Starts AudioCacheLoader for fileName unless that same name is already loading. Only the
     * latest name is remembered as pending, so the LOADED broadcast of an earlier load does not
     * switch caches.
     */
    final void startLoader(final String fileName)
    {
        // don't start a load if already loading the same file - and don't load an empty filename.
        if (fileName == null || fileName.length() == 0) return;
        if (fileName.equals(pendingLoadName)) return;

        // launch a background service to load the file, name of the service is AudioCacheLoader.
        final Intent i = new Intent(this, AudioCacheLoader.class);
        i.putExtra(EXTRA_FILENAME, fileName);
        pendingLoadName = fileName;
        startService(i);
        // A queued load for this same name is now satisfied, so it is dropped and the saver
        // receiver will not start it a second time.
        if (fileName.equals(queuedLoadName))
        {
            queuedLoadName = "";
        }
    }


    /**
     * Static, so it is shared by every instance and reached through the static methods. It is
     * created on first registration as a ConcurrentHashMap, which allows lookups from other
     * threads.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;
    /**
     * Maps a cache file name to its map. Passing a null map removes the entry for that name. An
     * empty or null name is ignored.
     */
    public static void registerCache(final String fileName, final AudioCacheMap cacheMap)
    {
        if (fileName == null || fileName.length() == 0) return;

        if (cacheRegistry == null)
        {
            cacheRegistry = new ConcurrentHashMap<>();
        }
        if (cacheRegistry != null)
        {
            if (cacheMap != null)
                cacheRegistry.put(fileName, cacheMap);
            else
                cacheRegistry.remove(fileName);
        }
    }
    /**
     * Returns null for an empty name, before any registration, or when nothing is registered under
     * the name.
     */
    public static AudioCacheMap getCacheFor(final String fileName)
    {
        if (fileName == null || fileName.length() == 0) return null;
        if (cacheRegistry == null) return null;
        return cacheRegistry.get(fileName);
    }

    /**
     * Makes the cache registered under fileName the current one. With no registered map, a new
     * empty map is registered and a load is started to fill it; with a registered map, this
     * service's listeners are attached, and when mergeCurrent is true the previous
     * current cache is merged into it.
     */
    final void switchCache(final String fileName, boolean mergeCurrent)
    {
        AudioCacheMap useCache = getCacheFor(fileName);
        if (useCache == null)
        {
            // No map is registered yet, so an empty map with capacity 1024 and this service's
            // listeners stands in. It is registered before the load starts. When the loader's
            // LOADED broadcast for this name calls switchCache again, the registered branch is
            // taken; because cache already equals that map, nothing is merged.
            useCache = new AudioCacheMap(getCacheCapacity(), cacheEventListener);
            useCache.statusCallback = statusCallback;
            registerCache(fileName, useCache);
           startLoader(fileName);
            cache = useCache;
        }
        else {
            useCache.eventListener = cacheEventListener;
            useCache.statusCallback = statusCallback;
            // A merge happens only between two distinct maps. Switching to the map that is already
            // current leaves it untouched.
            if (mergeCurrent) {
                if ((cache != null) && (useCache != cache))
                    useCache.mergeFrom(cache);
            }
            cache = useCache;
        }
        // Set in both branches, so later downloads are tagged with the new name.
        currentFileName = fileName;
    }


    /**
     * Both times start at 0, so this is false until a status change or load stamps lastChangeTime.
     * For example, a change at 1000 and a save confirmed at 1500 give false until the next change.
     */
    private boolean hasUnsavedChanges()
    {
        // compare last save to last change
        return (lastChangeTime > lastSaveTime);
    }


    // encapsulates pending download manipulation
    private void addPendingDownload(final String fromURI)
    {
        if (pendingDownloads == null)
        {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(fromURI);
    }
    /**
     * False for a null URI or when nothing is pending.
     */
    final boolean isPendingDownload(final String fromURI)
    {
        if (pendingDownloads == null) return false;
        if (fromURI == null) return false;
        return pendingDownloads.contains(fromURI);
    }
    /**
     * Treats the file name as the download URI, without overwrite or autoplay.
     */
    public final boolean ensureDownloaded(final String fileName)
    {
        return queueDownload(fileName, false, false, null);
    }

    /**
     * Uses channel id "audio_cache", which onCreate creates on Android 8 and later. Ongoing and
     * alert-once settings keep repeated progress updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns true when the URI is already pending, already cached with its file present, or a
     * download was started. It returns false when there is no current cache, the URI is empty, or
     * DownloadPolicy.isAllowed() returns false. A cached item whose file is missing falls through
     * to a fresh download.
     */
    public final boolean queueDownload(final String fromURI, boolean overwrite, boolean doAutoPlay, PendingIntent autoPlayIntent)
    {
        if (isPendingDownload(fromURI)) return true;
        if (cache != null)
            if ((fromURI != null) && (fromURI.length() > 0)) {
                // The file must also exist on disk. A cached entry whose file was removed is
                // downloaded again.
                if (!overwrite && cache.isCached(fromURI)) {
                    // if not overwriting and file is already cached, no need to download
                    final String toPath = cache.getPath(fromURI);
                    final File fileCheck = new File(toPath);
                    if (fileCheck.exists()) {
                        // The item is marked READY and ALREADY_IN_CACHE is broadcast. No download
                        // is counted, so activeDownloads is unchanged.
                        cache.setStatus(fromURI, CacheItem.Status.READY);
                        notifyAlreadyCached(fromURI, toPath);
                        return true;
                    }
                }
                // Nothing is queued unless DownloadPolicy.isAllowed() returns true.
                if (DownloadPolicy.isAllowed()) {
                    // Enters the foreground and counts one active download. The text is cleared
                    // because the shared builder may still show the last file name from a progress
                    // update.
                    showForegroundNotification(getNotificationBuilder()
                            .setContentText("").
                                    build());
                    // Status goes to QUEUED first; the DOWNLOADING broadcast later moves it on.
                    cache.setStatus(fromURI, CacheItem.Status.QUEUED);

                    String dir = cache.getDirectory();
                    File directory = new File(dir);
                    // Makes sure the cache directory exists before the downloader writes into it.
                    // The result is not needed when the directory already exists.
                    directory.mkdirs();

                    // A fresh path is created and stored for the item. The extra below reads it
                    // back through getPath, so it carries what the map holds.
                    String newPath = cache.createPath(fromURI);
                    cache.setPath(fromURI, newPath);

                    Intent downloadIntent = new Intent(this, FileDownloader.class);
                    downloadIntent.putExtra(EXTRA_FROM_URI, fromURI);
                    downloadIntent.putExtra(EXTRA_TO_PATH, cache.getPath(fromURI));

                    downloadIntent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                    downloadIntent.putExtra(EXTRA_AUTOPLAY, doAutoPlay);
                    // The current cache name travels with the download and comes back in the
                    // downloader's broadcasts, where it decides matchingCache.
                    downloadIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                    downloadIntent.putExtra("com.torlelor.SnoreSounds.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoPlayIntent != null) {
                        downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoPlayIntent);
                    }


                    // html responses are not accepted as audio data.
                    downloadIntent.putExtra(EXTRA_OVERWRITE, false);
                    // MIME types the downloader is told to reject as audio data.
                    ArrayList<String> unacceptable = new ArrayList<>();
                    unacceptable.add("text/html");
                    downloadIntent.putStringArrayListExtra("com.torlelor.SnoreSounds.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);


                    startService(downloadIntent);
                    // Recorded after the service is started, so a repeated queueDownload for the
                    // same URI returns early at the isPendingDownload check.
                    addPendingDownload(fromURI);
                    return true;
                }
            }
        return false;
    }
    /**
     * Deletion of the file runs in a FileDeleteTask, so true means only that it was started or the
     * item was reset. The final outcome arrives later as a DELETED or ERROR broadcast.
     */
    public final boolean deleteFile(final String fromURI) {
        // return false if it is not allowed to delete because the item is not cached.
        if (cache == null) return false;
        if ((fromURI == null) || (fromURI.length() == 0)) return false;
        if (DownloadPolicy.isAllowed()) {
            if (cache.isCached(fromURI)) {
                final String path = cache.getPath(fromURI);
                if (path != null)
                    if (path.length() > 0) {
                        File file = new File(path);
                        if (file.exists()) {
                            // On success the item is no longer kept, is set to READY, and DELETED
                            // is broadcast. On failure an error carrying the path is broadcast and
                            // the item is left as it was.
                            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onDeleteFinished(boolean success) {
                                    if (success) {
                                        cache.setKeep(fromURI, false);
                                        cache.setStatus(fromURI, CacheItem.Status.READY);
                                        notifyDeleted(fromURI, path);
                                    } else {
                                        notifyErrorMessage(fromURI, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            task.execute(path);
                        } else {
                            // The file is already gone, so the item is reset at once without a
                            // DELETED broadcast.
                            cache.setKeep(fromURI, false);
                            cache.setStatus(fromURI, CacheItem.Status.READY);
                        }
                    }

                // Returns true once the item is cached, even when its stored path is empty and
                // nothing was touched.
                return true;
            }
        }
        return false;
    }
    /**
     * Stops using the map of fileName as the current cache; it stays registered, so a save that
     * is still pending for it finds it.
     */
    final void unloadCache(final String fileName) {
        if (fileName != null && fileName.equals(currentFileName)) {
            if (cache != null) {
                // Listeners are detached so that later changes to this map neither stamp
                // lastChangeTime nor broadcast through this service.
                cache.statusCallback = null;
                cache.eventListener = null;
            }
            cache = null;
            currentFileName = "";
        }
    }
    /**
     * Resolves the name inside the current cache directory. With no current cache the parent is
     * "", and java.io.File then resolves the child against a system-dependent default directory.
     */
    public final String getFilePath(final String fileName) {
        return new File(getCacheDirectory(), fileName).getAbsolutePath();
    }
    public final String getCacheDirectory() {
        if (cache != null)
            return cache.getDirectory();
        return "";
    }

    /**
     * With no current cache this returns CacheItem.empty() rather than null.
     */
    public final CacheItem getCacheItem(final String key) {
        if (cache != null)
            return cache.getItem(key);
        return CacheItem.empty();
    }

    /**
     * These delegates report false or do nothing while no cache is current, for example between
     * unloadCache and the next switch.
     */
    public final boolean isDownloaded(final String key)
    {
        if (cache != null) return cache.isDownloaded(key);
        return false;
    }
    public final boolean isCached(final String key)
    {
        if (cache != null) return cache.isCached(key);
        return false;
    }
    /**
     * Each setter here is silently dropped when no cache is current, and the setters that go
     * through the map's status reach statusCallback from there.
     */
    public final void setKeep(final String key, boolean willKeep) {
        if (cache != null) {
            cache.setKeep(key, willKeep);
        }
    }
    public final void setProgress(final String key, int progress) {
        if (cache != null)
            cache.setProgress(key, progress);
    }
    public final void setStatus(final String key, CacheItem.Status status) {
        if (cache != null)
            cache.setStatus(key, status);
    }
    public final void setProgressAndStatus(final String key, int progress, CacheItem.Status status) {
        if (cache != null)
            cache.setProgressAndStatus(key, progress, status);
    }

    /**
     * Returns "" instead of null when no cache is current.
     */
    public final String getCachePath(final String key) {
        if (cache != null)
            return cache.getPath(key);
        return "";
    }
    public final String getCacheFileName(final String key) {
        if (cache != null)
            return cache.getFileName(key);
        return "";
    }



    /**
     * Registered in onCreate and unregistered in onDestroy; it stays null only until onCreate
     * runs.
     */
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Handles the downloader's DOWNLOADING, DOWNLOADED, PROGRESS, CANCELLED and ERROR broadcasts.
     * It updates item status, the pending set and the foreground count, and re-broadcasts the
     * outcome as this service's own action.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {


        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            final String saveFileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // Tells whether the download was queued under the cache that is current now. For
            // example, a download started while "a.dat" was current and received after switching
            // to "b.dat" gives false.
            final boolean matchingCache = (saveFileName != null) && saveFileName.equals(currentFileName);
            boolean processStop;
            if ("com.torlelor.SnoreSounds.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromURI != null)
                        && (fromURI.length() > 0))
                    if (matchingCache || cache.isDownloaded(fromURI)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        cache.setStatus(fromURI, CacheItem.Status.DOWNLOADING);
                        // The URI is re-added, so a download that started before this service knew
                        // about it is still counted when it ends.
                        addPendingDownload(fromURI);
                        notifyDownloading(fromURI, toPath);
                    }
            }
            if ("com.torlelor.SnoreSounds.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromURI != null) && (fromURI.length() > 0)) {
                    if (matchingCache || cache.isDownloaded(fromURI)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // A finished download is kept and marked DOWNLOADED. The status change
                        // stamps lastChangeTime through statusCallback.
                        cache.setKeep(fromURI, true);
                        cache.setStatus(fromURI, CacheItem.Status.DOWNLOADED);
                        boolean doAutoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if (doAutoPlay) {
                            // The caller's autoplay PendingIntent is fired. A cancelled intent is
                            // ignored, so playback simply does not start.
                            PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException ex) {

                                }
                            }
                        }
                        // Computed before the URI leaves the pending set below; in the other order
                        // isPendingDownload would always be false here.
                        processStop = matchingCache || isPendingDownload(fromURI);

                        // An emptied set is replaced by null, the state isPendingDownload and
                        // addPendingDownload expect for "none pending".
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromURI);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        notifyDownloaded(fromURI, toPath);
                        // For example, two queued downloads make activeDownloads 2. The first end
                        // leaves 1 and the service stays in the foreground; the second reaches 0,
                        // saves if changed and leaves the foreground. The clamp keeps extra ends
                        // from pushing the count below zero.
                        if (processStop) {
                            // leave the foreground state when no downloads are active.
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForegroundNotification();
                            }
                        }
                    }

                    // The download belongs to another cache file, so AudioCacheUpdater is started
                    // to mark it downloaded there. This runs even if the current map also matched
                    // above.
                    if (!matchingCache) {
                        // update and mark as downloaded in a cache that is not the current one.
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        if ((saveFileName != null) && (! saveFileName.isEmpty()))
                            if ((fromURI != null) && (! fromURI.isEmpty()))
                                if ((toPath != null) && (! toPath.isEmpty())) {

                                    Intent updaterIntent = new Intent("com.torlelor.SnoreSounds.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                                    if (intent != null) {
                                        // Copies every extra of the downloader broadcast,
                                        // including the autoplay flag and intent, before the cache
                                        // name, key and path are set.
                                        updaterIntent.putExtras(intent.getExtras());
                                    }
                                    updaterIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, saveFileName);
                                    updaterIntent.putExtra(EXTRA_KEY, fromURI);
                                    updaterIntent.putExtra(EXTRA_PATH, toPath);
                                    ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                                }
                    }
                }
                // Each action block returns, so one broadcast is handled by at most one block.
                return;
            }
            if ("com.torlelor.SnoreSounds.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromURI != null)
                        && (fromURI.length() > 0))
                    if (matchingCache || cache.isDownloaded(fromURI)) {
                        // Byte counts default to 0 when the extras are missing, and both are cast
                        // to int for the notification's progress bar.
                        long progress = intent.getLongExtra("com.torlelor.SnoreSounds.extra.PROGRESS_BYTES", 0);
                        long max = intent.getLongExtra("com.torlelor.SnoreSounds.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // Only the last path segment is shown. For example, "/x/cache/abc.mp3"
                        // gives "abc.mp3". With no '/', "a\b.mp3" splits at the backslash to
                        // "b.mp3", and a path with neither separator is shown whole.
                        String fileName = "";
                        if (toPath != null) {
                            int pos = toPath.lastIndexOf('/');
                            if (pos < 0)
                                pos = toPath.lastIndexOf('\\');
                            if (pos >= 0) {
                                fileName = toPath.substring(pos + 1);
                            } else
                                fileName = toPath;
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                 .setProgress((int) max, (int) progress, false)
                                       .build();
                        // Posting with the foreground notification's id updates that notification
                        // in place.
                        notificationManager.notify(R.id.audio_download_notification,notification);
                    }
                return;
            }
            // Same pending and foreground bookkeeping as a finished download, without keep,
            // autoplay or a re-broadcast.
            if ("com.torlelor.SnoreSounds.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromURI != null)
                        && (fromURI.length() > 0)) {
                    if (matchingCache || cache.isDownloaded(fromURI)) {
                        cache.setStatus(fromURI, CacheItem.Status.CANCELLED);
                        processStop = matchingCache || isPendingDownload(fromURI);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromURI);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        if (processStop) {
                            // leave the foreground state when no downloads are active.
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForegroundNotification();
                            }
                        }
                    }
                }
                return;
            }
            // A downloader error text is broadcast with the text itself in EXTRA_FILE. Without
            // one, notifyError sends an empty EXTRA_FILE. The pending and foreground bookkeeping
            // then runs as for a finished download.
            if ("com.torlelor.SnoreSounds.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromURI != null)
                        && (fromURI.length() > 0)) {
                    if (matchingCache || cache.isDownloaded(fromURI)) {
                        cache.setStatus(fromURI, CacheItem.Status.ERROR);
                        String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent msg = new Intent();
                            msg.setAction(ERROR_ACTION);
                            msg.addCategory(Intent.CATEGORY_DEFAULT);
                            msg.putExtra(EXTRA_FILE, errorMessage);
                            broadcastManager.sendBroadcast(msg);
                        } else
                            notifyError();
                        processStop = matchingCache || isPendingDownload(fromURI);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromURI);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (processStop) {
                            // leave the foreground state when no downloads are active.
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForegroundNotification();
                            }
                        }
                    }
                }
                return;
            }


        }
    }
    /**
     * Registered in onCreate; while it is registered, pendingSaveName is non-null.
     */
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Each of SAVED, CANCELLED and ERROR for the pending name clears it and starts a queued load.
     * Only SAVED moves lastSaveTime, so after a cancel or error the changes still count as
     * unsaved.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.torlelor.SnoreSounds.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if ((fileName != null)
                        && fileName.equals(pendingSaveName)) {
                    // The time of receipt is used, so any change stamped before this broadcast
                    // counts as saved.
                    lastSaveTime = System.currentTimeMillis();
                    notifySaved(fileName);

                    pendingSaveName = "";
                    if (queuedLoadName != null) {
                        if (queuedLoadName.length() > 0) {
                            // startLoader only clears queuedLoadName when it equals the pending
                            // load name, so it is cleared here regardless.
                            startLoader(queuedLoadName);
                            queuedLoadName = "";
                        }
                    }
                }
                return;
            }
            if ("com.torlelor.SnoreSounds.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if ((fileName != null)
                        && fileName.equals(pendingSaveName)) {
                    notifyCancelled(fileName);

                    pendingSaveName = "";
                    if (queuedLoadName != null) {
                        if (queuedLoadName.length() > 0) {
                            startLoader(queuedLoadName);
                            queuedLoadName = "";
                        }
                    }
                }
                return;
            }
            if ("com.torlelor.SnoreSounds.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if ((fileName != null)
                        && fileName.equals(pendingSaveName)) {
                    notifyError();

                    pendingSaveName = "";
                    if (queuedLoadName != null) {
                        if (queuedLoadName.length() > 0) {
                            startLoader(queuedLoadName);
                            queuedLoadName = "";
                        }
                    }
                }
                return;
            }

        }
    }

    /**
     * Registered in onCreate; while it is registered, pendingLoadName is non-null.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Handles the loader's LOADED, CANCELLED, FILE_NOT_FOUND and ERROR broadcasts. In normal loads
     * only a result for pendingLoadName has any effect, while merge-and-delete results are handled
     * apart from the pending load.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.torlelor.SnoreSounds.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                boolean success = false;
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                final boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // In merge-and-delete mode, a file other than the current one is folded into the
                // current cache. The loaded map becomes current under the current name, and the
                // merged file's data, registry entry and name are then retired.
                if (mergeAndDelete) {
                    if ((fileName != null) && fileName.length() > 0)
                        if (! fileName.equals(currentFileName)) {
                            // merge and delete support: merge records from the checked file into current ones.
                            AudioCacheMap loadedCache = getCacheFor(fileName);
                            if (loadedCache != null) {
                                if (loadedCache != null) {
                                    loadedCache.eventListener = cacheEventListener;
                                    loadedCache.statusCallback = statusCallback;
                                    // The current map's records are merged into the loaded map,
                                    // which then replaces it as current, so the result holds the
                                    // records of both.
                                    if ((loadedCache != cache) && (cache != null)) {
                                        loadedCache.mergeFrom(cache);
                                    }
                                    cache = loadedCache;
                                    // The current name now resolves to the merged map; the loaded
                                    // name's entry is removed below.
                                    registerCache(currentFileName, cache);
                                }
                                // delete the stored data file of the merged cache.
                                File audioDataFile = getFileStreamPath(fileName);
                                String audioDataFileName = audioDataFile.getAbsolutePath();
                                if (audioDataFile.exists()) {
                                    FileDeleteTask dataDeleter = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleteFinished(boolean success) {
                                            // nothing to do once the file is deleted
                                        }
                                    });
                                    dataDeleter.execute(audioDataFileName);
                                }
                                // Records the merged name as not found in shared preferences, so
                                // isMarkedNotFound reports it from now on.
                                markNotFound(AudioCacheService.this, fileName);
                                // remove from cache registry because no longer valid
                                if ((fileName != null) && (fileName.length() > 0)) {
                                    if (cacheRegistry != null) {
                                        cacheRegistry.remove(fileName);
                                    }

                                }
                                success = true;
                                if (success) {
                                    // Stamping a change makes the next saveIfChanged write the
                                    // merged map.
                                    lastChangeTime = System.currentTimeMillis(); // triggers save.
                                    notifyLoaded(fileName);
                                }
                            }
                        }
                } else {
                    // Only the pending load switches caches, so a load of another file than the
                    // current one switches over to it; a load superseded by a later one is ignored.
                    if ((fileName != null) && (fileName.length() > 0)
                            && fileName.equals(pendingLoadName)) {
                        // switch caches (make sure cached item is registered and restored if not resident)
                        switchCache(fileName, true);

                        // A queued load for this name has now been carried out, so the saver
                        // receiver will not start it again.
                        if (fileName.equals(queuedLoadName)) {
                            queuedLoadName = "";
                        }

                        // The change stamp makes the next saveIfChanged write the switched-to map
                        // under its name.
                        lastChangeTime = System.currentTimeMillis(); // triggers save.

                        notifyLoaded(fileName);

                        // Cleared last, after the switch, so a new startLoader for this name can
                        // run again.
                        pendingLoadName = "";
                    }
                }
                return;
            }
            // A cancelled load leaves the current cache as it was and only frees the pending name.
            if ("com.torlelor.SnoreSounds.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if ((fileName != null)
                        && fileName.equals(pendingLoadName)) {
                    notifyCancelled(fileName);

                    pendingLoadName = "";
                }
                return;
            }
            // In merge mode a missing file is just marked not found. In a normal load the pending
            // load fails with an error broadcast.
            if ("com.torlelor.SnoreSounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                final boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if ((fileName != null)
                            && fileName.equals(pendingLoadName)) {
                        notifyError();

                        pendingLoadName = "";
                    }
                }
                return;
            }

            // Errors in merge mode are dropped with no broadcast; a normal load's error frees the
            // pending name.
            if ("com.torlelor.SnoreSounds.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                final boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if (!mergeAndDelete) {
                    if ((fileName != null)
                            && fileName.equals(pendingLoadName)) {
                        notifyError();

                        pendingLoadName = "";
                    }
                }
                return;
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads that finished for a cache other than the
     * current one. It counts them off the pending set and the foreground count the same way the
     * downloader receiver does.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.torlelor.SnoreSounds.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String fileKey = intent.getStringExtra(EXTRA_KEY);
                if ((fileKey != null)
                        && (fileKey.length() > 0))
                {
                    boolean processStop;
                    String toPath = intent.getStringExtra(EXTRA_PATH);
                    // Autoplay runs from the extras of the updater's broadcast, whether or not the
                    // URI is still pending.
                    boolean doAutoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (doAutoPlay) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException ex) {

                            }
                        }
                    }
                    // Bookkeeping happens only for URIs this service still has pending; other keys
                    // just get the DOWNLOADED broadcast.
                    if (isPendingDownload(fileKey)) {
                        processStop = isPendingDownload(fileKey);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fileKey);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        notifyDownloaded(fileKey, toPath);
                        if (processStop) {
                            // leave the foreground state when no downloads are active.
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForegroundNotification();
                            }
                        }
                    } else {
                        notifyDownloaded(fileKey, toPath);
                    }
                }
                return;
            }
            // Cancelled and failed updates only release the pending URI and the foreground count,
            // without any broadcast.
            if ("com.torlelor.SnoreSounds.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromURI = intent.getStringExtra(EXTRA_KEY);
                if ((fromURI != null)
                        && (fromURI.length() > 0)) {
                    if (isPendingDownload(fromURI)) {
                        boolean processStop = isPendingDownload(fromURI);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromURI);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (processStop) {
                            // leave the foreground state when no downloads are active.
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForegroundNotification();
                            }
                        }
                    }
                }
                return;
            }
            if ("com.torlelor.SnoreSounds.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String fromURI = intent.getStringExtra(EXTRA_KEY);
                if ((fromURI != null)
                        && (fromURI.length() > 0)) {
                    if (isPendingDownload(fromURI)) {
                        boolean processStop = isPendingDownload(fromURI);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromURI);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (processStop) {
                            // leave the foreground state when no downloads are active.
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForegroundNotification();
                            }
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Used to post progress updates under the foreground notification's id.
     */
    private NotificationManager notificationManager;
    /**
     * LocalBroadcastManager delivers its broadcasts only inside this app's process.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Creates the notification channel on Android 8 and later, where notifications need one. It
     * makes sure a usable map is current, then registers the four receivers once each.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Low importance with secret lock-screen visibility and no badge, lights or vibration
            // keeps the download notification quiet.
            int importance = NotificationManager.IMPORTANCE_LOW; // lower than default.
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache", getString(R.string.audio_manager_notification_channel),
                    importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The field initializer normally supplies a map already; this also replaces a null map or
        // the shared EMPTY map with a fresh one.
        if (cache == null)
        {
            cache = new AudioCacheMap(getCacheCapacity(), cacheEventListener);
        }
        if (cache == AudioCacheMap.EMPTY)
        {
            cache = new AudioCacheMap(getCacheCapacity(), cacheEventListener);
        }
        // The status callback is attached here, not in the initializer, because statusCallback is
        // declared after the cache field and would still be null there.
        cache.statusCallback = statusCallback;

        if (downloaderReceiver == null) {
            final IntentFilter filter = new IntentFilter();
            filter.addAction("com.torlelor.SnoreSounds.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.torlelor.SnoreSounds.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.torlelor.SnoreSounds.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.torlelor.SnoreSounds.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.torlelor.SnoreSounds.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            final IntentFilter filter = new IntentFilter();
            filter.addAction("com.torlelor.SnoreSounds.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.torlelor.SnoreSounds.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.torlelor.SnoreSounds.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Starts as "" so the receivers can compare against it safely.
                pendingSaveName = "";
            }
        }
        if (loaderReceiver == null) {
            final IntentFilter filter = new IntentFilter();
            filter.addAction("com.torlelor.SnoreSounds.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.torlelor.SnoreSounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.torlelor.SnoreSounds.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.torlelor.SnoreSounds.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                pendingLoadName = "";
            }
        }

        if (updaterReceiver == null) {
            final IntentFilter filter = new IntentFilter();
            filter.addAction("com.torlelor.SnoreSounds.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.torlelor.SnoreSounds.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.torlelor.SnoreSounds.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);

            }
        }
    }

    /**
     * Routes each command action to the matching method. START_ACTION and SET_ITEM_ACTION do
     * nothing. START_NOT_STICKY means the system does not restart the service with a null intent
     * after killing it.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {

        // Callers must send an intent with an action; neither is null-checked.
        final String action = intent.getAction();
        if (action.equals(START_ACTION)) {

        } else if (action.equals(SAVE_CACHE_ACTION)) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // With no file name given, the current cache's name is used. If that is empty too,
            // startSaver drops the request.
            if ((fileName == null) || (fileName.length() == 0))
                if (currentFileName != null)
                    if (currentFileName.length() > 0)
                        fileName = currentFileName;
            final boolean onlyIfDirty = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            // With EXTRA_ONLY_IF_CHANGED set, the save runs only when hasUnsavedChanges is true.
            if (!onlyIfDirty || hasUnsavedChanges())
                saveCache(fileName);
        } else if (action.equals(LOAD_CACHE_ACTION)) {
            // load current cache from file, switching over.
            // (only if the file is not already being loaded.)
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if ((fileName == null) || (fileName.length() == 0))
                if (currentFileName != null)
                    if (currentFileName.length() > 0)
                        fileName = currentFileName;
            // A load of the name already loading is ignored inside startLoader.
            startLoader(fileName);
        } else if (action.equals(SET_ITEM_ACTION)) {
            // nothing is done for this action.
        } else if (action.equals(DOWNLOAD_ACTION)) {
            final String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
            final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            final boolean doAutoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            final PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            // The boolean result is discarded; outcomes reach clients only through broadcasts.
            queueDownload(fromURI, overwrite, doAutoPlay, autoPlayIntent);

        } else if (action.equals(DELETE_ACTION)) {
            final String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
            // The result is discarded here as well; a refused delete sends no broadcast.
            deleteFile(fromURI);
        }

        return Service.START_NOT_STICKY;
    }


    /**
     * Each bind gets a new ServiceBinder that wraps this service.
     */
    @Override
    public IBinder onBind(final Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true has Android call onRebind when clients bind again.
     */
    @Override
    public boolean onUnbind(final Intent intent) {
        return true;
    }

    /**
     * Receivers are unregistered first, so no broadcast runs while the state is torn down. A
     * pending change is then saved, and the current map is released.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {

            broadcastManager.unregisterReceiver(downloaderReceiver);

            downloaderReceiver = null;
        }
        if (saverReceiver != null) {


            broadcastManager.unregisterReceiver(saverReceiver);

            saverReceiver = null;
            pendingSaveName = "";
        }
        if (loaderReceiver != null) {


            broadcastManager.unregisterReceiver(loaderReceiver);

            loaderReceiver = null;
            pendingLoadName = "";
        }

        if (updaterReceiver != null) {


            broadcastManager.unregisterReceiver(updaterReceiver);

            updaterReceiver = null;
        }

        // This must run before cache is nulled, because startSaver needs the map. It also
        // registers the map under the file name, so getCacheFor still returns it afterwards.
        saveIfChanged();

        if (cache != null) {
            cache.statusCallback = null;
            cache.eventListener = null;
        }
        cache = null;
        super.onDestroy();
    }


    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }



    /**
     * Actions accepted by onStartCommand.
     */
    public static final String START_ACTION = "com.torlelor.SnoreSounds.AudioCache.action.START";
    public static final String SAVE_CACHE_ACTION = "com.torlelor.SnoreSounds.AudioCache.action.SAVE_CACHE";
    public static final String LOAD_CACHE_ACTION = "com.torlelor.SnoreSounds.AudioCache.action.LOAD_CACHE";
    public static final String SET_ITEM_ACTION = "com.torlelor.SnoreSounds.AudioCache.action.SET_ITEM";
    public static final String DOWNLOAD_ACTION = "com.torlelor.SnoreSounds.AudioCache.action.DOWNLOAD";
    public static final String DELETE_ACTION = "com.torlelor.SnoreSounds.AudioCache.action.DELETE";
    /**
     * Extra keys shared by the intents this service sends and receives.
     */
    public static final String EXTRA_ACCEPT_HEADER = "com.torlelor.SnoreSounds.extra.ACCEPT_HEADER";
    public static final String EXTRA_KEY = "com.torlelor.SnoreSounds.extra.KEY";
    public static final String EXTRA_PATH = "com.torlelor.SnoreSounds.extra.PATH";
    public static final String EXTRA_FROM_URI = "com.torlelor.SnoreSounds.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.torlelor.SnoreSounds.extra.TO_PATH";
    public static final String EXTRA_OVERWRITE = "com.torlelor.SnoreSounds.extra.OVERWRITE";
    public static final String EXTRA_AUTOPLAY = "com.torlelor.SnoreSounds.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.torlelor.SnoreSounds.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.torlelor.SnoreSounds.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_STATUS = "com.torlelor.SnoreSounds.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.torlelor.SnoreSounds.extra.FILENAME";
    public static final String EXTRA_ERROR_MESSAGE = "com.torlelor.SnoreSounds.extra.ERROR_MESSAGE";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.torlelor.SnoreSounds.extra.ONLY_IF_CHANGED";




    /**
     * Actions this service broadcasts locally to report outcomes.
     */
    public static final String DOWNLOADED_ACTION = "com.torlelor.SnoreSounds.AudioCache.broadcast.DOWNLOADED";
    public static final String ALREADY_IN_CACHE_ACTION = "com.torlelor.SnoreSounds.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String LOADED_ACTION = "com.torlelor.SnoreSounds.AudioCache.broadcast.LOADED";
    public static final String CANCELLED_ACTION = "com.torlelor.SnoreSounds.AudioCache.broadcast.CANCELLED";
    public static final String DOWNLOADING_ACTION = "com.torlelor.SnoreSounds.AudioCache.broadcast.DOWNLOADING";
    public static final String DELETED_ACTION = "com.torlelor.SnoreSounds.AudioCache.broadcast.DELETED";
    public static final String STATUS_CHANGE_ACTION = "com.torlelor.SnoreSounds.AudioCache.broadcast.STATUS_CHANGE";
    public static final String SAVED_ACTION = "com.torlelor.SnoreSounds.AudioCache.broadcast.SAVED";
    public static final String ERROR_ACTION = "com.torlelor.SnoreSounds.AudioCache.broadcast.ERROR";
    public static final String EXTRA_FILE = "com.torlelor.SnoreSounds.extra.FILE";
    public static final String EXTRA_MERGE_AND_DELETE = "com.torlelor.SnoreSounds.extra.MERGE_AND_DELETE";


    /**
     * Each notify method sends one local broadcast with CATEGORY_DEFAULT and the named extras.
     */
    final void notifyDownloaded(final String fromURI, final String toPath) {
        Intent msg = new Intent();
        msg.setAction(DOWNLOADED_ACTION);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(EXTRA_FROM_URI, fromURI);
        msg.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(msg);
    }
    /**
     * Sent when queueDownload finds the item cached with its file present.
     */
    private void notifyAlreadyCached(final String fromURI, final String toPath) {
        Intent msg = new Intent();
        msg.setAction(ALREADY_IN_CACHE_ACTION);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(EXTRA_FROM_URI, fromURI);
        msg.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(msg);
    }

    final void notifyLoaded(final String fileName) {
        Intent msg = new Intent();
        msg.setAction(LOADED_ACTION);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(msg);
    }

    final void notifyCancelled(final String fileName) {
        Intent msg = new Intent();
        msg.setAction(CANCELLED_ACTION);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(msg);
    }

    void notifyDownloading(final String fromURI, final String toPath) {
        Intent msg = new Intent();
        msg.setAction(DOWNLOADING_ACTION);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(EXTRA_FROM_URI, fromURI);
        msg.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(msg);
    }

    final void notifyDeleted(final String fromURI, final String toPath) {
        Intent msg = new Intent();
        msg.setAction(DELETED_ACTION);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(EXTRA_FROM_URI, fromURI);
        msg.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(msg);
    }

    final void notifySaved(final String fileName) {
        Intent msg = new Intent();
        msg.setAction(SAVED_ACTION);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(msg);
    }

    /**
     * Carries an empty EXTRA_FILE, so receivers cannot tell which item failed.
     */
    final void notifyError() {
        Intent msg = new Intent();
        msg.setAction(ERROR_ACTION);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(msg);
    }
    /**
     * The item key goes in EXTRA_FILE and the text in EXTRA_ERROR_MESSAGE. The downloader error
     * path instead puts the text in EXTRA_FILE.
     */
    final void notifyErrorMessage(final String fileName, final String message) {
        Intent msg = new Intent();
        msg.setAction(ERROR_ACTION);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(EXTRA_ERROR_MESSAGE, message);
        msg.putExtra(EXTRA_FILE, fileName);
        broadcastManager.sendBroadcast(msg);
    }

    /**
     * Declared before the cache field because instance initializers run in textual order. Declared
     * after it, this field would still be null when the map is built. It turns the map's delete
     * results into DELETED or error broadcasts.
     */
    private AudioCacheMap.CacheEventListener cacheEventListener = new AudioCacheMap.CacheEventListener() {
        @Override
        public void onDeleteResult(String key, String path, boolean success) {
            if (success) {
                notifyDeleted(key, path);
            } else {
                notifyErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    // cache map currently in use
    AudioCacheMap cache = new AudioCacheMap(getCacheCapacity(), cacheEventListener);

    // capacity of a newly created cache map
     static int getCacheCapacity()
     {
       // A fixed capacity of 1024, used by the field initializer, onCreate and switchCache.
       return 1024;
     }


    /**
     * Runs on every status change of an attached map. It stamps lastChangeTime, which is what
     * makes saveIfChanged save, broadcasts the status name and key, and forwards the change to
     * listener when one is set.
     */
    private StatusCallback statusCallback = new StatusCallback() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            Intent msg = new Intent();
            msg.setAction(STATUS_CHANGE_ACTION);
            msg.addCategory(Intent.CATEGORY_DEFAULT);
            msg.putExtra(EXTRA_STATUS, status.name());
            msg.putExtra(EXTRA_FILE, key);
            broadcastManager.sendBroadcast(msg);
            if (listener != null)
            {
                listener.onStatusChanged(key, status);
            }
        }
    };
    /**
     * Receives every status change after the broadcast, but only when non-null.
     */
    private CacheStatusCallbacks.StatusCallback listener;

    /**
     * Stores true under "notfound_" plus the name in the "AudioCacheService" preferences; for
     * example, "cache.dat" becomes "notfound_cache.dat". apply writes in the background, and null
     * or empty names are ignored.
     */
    private static void markNotFound(final Context context, final String keyToCheck)
    {
        if (keyToCheck == null) return;
        if (keyToCheck.length() <= 0) return;
        SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                String checkedKey = "notfound_" + keyToCheck;
                editor.putBoolean(checkedKey, true);
                editor.apply();
            }
        }
    }
    /**
     * Returns false for an empty name or a name never marked. The name must not be null, since its
     * length is read without a check.
     */
    static boolean isMarkedNotFound(final Context context, final String keyToCheck)
    {
        if (keyToCheck.length() <= 0) return false;
        boolean foundFlag = false;
        SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (preferences != null) {
            String checkedKey = "notfound_" + keyToCheck;
            foundFlag = preferences.getBoolean(checkedKey, false);
        }
        return foundFlag;
    }
}
