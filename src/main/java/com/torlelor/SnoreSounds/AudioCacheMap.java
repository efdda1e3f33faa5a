package com.torlelor.SnoreSounds;

import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache's entries, keyed by the track's uri, oldest first. Every change of an entry
 * reaches statusCallback with the entry's status. Past its capacity the oldest entry that is not
 * kept is dropped and its file deleted, which is reported to eventListener. The cache files
 * (saved by AudioCacheSaver and AudioCacheUpdater, read by AudioCacheLoader) hold the entries as
 * a JSON array. The map is used from the main thread and the workers, so it locks on itself.
 */
class AudioCacheMap {
    interface CacheEventListener {
        void onDeleteResult(String key, String path, boolean success);
    }

    /**
     * With capacity 0 each new entry drops every older entry that is not kept, and only the newest
     * stays.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Set after construction; null leaves changes unreported. It is called while the map's lock is
     * held.
     */
    CacheStatusCallbacks.StatusCallback statusCallback;
    CacheEventListener eventListener;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    AudioCacheMap(int capacity, CacheEventListener eventListener) {
        this.capacity = capacity;
        this.eventListener = eventListener;
    }

    synchronized CacheItem.Status getStatus(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.status : CacheItem.Status.NONE;
    }

    synchronized boolean isCached(String key) {
        return items.containsKey(key);
    }

