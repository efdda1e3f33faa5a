package com.torlelor.SnoreSounds;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a playlist's tracks through MediaPlayer: asset tracks from the app's assets, the others
 * from their uri. It takes its commands as start intents (play, pause, stop, previous, next),
 * is bound by the screen, which reads its state, and tells of every change by local broadcast.
 * At a track's end it moves on as the playlist's repeat and shuffle modes say. A play for a
 * playlist it does not hold asks the playlist manager to load it and waits for it.
 */
public class AudioService extends Service {
    /**
     * Broadcasts carry these names through name(), so renaming a constant changes them.
     */
    enum PlayerState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PREFIX = "com.torlelor.SnoreSounds.audio.action.";
    private static final String BROADCAST_PREFIX = "com.torlelor.SnoreSounds.broadcast.";
    private static final String EXTRA_PREFIX = "com.torlelor.SnoreSounds.extra.";

    private static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_TITLE = EXTRA_PREFIX + "TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";

    /** The value of pendingCommand while a play waits for its playlist. */
    private static final int COMMAND_PLAY = 1;

    /** The running service, for the playlist manager's static calls; null when there is none. */
    private static volatile AudioService instance;

    /** A play that waits for its playlist; 0 when none. */
    int pendingCommand;

    /**
     * Main looper, so playlists from the worker thread reach the player on the thread that owns
     * it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcaster;
    private MediaPlayer player;
    private boolean prepared;
    private boolean streaming;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlayerState state = PlayerState.Stopped;
    private int playerType;
    private boolean autoPlay;
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    private String pendingTitle;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        // onDestroy clears instance only while it is still this service.
        instance = this;
    }

    @Override
    public void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        // Drops playlist deliveries not yet run, so none reaches a destroyed service.
        handler.removeCallbacksAndMessages(null);
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) { return new ServiceBinder<>(this); }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                handlePlay(intent);
            } else if (getPauseAction().equals(action)) {
                pause();
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getPreviousAction().equals(action)) {
                // Previous and next act only when the playlist moved; moveTo keeps a stopped
                // player stopped.
                if (playlist != null && playlist.previous()) {
                    moveTo(playlist.getCurrentIndex());
                }
            } else if (getNextAction().equals(action)) {
                if (playlist != null && playlist.next(Playlist.AddReason.MANUAL)) {
                    moveTo(playlist.getCurrentIndex());
                }
            }
        }
        // A killed service is not restarted until a new command comes.
        return START_NOT_STICKY;
    }

    String getPlayAction() { return ACTION_PREFIX + "PLAY"; }
    String getPauseAction() { return ACTION_PREFIX + "PAUSE"; }
    String getStopAction() { return ACTION_PREFIX + "STOP"; }
    String getPreviousAction() { return ACTION_PREFIX + "PREVIOUS"; }
    String getNextAction() { return ACTION_PREFIX + "NEXT"; }

    /** Takes the playlist; a track that plays goes on playing. */
    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // From now on the playlist mirrors the player's state.
            playlist.playerState = state;
        }
    }

    Playlist getPlaylist() { return playlist; }

    /** The item the player holds, null when stopped. */
    AudioItem getCurrentItem() { return currentItem; }

    boolean hasCurrentTrack() { return currentItem != null; }

    /** The current item's title, or its uri when it has none; empty with no current item. */
    String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        if (currentItem.title != null && currentItem.title.length() > 0) {
            return currentItem.title;
        }
        return currentItem.uri != null ? currentItem.uri : "";
    }

    PlayerState getState() { return state; }
    boolean isPlaying() { return state == PlayerState.Playing; }
    boolean isPaused() { return state == PlayerState.Paused; }
    boolean isStopped() { return state == PlayerState.Stopped; }

    /** Whether the current item plays from the network. */
    boolean isStreaming() { return streaming; }

    /** The position in milliseconds, -1 when unknown. */
    int getPosition() {
        // The current position is asked only of a prepared player that is playing or paused.
        return prepared && (isPlaying() || isPaused()) ? player.getCurrentPosition() : -1;
    }

    /** The current track's length in milliseconds, -1 when unknown. */
    int getDuration() { return prepared ? player.getDuration() : -1; }

    void seekTo(int position) {
        // A seek before preparation is dropped, not queued.
        if (prepared) {
            player.seekTo(position);
        }
    }

    /** Whether a pending play starts once its playlist arrives. */
    void setAutoPlay(boolean autoPlay) { this.autoPlay = autoPlay; }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** Called by the playlist manager from its worker thread. */
    static void onPlaylistLoaded(Playlist playlist) { postPlaylist(playlist); }

    /** Called by the playlist manager from its worker thread. */
    static void onPlaylistExpanded(Playlist playlist) { postPlaylist(playlist); }

    private static void postPlaylist(final Playlist playlist) {
        // instance is read once, so the check and the post use the same service.
        final AudioService service = instance;
        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.takePendingPlaylist(playlist);
                }
            });
        }
    }

    /**
     * Serves the pending play with the playlist it waits for. A playlist that does not hold the
     * track yet (one still being expanded) leaves the play pending.
     */
    private void takePendingPlaylist(Playlist arrived) {
        // The command check comes first, since pendingPlaylistId is set only with a pending play.
        if (pendingCommand != COMMAND_PLAY || !pendingPlaylistId.equals(arrived.id)) {
            return;
        }
        int index = findTrack(arrived, pendingTrackIndex, pendingTitle);
        // An index the playlist does not hold yet leaves the play pending for a later expansion.
        if (!arrived.isValidIndex(index)) {
            return;
        }
        pendingCommand = 0;
        // Taken even without autoPlay, but only autoPlay starts the track.
        setPlaylist(arrived);
        if (autoPlay) {
            autoPlay = false;
            play(index);
        }
    }

    /**
     * Where the titled track is: index when its item has the title (or none is given), else the
     * first item with the title, else index.
     */
    private static int findTrack(Playlist list, int index, String title) {
        AudioItem item = list.getItem(index);
        // && binds tighter than ||: a null title, or a matching item at index, keeps index.
        if (title == null || item != null && title.equals(item.title)) {
            return index;
        }
        for (int i = 0; i < list.size(); i++) {
            if (title.equals(list.getItem(i).title)) {
                return i;
            }
        }
        return index;
    }

    private void handlePlay(Intent intent) {
        // A missing player type keeps the last one.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        String title = intent.getStringExtra(EXTRA_TITLE);
        // Another playlist id defers the play until that playlist is delivered. A play without an
        // id uses the held playlist.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            pendingCommand = COMMAND_PLAY;
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            pendingTitle = title;
            autoPlay = true;
            // Without a load intent the play waits for the playlist manager to deliver on its own.
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent drops the pending play.
                    pendingCommand = 0;
                    autoPlay = false;
                }
            }
            return;
        }
        if (playlistId != null) {
            // The title wins over an index that points at another track.
            index = findTrack(playlist, index, title);
        }
        play(index);
    }

    /** Plays the track at index (the first for an invalid one), or resumes it when paused. */
    private void play(int index) {
        // Nothing to play, so the state is left as it is.
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        // Resumes only when paused on the same track by isSame; otherwise the track starts over.
        if (isPaused() && AudioItem.isSame(playlist.getItem(index), currentItem)) {
            playlist.setCurrentIndex(index);
            if (prepared) {
                player.start();
                setState(PlayerState.Playing);
            } else {
                // Paused during preparation: Preparing lets onPrepared start playback.
                setState(PlayerState.Preparing);
            }
            return;
        }
        startTrack(index);
    }

    /** Previous and next: the new track plays unless the player is stopped. */
    private void moveTo(int index) {
        if (isStopped()) {
            // Broadcasts Stopped again; the playlist's index has already moved.
            setState(PlayerState.Stopped);
        } else {
            startTrack(index);
        }
    }

    private void startTrack(int index) {
        // Releasing first clears prepared, streaming and currentItem from the old track.
        releasePlayer();
        playlist.setCurrentIndex(index);
        final AudioItem item = playlist.getItem(index);
        currentItem = item;
        player = new MediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                // A pause during preparation leaves the state Paused, so the prepared track waits.
                if (state == PlayerState.Preparing) {
                    mp.start();
                    setState(PlayerState.Playing);
                }
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // next decides by repeat and shuffle mode; false ends playback and the service.
                if (playlist != null && playlist.next(Playlist.AddReason.TRACK_ENDED)) {
                    startTrack(playlist.getCurrentIndex());
                } else {
                    stop();
                }
            }
        });
        player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                Intent intent = broadcast("POSITION_CHANGED");
                intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", getPosition());
                broadcaster.sendBroadcast(intent);
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning true keeps the player from also calling onCompletion.
                fail(item);
                return true;
            }
        });
        try {
            if (item.isAsset()) {
                // With assetFolder "sounds" and uri "rain.mp3" the asset path is
                // "sounds/rain.mp3".
                String path = playlist.assetFolder != null
                        ? playlist.assetFolder + "/" + item.uri : item.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                            afd.getLength());
                } finally {
                    // The descriptor can be closed once setDataSource has returned.
                    afd.close();
                }
            } else {
                player.setDataSource(item.uri);
                // releasePlayer has already set streaming to false for assets.
                streaming = item.isRemote();
            }
            // onPrepared runs later on the main thread, after Preparing has been set below.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A track that cannot be opened stops the service and broadcasts ERROR, without
            // TRACK_CHANGED.
            fail(item);
            return;
        }
        broadcaster.sendBroadcast(broadcast("TRACK_CHANGED"));
        Intent intent = broadcast("NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getNowPlayingText());
        broadcaster.sendBroadcast(intent);
        setState(PlayerState.Preparing);
    }

    private void pause() {
        // During preparation only the state becomes Paused; the player is paused once prepared.
        if (isPlaying() || state == PlayerState.Preparing) {
            if (prepared) {
                player.pause();
            }
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlayerState.Stopped);
        // Every stop ends the service, including one from a failure or the playlist's end.
        stopSelf();
    }

    /** Stops on an item that cannot be played and tells why. */
    private void fail(AudioItem item) {
        // stop clears currentItem, so the message uses the item passed in.
        stop();
        Intent intent = broadcast("ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.error_unable_to_play,
                item.title != null && item.title.length() > 0 ? item.title : item.uri));
        broadcaster.sendBroadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        streaming = false;
        // A null currentItem is what hasCurrentTrack and getNowPlayingText read as no track.
        currentItem = null;
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = broadcast("STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        // The player type goes with every state change.
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcaster.sendBroadcast(intent);
    }

    private static Intent broadcast(String name) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
