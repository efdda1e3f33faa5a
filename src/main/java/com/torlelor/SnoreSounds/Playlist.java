package com.torlelor.SnoreSounds;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks with its shuffle and repeat modes, the order it plays in when shuffled
 * and its current track (-1 until one is chosen). next and previous move the current track as the
 * modes say; PlaylistBuilder makes a playlist from the track arrays and PlaylistFile saves and
 * loads one as JSON in the app's files directory.
 */
public class Playlist {
    enum ShuffleMode { SEQUENTIAL, SHUFFLE }
    enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }
    enum PlaylistSource { AUTOMATIC }
    /** Why next() is called: MANUAL (a user's next), TRACK_ENDED (AudioService at a track's end). */
    enum AddReason { MANUAL, TRACK_ENDED }

    String title;
    String id;
    String name;
    String ownerClassName;
    String assetFolder;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    PlaylistSource source = PlaylistSource.AUTOMATIC;
    RepeatMode repeatMode = RepeatMode.OFF;
    PlaylistBuilder.PlaylistExpanderState expanderState;
    List<AudioItem> items = new ArrayList<>();
    /** The item indexes in the order they play in when shuffled. */
    List<Integer> playOrder = new ArrayList<>();
    AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    String header;
    long lastChange;
    int version;
    String settings;

    /**
     * Always -1 or a valid index, because setCurrentIndex maps anything else to -1.
     */
    private int currentIndex = -1;

    Playlist() { }

    /** Makes the playlist from a loaded file; the context takes no part. */
    Playlist(PlaylistFile file, Context context) {
        // A file with no playlist leaves the defaults: no items and no current track.
        Playlist loaded = file.playlist;
        if (loaded != null) {
            title = loaded.title;
            id = loaded.id;
            name = loaded.name;
            ownerClassName = loaded.ownerClassName;
            assetFolder = loaded.assetFolder;
            shuffleMode = loaded.shuffleMode;
            source = loaded.source;
            repeatMode = loaded.repeatMode;
            expanderState = loaded.expanderState;
            // The lists are shared with the loaded playlist, not copied.
            items = loaded.items;
            playOrder = loaded.playOrder;
            header = loaded.header;
            lastChange = loaded.lastChange;
            version = loaded.version;
            settings = loaded.settings;
            // Taken as loaded, since fromJson has already checked it against the items.
            currentIndex = loaded.currentIndex;
        }
    }

    /** Whether the app loads its playlists through the playlist manager. */
    static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    /** The same playlist: the same id. */
    boolean isSamePlaylist(Playlist other) {
        // Two playlists whose ids are both null count as the same.
        return other != null && ObjectUtils.equal(id, other.id);
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    /** Makes the item at index the current one; an invalid index leaves none current. */
    void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    boolean isCurrentIndex(int index) {
        // -1 is never current, even while currentIndex is -1.
        return index != -1 && index == currentIndex;
    }

    AudioItem getItem(int index) {
        // Returns null for -1 and for any index outside the items.
        return isValidIndex(index) ? items.get(index) : null;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    int size() {
        // A null item list counts as empty.
        return items != null ? items.size() : 0;
    }

    String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** Gives the playlist a new random play order. */
    void shuffle() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        // The order holds each item index exactly once, for example [2, 0, 1] for three items.
        Collections.shuffle(order);
        playOrder = order;
    }

    /**
     * Moves to the previous track; false when there is none. The first track goes back to the
     * last only when all tracks repeat.
     */
    boolean previous() {
        int count = size();
        if (count == 0) {
            return false;
        }
        // With no current track, previous starts at the first track in play order.
        int position = orderPosition();
        if (position == -1) {
            position = 0;
        } else if (position > 0) {
            position--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            // Wraps from the first position to the last, for example from 0 to 4 when there are 5
            // tracks.
            position = count - 1;
        } else {
            return false;
        }
        currentIndex = trackAt(position);
        return true;
    }

    /**
     * Moves to the next track; false when playing should end. A MANUAL next always moves on,
     * from the last track to the first. At a track's end, ONE_TRACK stays on the track,
     * ALL_TRACKS goes on from the last to the first and OFF ends after the last.
     */
    boolean next(AddReason reason) {
        int count = size();
        if (count == 0) {
            return false;
        }
        boolean ended = reason == AddReason.TRACK_ENDED;
        // Needs a valid current track. With none, ONE_TRACK moves on like the other modes.
        if (ended && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // When no track is current, -1 + 1 gives position 0, the first track.
        int position = orderPosition() + 1;
        // For example, with 5 tracks, position 4 leads to 5, which wraps to 0 unless the track
        // ended with repeat OFF.
        if (position == count) {
            if (ended && repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        currentIndex = trackAt(position);
        return true;
    }

    /** Whether tracks play in playOrder; an order that does not fit the items is made anew. */
    private boolean isShuffled() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return false;
        }
        // An order of a different length, for example after items change, would point at the wrong
        // tracks.
        if (playOrder == null || playOrder.size() != size()) {
            shuffle();
        }
        return true;
    }

    /** Where the current track is in the order tracks play in, -1 when none is current. */
    private int orderPosition() {
        if (!isValidIndex(currentIndex)) {
            return -1;
        }
        // In shuffle mode the position is found by searching playOrder for the item index.
        return isShuffled() ? playOrder.indexOf(currentIndex) : currentIndex;
    }

    private int trackAt(int position) {
        // position must lie in 0..size()-1, and the callers keep it in that range.
        return isShuffled() ? playOrder.get(position) : position;
    }

    /**
     * Makes a playlist from the track arrays. The manager runs it on its worker thread, where
     * cancel() may stop it from the main thread; a cancelled builder builds nothing.
     */
    static class PlaylistBuilder {
        /** DISABLED: built at once, never expanded; the others are the states of an expansion. */
        enum PlaylistExpanderState { DISABLED, PENDING, RUNNING, FINISHED, CANCELLED }

        String id;
        String name;
        /** DISABLED for a playlist the screen builds itself, not through the manager. */
        PlaylistExpanderState expanderState = PlaylistExpanderState.PENDING;
        /** The state of this builder's run. */
        volatile PlaylistExpanderState state = PlaylistExpanderState.PENDING;
        PlaylistSource source = PlaylistSource.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String ownerClassName;
        String header;
        long lastChange;
        int version;
        String settings;

        private final List<AudioItem> items = new ArrayList<>();

        /** The context takes no part in building. */
        PlaylistBuilder(Context context) { }

        PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Adds one track for each file, with the title, description and track type (a TrackType
         * constant name) at the same index of the other arrays.
         */
        PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Only a fresh builder becomes RUNNING. A cancelled one stays CANCELLED.
            if (state == PlaylistExpanderState.PENDING) {
                state = PlaylistExpanderState.RUNNING;
            }
            // Checked for each track, so a cancel from the main thread stops the adding quickly.
            // The other arrays must be at least as long as files, and an unknown type name throws
            // IllegalArgumentException.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i],
                        AudioItem.TrackType.valueOf(types[i])));
            }
            return this;
        }

        /** The playlist, with no track current and a random play order; null when cancelled. */
        Playlist build() {
            // A cancel made at any point before build gives null, even when every track was
            // already added.
            if (isCancelled()) {
                return null;
            }
            // The state is RUNNING only after addTracks. A builder that was never given tracks
            // stays PENDING.
            if (state == PlaylistExpanderState.RUNNING) {
                state = PlaylistExpanderState.FINISHED;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            // DISABLED takes precedence over the run's state, so such a playlist keeps DISABLED.
            playlist.expanderState = expanderState == PlaylistExpanderState.DISABLED
                    ? PlaylistExpanderState.DISABLED : state;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            playlist.header = header;
            playlist.lastChange = lastChange;
            playlist.version = version;
            playlist.settings = settings;
            // A copy, so later addTracks calls do not change a playlist that has been built.
            playlist.items = new ArrayList<>(items);
            // Every built playlist gets a random order, even in SEQUENTIAL mode, which does not
            // use it.
            playlist.shuffle();
            return playlist;
        }

        void cancel() {
            // Called from the main thread. The field is volatile, so the worker's next isCancelled
            // sees the change.
            state = PlaylistExpanderState.CANCELLED;
        }

        boolean isCancelled() {
            return state == PlaylistExpanderState.CANCELLED;
        }
    }

    /**
     * A playlist saved as JSON in the app's files directory, with the time it was saved. The
     * manager cancels a load from the main thread through state.
     */
    static class PlaylistFile {
        enum PlaylistFileState { PENDING, RUNNING, CANCELLED, FAILED, FINISHED }

        /**
         * volatile because another thread may set CANCELLED while load or save runs.
         */
        volatile PlaylistFileState state = PlaylistFileState.PENDING;
        /** When the file was saved, in milliseconds since the epoch. */
        long timestamp;

        private Playlist playlist;

        PlaylistFile() { }

        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the named file: FileNotFoundException when there is none, IOException when it
         * cannot be read or is not a playlist.
         */
        void load(Context context, String name) throws IOException {
            start();
            try (InputStream in = context.openFileInput(name)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
                // The whole file is read first and decoded as UTF-8, the charset save writes.
                JSONObject json = new JSONObject(bytes.toString(StandardCharsets.UTF_8.name()));
                playlist = fromJson(json);
                // A file without a timestamp throws JSONException and fails as not a playlist.
                timestamp = json.getLong("timestamp");
                end(PlaylistFileState.FINISHED);
            } catch (IOException e) {
                end(PlaylistFileState.FAILED);
                throw e;
            } catch (JSONException | IllegalArgumentException e) {
                end(PlaylistFileState.FAILED);
                throw new IOException("Not a playlist file: " + name, e);
            }
        }

        /** Writes the playlist to the named file, stamped with the time now. */
        void save(Context context, String name) throws IOException {
            start();
            try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
                // Set before writing, so the field and the saved value are the same.
                timestamp = System.currentTimeMillis();
                JSONObject json = toJson(playlist);
                json.put("timestamp", timestamp);
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                end(PlaylistFileState.FINISHED);
            } catch (IOException e) {
                end(PlaylistFileState.FAILED);
                throw e;
            } catch (JSONException | IllegalArgumentException e) {
                end(PlaylistFileState.FAILED);
                throw new IOException("Cannot write the playlist to " + name, e);
            }
        }

        boolean isCancelled() { return state == PlaylistFileState.CANCELLED; }

        private void start() {
            if (state == PlaylistFileState.PENDING) {
                state = PlaylistFileState.RUNNING;
            }
        }

        /** A cancelled file stays cancelled. */
        private void end(PlaylistFileState end) {
            // Keeps a cancel made during load or save from being overwritten by FINISHED or
            // FAILED.
            if (state != PlaylistFileState.CANCELLED) {
                state = end;
            }
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", playlist.id);
            json.put("name", playlist.name);
            json.put("title", playlist.title);
            json.put("ownerClassName", playlist.ownerClassName);
            json.put("assetFolder", playlist.assetFolder);
            // put with a null value removes the key. string and valueOf read a missing key as
            // null, so nulls survive a save and load.
            json.put("shuffleMode", nameOf(playlist.shuffleMode));
            json.put("source", nameOf(playlist.source));
            json.put("repeatMode", nameOf(playlist.repeatMode));
            json.put("expanderState", nameOf(playlist.expanderState));
            json.put("header", playlist.header);
            json.put("lastChange", playlist.lastChange);
            json.put("version", playlist.version);
            json.put("settings", playlist.settings);
            JSONArray items = new JSONArray();
            for (int i = 0; i < playlist.size(); i++) {
                AudioItem item = playlist.items.get(i);
                JSONObject itemJson = new JSONObject();
                itemJson.put("uri", item.uri);
                itemJson.put("title", item.title);
                itemJson.put("description", item.description);
                itemJson.put("artist", item.artist);
                itemJson.put("album", item.album);
                itemJson.put("year", item.year);
                itemJson.put("type", nameOf(item.type));
                items.put(itemJson);
            }
            json.put("items", items);
            // Saved as it stands. On load, an order of the wrong length is made anew by
            // isShuffled.
            json.put("playOrder", new JSONArray(playlist.playOrder));
            json.put("currentIndex", playlist.currentIndex);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            playlist.id = string(json, "id");
            playlist.name = string(json, "name");
            playlist.title = string(json, "title");
            playlist.ownerClassName = string(json, "ownerClassName");
            playlist.assetFolder = string(json, "assetFolder");
            playlist.shuffleMode = valueOf(ShuffleMode.class, json, "shuffleMode");
            playlist.source = valueOf(PlaylistSource.class, json, "source");
            playlist.repeatMode = valueOf(RepeatMode.class, json, "repeatMode");
            playlist.expanderState = valueOf(PlaylistBuilder.PlaylistExpanderState.class, json,
                    "expanderState");
            playlist.header = string(json, "header");
            // lastChange, version, items, playOrder and currentIndex are required. A file missing
            // any of them fails as not a playlist.
            playlist.lastChange = json.getLong("lastChange");
            playlist.version = json.getInt("version");
            playlist.settings = string(json, "settings");
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject itemJson = items.getJSONObject(i);
                AudioItem item = new AudioItem(string(itemJson, "uri"), string(itemJson, "title"),
                        string(itemJson, "description"),
                        valueOf(AudioItem.TrackType.class, itemJson, "type"));
                item.artist = string(itemJson, "artist");
                item.album = string(itemJson, "album");
                item.year = string(itemJson, "year");
                playlist.items.add(item);
            }
            JSONArray playOrder = json.getJSONArray("playOrder");
            for (int i = 0; i < playOrder.length(); i++) {
                playlist.playOrder.add(playOrder.getInt(i));
            }
            // An index outside the items leaves no current track rather than failing the load.
            playlist.setCurrentIndex(json.getInt("currentIndex"));
            return playlist;
        }

        private static String nameOf(Enum<?> value) {
            return value != null ? value.name() : null;
        }

        /** The string under key, null when there is none. */
        private static String string(JSONObject json, String key) throws JSONException {
            // isNull is true both for a missing key and for a JSON null.
            return json.isNull(key) ? null : json.getString(key);
        }

        private static <E extends Enum<E>> E valueOf(Class<E> type, JSONObject json, String key)
                throws JSONException {
            // An unknown name throws IllegalArgumentException, which load turns into an
            // IOException.
            return json.isNull(key) ? null : Enum.valueOf(type, json.getString(key));
        }
    }
}