    synchronized boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        return (item != null) && item.downloaded;
    }

    synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        // Gives "" rather than null for a missing entry or path.
        return (item != null && item.path != null) ? item.path : "";
    }

    synchronized void setPath(String key, String path) {
        // Like every setter, edit adds an entry for an unknown key, which can evict older entries.
        CacheItem item = edit(key);
        if (!TextUtils.equals(item.path, path)) {
            item.path = path;
            // fileName follows path: "/x/rain.mp3" gives "rain.mp3".
            item.fileName = (path != null) ? new File(path).getName() : null;
            changed(key, item);
        }
    }

    synchronized String getFileName(String key) {
        CacheItem item = items.get(key);
        return (item != null && item.fileName != null) ? item.fileName : "";
    }

    /**
     * A path in getDirectory() that no file and no other entry uses yet, named after the uri's
     * last segment.
     */
    synchronized String createPath(String key) {
        // getLastPathSegment decodes, so ".../rain%201.mp3" gives "rain 1.mp3", which becomes
        // "rain_1.mp3".
        String name = Uri.parse(key).getLastPathSegment();
        name = (name != null) ? name.replaceAll("[^A-Za-z0-9._-]", "_") : "";
        if (name.isEmpty()) {
            name = "audio";
        }
        // dot > 0 keeps a leading-dot name such as ".mp3" whole as the base. A taken "rain.mp3"
        // becomes "rain-1.mp3", then "rain-2.mp3".
        int dot = name.lastIndexOf('.');
        String base = (dot > 0) ? name.substring(0, dot) : name;
        String extension = (dot > 0) ? name.substring(dot) : "";
        File file = new File(getDirectory(), name);
        // Other entries' paths count even before their files exist. The key's own path does not
        // count, so the key can get its own path back.
        for (int n = 1; file.exists() || isPathOfOtherEntry(key, file.getPath()); n++) {
            file = new File(getDirectory(), base + "-" + n + extension);
        }
        return file.getPath();
    }

    private boolean isPathOfOtherEntry(String key, String path) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(key) && path.equals(entry.getValue().path)) {
                return true;
            }
        }
        return false;
    }

    /** The app's folder on the external storage. */
    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "SnoreSounds").getPath();
    }

    synchronized void setStatus(String key, CacheItem.Status status) {
        CacheItem item = edit(key);
        if (item.status != status) {
            item.status = status;
            changed(key, item);
        }
    }

    synchronized void setKeep(String key, boolean keep) {
        CacheItem item = edit(key);
        // The keep flag is stored as downloaded, and evict never drops a kept entry.
        if (item.downloaded != keep) {
            item.downloaded = keep;
            changed(key, item);
        }
    }

    synchronized void setProgress(String key, int progress) {
        // The status stays as it is, but the call may still add the entry.
        setProgressAndStatus(key, progress, edit(key).status);
    }

    synchronized void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        CacheItem item = edit(key);
        if (item.progress != progress || item.status != status) {
            item.progress = progress;
            item.status = status;
            changed(key, item);
        }
    }

    /** A copy of the entry, or an empty item when there is none. */
    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // Callers get a copy, so they cannot change an entry without the map's lock.
        return (item != null) ? copy(item, new CacheItem()) : CacheItem.empty();
    }

    /**
     * Takes over each entry of other: its status and progress, and its file when it has one (an
     * entry that only has a status keeps this map's file). Entries only this map has stay.
     */
    void mergeFrom(AudioCacheMap other) {
        // other is copied under its own lock, then applied under this one, so the two locks are
        // never held together.
        if (other == null || other == this) return;
        List<Map.Entry<String, CacheItem>> entries = new ArrayList<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                entries.add(new AbstractMap.SimpleEntry<>(entry.getKey(), copy(entry.getValue(), new CacheItem())));
            }
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                CacheItem theirs = entry.getValue();
                CacheItem item = edit(entry.getKey());
                item.status = theirs.status;
                item.progress = theirs.progress;
                // A status-only entry from other keeps this map's path, file name and keep flag.
                if (!TextUtils.isEmpty(theirs.path)) {
                    item.path = theirs.path;
                    item.fileName = theirs.fileName;
                    item.downloaded = theirs.downloaded;
                }
                // Every merged entry is reported, even when nothing changed.
                changed(entry.getKey(), item);
            }
        }
    }

    /** Writes the entries to file, through a temporary file so a reader never sees half of it. */
    synchronized void writeTo(File file) throws IOException, JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            array.put(new JSONObject()
                    .put("key", entry.getKey())
                    .put("status", item.status.name())
                    .put("fileName", item.fileName)
                    .put("path", item.path)
                    .put("downloaded", item.downloaded)
                    .put("progress", item.progress));
        }
        // The temporary file sits next to the target and is renamed over it in one step.
        File temp = new File(file.getPath() + ".tmp");
        try (OutputStream out = new FileOutputStream(temp)) {
            // UTF-8, as readFrom expects.
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        }
        if (!temp.renameTo(file)) {
            throw new IOException("Unable to replace " + file);
        }
    }

    /** Adds the entries that writeTo wrote to file. */
    synchronized void readFrom(File file) throws IOException, JSONException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                data.write(buffer, 0, n);
            }
        }
        // The whole file is read into memory before parsing.
        JSONArray array = new JSONArray(new String(data.toByteArray(), StandardCharsets.UTF_8));
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            // Existing entries are overwritten field by field and other entries stay. A new key
            // can evict older entries that are not kept. No status change is reported.
            CacheItem item = edit(object.getString("key"));
            // An unknown status name throws IllegalArgumentException, which the loader and the
            // updater report as ERROR.
            item.status = CacheItem.Status.valueOf(object.getString("status"));
            // JSONObject.put drops a null value, so a missing fileName or path is read back as
            // null.
            item.fileName = object.optString("fileName", null);
            item.path = object.optString("path", null);
            // downloaded and progress are required; a missing one throws JSONException.
            item.downloaded = object.getBoolean("downloaded");
            item.progress = object.getInt("progress");
        }
    }

    /** The entry for key, added as the newest one when there is none. */
    private CacheItem edit(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            // Put before evict, so the new entry is the last one and is spared.
            items.put(key, item);
            evict();
        }
        return item;
    }

    /** Drops the oldest entries that are not kept, and deletes their files, down to capacity. */
    private void evict() {
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        // The newest entry, the one just added, is never dropped.
        for (int left = items.size() - 1; items.size() > capacity && left > 0; left--) {
            Map.Entry<String, CacheItem> entry = iterator.next();
            CacheItem item = entry.getValue();
            if (item.downloaded) continue;
            iterator.remove();
            // Only an existing file is deleted, and its result goes to the listener.
            if (!TextUtils.isEmpty(item.path) && new File(item.path).exists()) {
                boolean success = new File(item.path).delete();
                if (eventListener != null) {
                    eventListener.onDeleteResult(entry.getKey(), item.path, success);
                }
            }
        }
    }

    private void changed(String key, CacheItem item) {
        if (statusCallback != null) {
            statusCallback.onStatusChanged(key, item.status);
        }
    }

    /**
     * Copies every field, so a snapshot shares no entry with the map.
     */
    private static CacheItem copy(CacheItem from, CacheItem to) {
        to.status = from.status;
        to.fileName = from.fileName;
        to.path = from.path;
        to.downloaded = from.downloaded;
        to.progress = from.progress;
        return to;
    }
}
