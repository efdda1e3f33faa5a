package com.torlelor.SnoreSounds;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

/**
 * Sets a track as the ringtone, notification sound or alarm sound: copies the track (an asset,
 * under the playlist's asset folder when it has one, or a remote file) into external storage's
 * public folder for that kind of sound, adds the copy to MediaStore as that kind of sound and
 * makes it the default with RingtoneManager. Broadcasts RINGTONE_SET when done, ERROR when any
 * step fails.
 */
public class SetRingtoneService extends IntentService {
    private static final String TAG = "SetRingtoneService";
    private static final String PREFIX = "com.torlelor.SnoreSounds.SetRingtoneService.";
    private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    private static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    private static final String ACTION_ERROR = PREFIX + "ERROR";

    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String assetFolder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // -1 matches no sound type, so a missing extra makes getPublicFolder throw and ERROR is
        // broadcast.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);
        boolean set = false;
        if (item != null) {
            try {
                // The folder is looked up first, so an invalid type fails before any file is
                // written.
                File file = copyTrack(item, assetFolder, getPublicFolder(type));
                Uri uri = addToMediaStore(file, item, type);
                // A null uri means MediaStore refused the row; this ends in ERROR without an
                // exception.
                if (uri != null) {
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                    set = true;
                }
            } catch (IOException | RuntimeException e) {
                // A failed copy, a refused MediaStore row or missing write-settings access.
                Log.w(TAG, "Unable to set " + item.uri + " as sound type " + type, e);
            }
        }
        // Exactly one broadcast goes out per intent, also when item is null.
        Intent result = new Intent(set ? ACTION_RINGTONE_SET : ACTION_ERROR);
        // Receivers' filters must list CATEGORY_DEFAULT, since every category on the intent has to
        // be in the filter to match.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Any value other than the three RingtoneManager types throws IllegalArgumentException, which
     * onHandleIntent catches as a RuntimeException.
     */
    private static String getPublicFolder(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /** Copies the track into the public folder under its own file name and returns the copy. */
    private File copyTrack(AudioItem item, String assetFolder, String publicFolder)
            throws IOException {
        // The copy is named after the uri's last path segment, e.g. "sounds/snore.mp3" gives
        // "snore.mp3".
        String name = item.uri == null ? null : Uri.parse(item.uri).getLastPathSegment();
        if (name == null || name.length() == 0) {
            throw new IOException("No file name in " + item.uri);
        }
        File folder = Environment.getExternalStoragePublicDirectory(publicFolder);
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("Unable to create " + folder);
        }
        // A file of the same name in the folder is overwritten.
        File file = new File(folder, name);
        try (InputStream in = openTrack(item, assetFolder);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } catch (IOException e) {
            // A partial copy is removed so no cut-off file stays behind.
            file.delete();
            throw e;
        }
        return file;
    }

    private InputStream openTrack(AudioItem item, String assetFolder) throws IOException {
        if (item.isAsset()) {
            // Asset uris are relative to the playlist's asset folder, when it has one.
            String path = item.uri;
            // An empty or missing folder means the assets root; folder "sounds" with uri
            // "rain.mp3" opens "sounds/rain.mp3".
            if (assetFolder != null && !"".equals(assetFolder)) {
                path = assetFolder + "/" + path;
            }
            return getAssets().open(path);
        }
        if (item.isRemote()) {
            // Up to 15 s to connect and 30 s of silence per read before an exception ends the
            // copy.
            URLConnection connection = new URL(item.uri).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            return connection.getInputStream();
        }
        throw new IOException("Neither an asset nor a remote file: " + item.uri);
    }

    /** Adds the copy to MediaStore as the given kind of sound; returns its uri, or null. */
    private Uri addToMediaStore(File file, AudioItem item, int type) {
        ContentResolver resolver = getContentResolver();
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String path = file.getAbsolutePath();
        // A row left from setting the same file before would clash with the new one.
        resolver.delete(table, MediaStore.MediaColumns.DATA + " = ?", new String[]{path});

        String title = item.title;
        if (title == null || title.length() == 0) {
            title = file.getName();
        }
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String mimeType = dot < 0 ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                name.substring(dot + 1).toLowerCase(Locale.US));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        // Exactly one of the three kind flags is true, matching the folder the copy went to;
        // IS_MUSIC is always false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        return resolver.insert(table, values);
    }
}
