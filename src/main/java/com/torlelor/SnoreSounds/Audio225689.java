/*
 * Shows one screen's audio playlist with play, pause, previous, next, shuffle and repeat controls,
 * and keeps those controls in step with a bound playback service. The playlist is either built at
 * once from four parallel resource arrays or, when expandable, loaded, expanded and saved by a
 * playlist manager service that reports back by local broadcasts. onStart binds the playback and
 * cache services and registers three local receivers, and onStop undoes all of it. Those receivers
 * push service state into the seek bar, time labels, title and buttons. A per-track context menu
 * offers ringtone, notification and alarm setting behind write-settings and storage permission
 * steps, plus sharing, track info, download and playback actions. Shuffle and repeat modes are
 * stored in shared preferences and applied to both the activity's playlist and the service's copy.
 */
package com.torlelor.SnoreSounds;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Audio225689 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.PlaylistItemClickListener, PlaylistAdapter.PlaylistChangeListener {

    private static boolean enabled = true;

    /**
     * Position of this class among the names in the activity class array, found in onCreate. It
     * stays -1 when no entry matches and feeds the activity label used in share text.
     */
    int activityIndex = -1;
    /**
     * Last text passed to setTrackTitle, kept even when no title view exists. It survives
     * recreation through the saved state and is compared against the no_track string to decide
     * whether the title may be overwritten.
     */
    private String statusText;
    /**
     * Pending ringtone action: 1 ringtone, 2 notification, 3 alarm, with requestArg holding the
     * track index. Both are kept across the permission dialog, the system settings screen and the
     * permission result, and are reset to -1 once the action is done or abandoned.
     */
    private int requestCode = -1;
    private int requestArg = -1;
    /**
     * Background color of the controls bar, taken from the toolbar swatch when one is supplied.
     */
    private int swatchColor;

    /**
     * Re-read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Set when the playback binding connects and cleared in onDestroy. Almost every playback
     * action checks it for null first, because the binding is asynchronous and connects after
     * onStart returns.
     */
    private AudioService audioService;
    private LocalBroadcastManager broadcastManager;
    /**
     * Playlist shown in the list. It may be replaced by the manager's loaded or expanded playlist,
     * or by the service's own object when both hold the same playlist, so the two then share one
     * instance.
     */
    private Playlist playlist;
    /**
     * Each of these receivers is created and registered in onStart and unregistered and nulled in
     * onStop, so a null value means it is not registered.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheService audioCacheService;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheStatusCallbacks taskRef;
    /**
     * cacheBindRequested pairs the bind in onStart with the unbind in onStop. cacheBound tracks
     * whether the connection callback has actually arrived.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    /**
     * Reconciliation task started when the cache service connects, and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Created on first use by showToast and then reused, so a new message replaces the text of the
     * same toast.
     */
    private Toast toast = null;
    /**
     * Both start as the same default and are recomputed by applyToolbarColors. The active tint
     * colors play controls, time and title text, and enabled mode icons; the inactive tint colors
     * shuffle and repeat icons while their mode is off.
     */
    private int activeTint = 0xDFFFFFFF;
    private int inactiveTint = 0xDFFFFFFF;

    /**
     * These views are looked up lazily and cached. titleView and seekBar are nulled in playTrack
     * and onStop so the next use finds them again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;

    /**
     * bindRequested means bindService was called and unbindService is still owed. serviceBound
     * becomes true only once the connection arrives and false again on disconnect or unbind.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags gate the matching context menu entries and their handlers. shareMenuShown keeps
     * or removes the share item in the options menu.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuShown = true;

    private View trackInfoView; //needed for updating track info dialog
    /**
     * True while the track info dialog (id 2) is meant to be showing. It is saved with the
     * instance state so onPrepareDialog refills the recreated dialog, and cleared by its OK button
     * or by cancelling it.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the dialog's scroll view. It is captured in onSaveInstanceState and
     * reapplied after layout in onPrepareDialog, and reset to 0 for each newly loaded track.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the track info dialog. An empty or null value hides the whole heading, line
     * and text group for that section.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    /**
     * Item whose info is being fetched for the progress dialog (id 3). It is parcelled into the
     * saved state so the fetch can be restarted after recreation, and cleared when the result
     * arrives or the dialog is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Running info loader, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoLoader pendingTask;
    /**
     * A uri for which isNewTrackInfo answers false, so no stream lookup is made for it. It is
     * saved and restored with the instance state, and declared volatile so a write from another
     * thread is seen by the next read.
     */
    volatile String lastBadHtml;

    /**
     * Flag the blink runnable shows and then flips, so successive runs alternate between visible
     * and invisible.
     */
    private boolean blinkVisible = false;

    // toggles the elapsed time view on and off
    private TitleBlinker blinker = new TitleBlinker(new Runnable() {
        @Override
        public final void run() {
            // Does nothing until the current-time view has been looked up, since setCurrentTime
            // caches it lazily.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created with the no-argument constructor while the activity is built, so it posts to the
     * main thread's looper. Result callbacks use it to touch dialogs and views.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Polls the service once a second while playing. It reschedules itself through
     * seekBar.postDelayed only while isPlaying holds, so pausing or stopping ends the loop and
     * refreshPlayerState starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // -1 means the service has no position to report, so the label falls back to
                    // 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Display rotation captured in onCreate.
     */
    private int rotation = -1;

    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared on the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Set when the refresh spinner should be shown before the menu item exists.
     * onCreateOptionsMenu replays it through showRefreshAction.
     */
    private boolean progressWhenReady;
    /**
     * Reset to false in onCreate. While true, track 0 is started once a bound service and a
     * playlist are both available, and the flag is cleared after that.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the launching intent, or -1. It is played once, by refreshPlaylistView or
     * by the service connection, and then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Keeps the refresh item in the options menu. It is true only for expandable playlists and is
     * saved with the instance state.
     */
    private boolean needRefresh;
    /**
     * Whether the playlist is expanded through the manager rather than built directly. It decides
     * the saving in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;

    @Override
    protected boolean isParentReachable() {
        // Uses the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Same array that onCreate scans to find activityIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio225689_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base onCreate runs first, so the layout from setContentView exists before any
        // findViewById below.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio225689_activity_title);

        // Replaces the stub with the controls layout. With NO_ID the inflated root keeps the id
        // its own layout gives it instead of taking one from the stub.
        ViewStub stub = this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // All control buttons route to this activity's onClick, which dispatches on the view id.
        // Missing buttons are simply skipped.
        if (playButton == null) {
            playButton = this.findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The recycler is required: the calls right after it are not null-guarded.
        recyclerView = this.findViewById(R.id.recycler);
        // use a linear layout manager
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Finds this class in the name array by prefixing each entry with the package name and a
        // dot. For example, entry "Audio225689" matches only when this class's full name is the
        // package name followed by ".Audio225689".
        if (activityIndex == -1) {
            String[] activityClassNames = getResources().getStringArray(R.array.activity_000_classes);
            String className = getClass().getName();
            String packageName = getPackageName() + ".";
            int index = -1;
            for (int i = 0; i < activityClassNames.length; i++) {
                String fullClassName = packageName + activityClassNames[i];
                if (className.equals(fullClassName)) {
                    index = i;
                    break;
                }
            }
            activityIndex = index;
        }

        // Set when a track info fetch was in progress at recreation. It then forces a fresh
        // playlist load, as the comment below explains.
        boolean restoringPendingDialog = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringPendingDialog = true;
            }
            // These restored fields feed the info dialog when the managed dialog is recreated.
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the previous title back right away instead of waiting for the service to report
            // it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // -1 when the intent carries no track to start.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayPending = false;

        // When the manager is already loading or expanding, no new request is made: the flags
        // restored from state are kept (or computed on a fresh start) and the result arrives later
        // through PlaylistManagerReceiver.
        if (!Audio225689_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandable playlists come back asynchronously, so the list shows nothing until
            // PLAYLIST_LOADED or PLAYLIST_EXPANDED arrives.
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefresh = true;
                long maxAge = 0;
                // maxAge 0 forces a fresh load. A one-day limit is used only when no track-info
                // dialog is being restored.
                if (!showingTrackInfo && !restoringPendingDialog) {
                    maxAge = DateUtils.DAY_IN_MILLIS;
                }
                loadPlaylist(maxAge);
            } else {
                // The fixed path builds the playlist synchronously from the four parallel resource
                // arrays (files, titles, descriptions, types) and shows it immediately.
                Resources resources = getResources();
                // create unexpanded playlist
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                {
                    builder.id = "Audio225689/playlist_0";
                    builder.expanderState = Playlist.PlaylistBuilder.PlaylistExpanderState.DISABLED;
                    builder.addTracks(
                            resources.getStringArray(R.array.Audio225689_track_files),
                            resources.getStringArray(R.array.Audio225689_track_titles),
                            resources.getStringArray(R.array.Audio225689_track_descriptions),
                            resources.getStringArray(R.array.Audio225689_track_types)
                    );
                    builder.source = Playlist.PlaylistSource.AUTOMATIC;
                    builder.shuffleMode = getShuffleMode();
                    builder.repeatMode = getRepeatMode();
                    builder.ownerClassName = getClass().getName();
                }
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefresh = playlistExpandable;
            }
            // Shows the spinner only while an expansion, not a plain load, is running.
            if (Audio225689_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout contentAdLayout = this.findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        // Rotation stays -1 if there is no default display.
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks for the theme's default colors, since no swatch is known yet.
        applyToolbarColors(-1);
    }

    private void applyToolbarColors(int swatch) {
        // -1 derives the active tint from the toolbar theme; any other value is used directly as
        // the active color. Without a toolbar theme the active tint keeps its previous value.
        if (swatch == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                activeTint = ThemeUtils.getActiveColor(ThemeUtils.getThemeColors(this, themeId));
            }
        } else {
            activeTint = swatch;
        }

        // The inactive tint defaults to the active one and is replaced by the theme's inactive
        // color when a toolbar theme exists.
        inactiveTint = activeTint;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemeColors(this, themeId), activeTint);
        }

        ImageView playView = this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeTint);
        }
        TextView timeView = this.findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(activeTint);
        }
        ImageView prevView = this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start in the inactive tint. updateShuffleIcon and updateRepeatIcon
        // switch them to the active tint when their mode is on.
        ImageView shuffleView = this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = this.findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeTint);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int theme) {
        // -1 means no swatch, and the controls bar keeps its background.
        if (swatch != -1) {
            swatchColor = swatch;

            LinearLayout musicControlsLayout = this.findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(swatchColor);
            }
        }

        // The theme argument goes to applyToolbarColors, where -1 again means the toolbar theme's
        // defaults.
        applyToolbarColors(theme);
    }

    /**
     * BroadcastReceiver to handle broadcasts from {@link Audio225689_PlaylistManager}
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each branch matches one action of the filter registered in onStart.
            String action = intent.getAction();

            if ("com.torlelor.SnoreSounds.Audio225689.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // False only when the service holds a different playlist. For example, with no
                // service yet, or with a service that has no playlist, it is true, and it is false
                // when the service plays another screen's playlist.
                boolean playing = !(audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist));

                // The modes are read before the swap, so a fallback to a playlist's own mode uses
                // the old playlist. They are then stamped onto the loaded one, so stored choices
                // win over the file's.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio225689_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Passes the new playlist to the service, carrying over the index of the track
                    // the service is on.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A loaded playlist is saved straight back through the manager, which also
                    // makes it the manager's current loaded playlist.
                    savePlaylist();
                    // playing is also true when no service is bound yet; only a bound service
                    // takes the playlist.
                    if (playing && audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.pendingCommand = 0;
                    }
                    refreshPlayerState();

                    // A paused service playing this playlist is shown by the blinking time label.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        startTitleBlink();
                    }
                }
            } else if ("com.torlelor.SnoreSounds.Audio225689.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist was loaded, the manager is asked to build one by
                // expanding the resource arrays.
                expandPlaylist();
            } else if ("com.torlelor.SnoreSounds.Audio225689.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as the loaded case without the extra save, because expandPlaylist
                // asked the manager to save after expanding.
                boolean playing = !(audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio225689_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (playing && audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.pendingCommand = 0;
                    }
                }
                // Runs whether or not a playlist came back, so the spinner never stays on after an
                // expansion finishes.
                hideRefreshAction();
            } else if ("com.torlelor.SnoreSounds.Audio225689.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.torlelor.SnoreSounds.Audio225689.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorType = intent.getStringExtra("com.torlelor.SnoreSounds.PlaylistManager.extra.STATUS");
                if (errorType != null) {
                    // valueOf throws if the status extra is not a PlaylistStatus constant
                    // name. Only a failed expansion changes the UI; loading and saving errors are
                    // ignored.
                    switch (PlaylistStatus.valueOf(errorType)) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // hands the given playlist to the playback service, keeping the current track if possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currPlaylist = audioService.getPlaylist();
            if (currPlaylist != null) {
                // At both current callers the field has already been set to newPlaylist, so this
                // compares the service's copy with the playlist being installed.
                Playlist oldPlaylist = playlist;
                boolean samePlaylist = true;
                if (oldPlaylist != currPlaylist) {
                    if (oldPlaylist instanceof Playlist) {
                        if (!ObjectUtils.equal(currPlaylist.title, oldPlaylist.title)
                                || !ObjectUtils.equal(currPlaylist.id, oldPlaylist.id)
                                || !ObjectUtils.equal(currPlaylist.ownerClassName, oldPlaylist.ownerClassName)
                                || !ObjectUtils.equal(currPlaylist.assetFolder, oldPlaylist.assetFolder)
                                || !ObjectUtils.equal(currPlaylist.shuffleMode, oldPlaylist.shuffleMode)
                                || !ObjectUtils.equal(currPlaylist.source, oldPlaylist.source)
                                || !ObjectUtils.equal(currPlaylist.repeatMode, oldPlaylist.repeatMode)
                                || !ObjectUtils.equal(currPlaylist.expanderState, oldPlaylist.expanderState)
                                || !ObjectUtils.equal(currPlaylist.items, oldPlaylist.items)
                                || !ObjectUtils.equal(currPlaylist.playOrder, oldPlaylist.playOrder)
                                || currPlaylist.getCurrentIndex() != oldPlaylist.getCurrentIndex()) {
                            samePlaylist = false;
                        }
                    } else {
                        samePlaylist = false;
                    }
                }
                // The service's copy only counts as the same playlist when every field matches,
                // including the items and playOrder lists and the current index, which a reloaded
                // copy may have left behind the service's. If anything differs, the current track
                // index is rebuilt from what the service is actually playing rather than trusted.
                if (!samePlaylist) {
                    // The service plays a different playlist altogether; it keeps its own, and
                    // nothing is handed over.
                    if (!currPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Example: the service sits at index 3, but its item 3 is not the track it is
                    // actually playing. The index is then searched in the new playlist, first by
                    // item equality and then by uri.
                    int index = currPlaylist.getCurrentIndex();
                    if (index == -1
                            || !AudioItem.isSame(currPlaylist.getItem(index), audioService.getCurrentItem())) {
                        index = findSameTrack(audioService.getCurrentItem(), newPlaylist);
                    }
                    // An index of -1 or out of range leaves the new playlist's own current index
                    // untouched.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's play state so the list can mark the track as playing or
                // paused.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached only when the service was bound. With no service playlist at all, the new
            // one is handed over as is.
            audioService.setPlaylist(newPlaylist);
            audioService.pendingCommand = 0;
        }
    }

    // looks up the track first by item, then by its uri
    private static int findSameTrack(AudioItem item, Playlist list) {
        if (item == null) {
            return -1;
        }
        // Example: an item with uri "Rain.MP3" that does not equal any list item still matches a
        // list entry whose uri is "rain.mp3" in the second pass. A null item or no match gives -1.
        if (list.items != null) {
            int size = list.items.size();
            for (int i = 0; i < size; i++) {
                if (item.equals(list.items.get(i))) {
                    return i;
                }
            }
        }
        String uri = item.uri;
        if (list.items != null && uri != null) {
            int size = list.items.size();
            for (int i = 0; i < size; i++) {
                if (uri.equalsIgnoreCase(list.items.get(i).uri)) {
                    return i;
                }
            }
        }
        return -1;
    }

    private void expandPlaylist() {
        // Sent to the manager service, which reads the resource array ids and the file name from
        // the extras. The skeleton playlist set just below carries the id, source, modes and owner
        // it starts from.
        Intent intent = new Intent("com.torlelor.SnoreSounds.Audio225689.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio225689_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        {
            builder.id = "Audio225689/playlist_0";
            builder.source = Playlist.PlaylistSource.AUTOMATIC;
            builder.shuffleMode = getShuffleMode();
            builder.repeatMode = getRepeatMode();
            builder.ownerClassName = getClass().getName();
        }
        // Handed over through the manager's static slot before the start request is sent.
        Audio225689_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.torlelor.SnoreSounds.PlaylistManager.extra.FILES_RES_ID", R.array.Audio225689_track_files);
        intent.putExtra("com.torlelor.SnoreSounds.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio225689_track_titles);
        intent.putExtra("com.torlelor.SnoreSounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio225689_track_descriptions);
        intent.putExtra("com.torlelor.SnoreSounds.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio225689_track_types);
        intent.putExtra("com.torlelor.SnoreSounds.PlaylistManager.extra.FILENAME", "Audio225689_playlist.json");
        // Saving is left to the manager, which is why the PLAYLIST_EXPANDED branch does not call
        // savePlaylist.
        intent.putExtra("com.torlelor.SnoreSounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner is cleared again by PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast.
        showRefreshAction();
    }

    private void showRefreshAction() {
        // Before the options menu exists the request is only remembered. onCreateOptionsMenu calls
        // this again once refreshItem is set, which then expands the item and clears the flag.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        // Also drops a deferred request, so a spinner requested earlier is not replayed by the
        // next menu creation.
        progressWhenReady = false;
    }

    private void savePlaylist() {
        // The playlist to save goes through the manager's static slot, which must be filled before
        // the start request below so the manager finds it when it runs.
        Intent intent = new Intent("com.torlelor.SnoreSounds.Audio225689.PlaylistManager.action.SAVE", null, this,
                Audio225689_PlaylistManager.class);
        intent.putExtra("com.torlelor.SnoreSounds.PlaylistManager.extra.FILENAME", "Audio225689_playlist.json");
        Audio225689_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void refreshPlaylistView() {
        // The adapter is created once with this activity as its click and change listener; after
        // that only its playlist is swapped.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scrolls to the index saved by saveListPosition, or to 0 when none was saved.
        restoreListPosition();

        // Autoplay needs both a playlist and a bound service. Otherwise the pending request waits
        // for onServiceConnected.
        if (playlist == null || audioService == null) {
            return;
        }

        if (autoPlayTrack >= 0) {
            boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
            // Starts only when the service is stopped, or paused on a different playlist. A
            // service paused on this playlist is left for the user to resume. The requested index
            // is dropped either way.
            if (audioService.isStopped() || audioService.isPaused() && !playing) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (autoPlayPending) {
            boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !playing) {
                playTrack(0);
            }
        } else {
            return;
        }

        // Reached only after one of the two autoplay branches was taken.
        autoPlayPending = false;
    }

    @Override
    public final void onItemClick(int index) {
        // Negative positions are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);

        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    private void playTrack(int index) {
        if (playlist != null) {
            // The current index is set even without a bound service, so the list highlights the
            // chosen track.
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        // With no bound service nothing starts. The item is read from the adapter, which shows the
        // same playlist object.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.pendingCommand = 0;
            audioService.setAutoPlay(false);
            // The play request goes through startService with the track index. The service is also
            // given the playlist directly and told not to autoplay on its own.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.torlelor.SnoreSounds.extra.TRACK_INDEX", index);
            startService(intent);
            // Forces refreshPlayerState and setTrackTitle to look the title view up again and take
            // the service's new title.
            titleView = null;
            // After a disconnect the service object is still held but not bound, so binding again
            // with the play intent restores the connection. Otherwise the UI is refreshed at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerState();
            }
        }
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        // The group id of each entry encodes the action and the item id carries the track index;
        // onContextItemSelected decodes both.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Setting a ringtone is offered only on devices with a phone radio.
        if (ringtoneAllowed && isPhoneSupported()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item ids are track indexes, so -1 is not an entry from this menu.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Cases 1 to 3 first need the system write-settings grant. Without it the settings
            // screen is opened, and onActivityResult continues to the storage permission step.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(1, index);
                    } else {
                        ensureSettingsPermission(1, index);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(2, index);
                    } else {
                        ensureSettingsPermission(2, index);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(3, index);
                    } else {
                        ensureSettingsPermission(3, index);
                    }
                }
                break;
            case 4:
                // Shares the track's formatted text as plain text through the system chooser, or
                // shows an error toast when the playlist or item is missing.
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem media = playlist.getItem(index);
                        if (media != null) {
                            String nowPlaying = formatNowPlaying(media);
                            // An empty text falls back to the activity's label.
                            if (nowPlaying.length() == 0) {
                                String activityLabel = ActivityTitles.get(this,
                                        activityIndex);
                                nowPlaying = getString(R.string.listening_to,
                                        activityLabel);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Shows the progress dialog. onPrepareDialog then starts the loader for pendingItem.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            // Live streams and items that are not downloadable are skipped.
            case 11: //Download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // A fresh request code keeps this play PendingIntent distinct from earlier
                        // ones with the same intent, which getService would otherwise return
                        // again.
                        int id = IdGenerator.nextId();
                        String title = audioItem.title;
                        Intent intent = new Intent("com.torlelor.SnoreSounds.audio.action.PLAY",
                                null, this, AudioService.class);
                        intent.putExtra("com.torlelor.SnoreSounds.extra.TRACK_INDEX", index);
                        intent.putExtra("com.torlelor.SnoreSounds.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            intent.putExtra("com.torlelor.SnoreSounds.extra.PLAYLIST_ID",
                                    playlist.id);
                        }
                        intent.putExtra("com.torlelor.SnoreSounds.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio225689_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.torlelor.SnoreSounds.extra.TITLE", title);
                        }
                        // Also passes a PendingIntent that reloads this screen's saved playlist.
                        Intent loadPLIntent = Audio225689_PlaylistManager.createLoadIntent(this, "Audio225689_playlist.json");
                        PendingIntent loadPLPI = PendingIntent.getService(this, IdGenerator.nextId(), loadPLIntent, 0);
                        intent.putExtra("com.torlelor.SnoreSounds.extra.PLAYLIST_LOAD_INTENT",
                                loadPLPI);

                        PendingIntent autoplayPendingIntent = PendingIntent.getService(this,
                                id, intent, 0);
                        if (autoplayPendingIntent != null) {
                            // A bound cache service takes the download directly; otherwise the
                            // same request is sent as a start intent carrying the uri, the
                            // autoplay flag and the play PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(audioItem.uri, false, true,
                                        autoplayPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.torlelor.SnoreSounds.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.torlelor.SnoreSounds.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.torlelor.SnoreSounds.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.torlelor.SnoreSounds.extra.AUTOPLAY_INTENT",
                                        autoplayPendingIntent);
                                startService(downloadIntent);
                            }
                            // Same pair of calls made after the other playback actions.
                            getEventPrefix();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12: //Download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.ensureDownloaded(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.torlelor.SnoreSounds.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.torlelor.SnoreSounds.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.torlelor.SnoreSounds.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            case 13: //Cancel download
                // Needs the bound cache service, because the status lookup reads its cache.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        String uri = audioItem.uri;
                        if (audioCacheService.cache != null && uri != null && uri.length() > 0) {
                            CacheItem.Status status = audioCacheService.cache.getStatus(uri);
                            // Only queued or running downloads are cancelled. The request carries
                            // the uri, the current time and the cache file name.
                            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                                Intent intent = new Intent("com.torlelor.SnoreSounds.FileDownloader.action.CANCEL",
                                        null, audioCacheService.getApplicationContext(), FileDownloader.class);
                                intent.putExtra("com.torlelor.SnoreSounds.extra.FROM_URI", uri);
                                intent.putExtra("com.torlelor.SnoreSounds.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                intent.putExtra("com.torlelor.SnoreSounds.extra.AUDIO_CACHE_FILENAME",
                                        audioCacheService.currentFileName);
                                audioCacheService.startService(intent);
                            }
                        }
                    }
                }
                break;
            case 14: //Play
                playTrack(index);

                getEventPrefix();
                getActivityTitleForAnalytics();
                break;
            case 15: //Play
                playTrack(index);

                getEventPrefix();
                getActivityTitleForAnalytics();
                break;
            case 16: //Pause
                // Pause and stop act only on the service's current track, and only when the
                // service plays this very playlist.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {
                    audioService.pendingCommand = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 17: //Stop
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {
                    audioService.pendingCommand = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 18: //Reset position
                // For the playing track, the service seeks to 0 and the stored progress is zeroed.
                // For any other track only the stored progress is zeroed, which needs the cache
                // service. The list is redrawn only if something changed.
                if (audioService != null && playlist != null) {
                    boolean needUpdate = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.pendingCommand = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }
                        needUpdate = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                        needUpdate = true;
                    }
                    if (needUpdate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19: //Delete audio file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Deletes directly through a bound cache service, or sends a delete
                        // request with the uri when it is not bound.
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.torlelor.SnoreSounds.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.torlelor.SnoreSounds.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    void onTrackInfoLoaded(final AudioItem item, final StreamMetadata info) {
        // Pending state is cleared at once. The UI work is posted to mainHandler, so this may be
        // invoked from any thread.
        pendingTask = null;
        pendingItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    // A null info or the shared empty instance yields only the item title and no
                    // stream status.
                    if (info != null && info != StreamMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            // Example: item "Radio One" with song "Blue" gives "Radio One", a
                            // blank line, then "Blue".
                            trackTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        } else {
                            trackTitle = item.title;
                        }
                        // The status block is online or offline, followed by current and unique
                        // listeners, peak, maximum and bitrate, one per line.
                        trackShoutcast = getString((info.status != 0)
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        trackShoutcast += lineSeparator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                + lineSeparator + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + lineSeparator + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + lineSeparator + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    }
                    // Artist, album and year are emptied so the dialog hides those sections for
                    // this item.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Dialog 2 is filled in onPrepareDialog from the fields set just above.
                    showDialog(2);
                    isNewTrackInfo(item.uri);
                }
            });
        }
    }

    private boolean isNewTrackInfo(String url) {
        // False for a null uri or for the uri held in lastBadHtml. True otherwise.
        if (url == null || url.equals(lastBadHtml)) {
            return false;
        }
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Both ids are managed dialogs: the platform calls this once per id and onPrepareDialog
        // before each showing.
        Dialog dialog;
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field because onPrepareDialog fills it and onSaveInstanceState reads
                // its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder trackInfoBuilder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog, whether by OK or by cancel, stops recreation
                                // from showing it again.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = trackInfoBuilder.create();
            }
            break;

            case 3: {
                // Indeterminate progress shown while a track info loader runs.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the loader and removes the dialog, so the next request
                        // creates it afresh.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
            }
            break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        // Runs before every showing of a managed dialog, so each fetch starts here rather than at
        // the menu.
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Each section below shows its heading, divider line and text only when its string is
            // non-empty, and hides all three otherwise.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackTitle != null && trackTitle.length() > 0) {
                        titleText.setText(trackTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // restore the scroll position once the view has been laid out
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        // Posted because scrolling before layout would have no content to scroll.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams use the stream metadata task unless the uri is the one held in
                // lastBadHtml. In that case the info dialog opens at once with the title and
                // description only.
                if (item.type.isLiveStream()) {
                    if (isNewTrackInfo(item.uri)) {
                        pendingItem = item;
                        StreamInfoCallback callback = new StreamInfoCallback(this, item);
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        pendingTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    } else {
                        onTrackInfoLoaded(item, StreamMetadata.empty());
                    }
                } else {
                    pendingItem = item;
                    FileInfoCallback callback = new FileInfoCallback(this, item);
                    // Bundled assets are opened here as a file descriptor for the asset task;
                    // other files pass their uri to the file task.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        pendingTask = assetTask;
                        try {
                            String filename = item.uri;
                            // Asset uris are relative to the playlist's asset folder, when it has
                            // one; for example folder "snd" and uri "a.mp3" give "snd/a.mp3". A
                            // dialog restored after recreation comes before the playlist is back.
                            String assetFolder = playlist != null ? playlist.assetFolder : null;
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                filename = assetFolder + "/" + filename;
                            }
                            // openFd runs on the calling thread and throws IOException for a
                            // missing asset, which leads to the toast below.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        String name = item.title;
                                        String errorMessage = getString(R.string.error_could_not_get_track_info_title, name);
                                        if (errorMessage == null) {
                                            errorMessage = "";
                                        }
                                        Toast.makeText(Audio225689.this, errorMessage, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        FileInfoTask fileTask = new FileInfoTask(callback);
                        pendingTask = fileTask;
                        fileTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // No item to look up: the dialog is removed and an error naming no track is shown.
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                            String name = getString(R.string.no_track);
                            String errorMessage = getString(R.string.error_could_not_get_track_info_title, name);
                            if (errorMessage == null) {
                                errorMessage = "";
                            }
                            Toast.makeText(Audio225689.this, errorMessage, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Player type is refreshed each time the screen becomes visible.
        playerType = PodcastPreferences.getPlayerType(this);

        // The guards keep a repeated onStart from binding twice. onStop resets both flags so the
        // next start binds again.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The START action with player type 0 creates the service if needed, because of
            // BIND_AUTO_CREATE.
            Intent intent = new Intent("com.torlelor.SnoreSounds.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.torlelor.SnoreSounds.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBindRequested) {
            cacheBindRequested = true;
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }
        // All three receivers use the local broadcast manager, so they get only broadcasts sent
        // inside this app.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.torlelor.SnoreSounds.broadcast.STATE_CHANGED");
            filter.addAction("com.torlelor.SnoreSounds.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.torlelor.SnoreSounds.broadcast.POSITION_CHANGED");
            filter.addAction("com.torlelor.SnoreSounds.broadcast.TRACK_CHANGED");
            filter.addAction("com.torlelor.SnoreSounds.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.torlelor.SnoreSounds.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.torlelor.SnoreSounds.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.torlelor.SnoreSounds.Audio225689.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.torlelor.SnoreSounds.Audio225689.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.torlelor.SnoreSounds.Audio225689.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.torlelor.SnoreSounds.Audio225689.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.torlelor.SnoreSounds.Audio225689.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Brings the controls to an idle state at once, before the service connects.
        refreshPlayerState();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed here. A playlist that was expanded is expanded
        // again, and a saved one is reloaded if it is less than a day old.
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus state = Audio225689_PlaylistManager.getStatus(this);
            if (state == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (state == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saved here so restoreListPosition finds it when the list is rebuilt.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = this.findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Skipped while the manager is already saving or expanding, since that work sends its own
        // result.
        if (playlistExpandable && !Audio225689_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Cancelled so the background pass stops touching the cache service after it is unbound.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding here pairs with the bind in onStart, also when the service has not connected
        // yet or has disconnected. The bound and requested flags are reset so the next onStart
        // binds again.
        if (bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBindRequested) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBindRequested = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped so the next refresh looks them up again.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // Cancels any running info loader so its result does not reach a destroyed activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();

    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is keeping this instance's retained state.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            // Only a fetch that is still running is parcelled; onCreate uses its presence to
            // restore the progress dialog state.
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        // Every key written here must match the key read back in onCreate.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read live from the dialog, because trackInfoScrollY is otherwise
        // only set when a new track loads.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is forced onto the toolbar with its own icon, or removed entirely.
        if (shareMenuShown) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists, and a spinner deferred by
        // showRefreshAction is started now that the item exists.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry matching the stored mode. Any shuffle mode other than
        // SEQUENTIAL checks the "on" entry.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int menuItemId;
                menuItemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem checkableMenuItem = subMenu.findItem(menuItemId);
                if (checkableMenuItem != null) {
                    checkableMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuItemId;
                // Repeat modes other than one track or all tracks check the "off" entry.
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkableMenuItem = subMenu.findItem(menuItemId);
                if (checkableMenuItem != null) {
                    checkableMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share:
                String nowPlaying = "";
                // With a current service track, the text is the service's now-playing title,
                // unless it is empty or the no_track text, followed by a space and the uri for
                // remote media. Otherwise it is the playlist's current item, or the activity label
                // as a last resort.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem media = audioService.getCurrentItem();
                    if (media != null && media.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += media.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = formatNowPlaying(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    String activityLabel = ActivityTitles.get(this,
                            activityIndex);
                    nowPlaying = getString(R.string.listening_to,
                            activityLabel);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the list is rebuilt by the expansion.
                saveListPosition();
                expandPlaylist();

                getEventPrefix();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                handled = true;
                break;
            // The shuffle entries leave handled false, so the base class also sees them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Repeat entries count as handled only with a playlist present, although setRepeatMode
            // also updates the service and preferences without one.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
        }

        return handled || super.onOptionsItemSelected(menuItem);
    }

    private boolean isPlayingThisPlaylist() {
        // Compares playlist identity through isSamePlaylist, not object identity, so a reloaded
        // copy of the same playlist still counts.
        return (audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Example: title "Rain", artist "Ann", album "Calm" gives "Rain (Ann, Calm)", with a space and
     * the uri appended for remote items. With no title, the uri alone is used. The result is
     * always wrapped in the listening_to string.
     */
    private String formatNowPlaying(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                StringBuilder sb = new StringBuilder();
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                sb.append(trackTitle);
                if (hasArtist || hasAlbum || hasYear) {
                    sb.append(" (");
                    if (hasArtist) {
                        sb.append(artist);
                        if (hasAlbum) {
                            sb.append(", ").append(album);
                        }
                        if (hasYear) {
                            sb.append(", ").append(year);
                        }
                    } else if (hasAlbum) {
                        sb.append(album);
                        if (hasYear) {
                            sb.append(", ").append(year);
                        }
                    } else if (hasYear) {
                        sb.append(year);
                    }
                    sb.append(")");
                }
                if (item.isRemote()) {
                    if (sb.length() > 0) {
                        sb.append(" ");
                    }
                    sb.append(item.uri);
                }
                nowPlaying = sb.toString();
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    private void restoreListPosition() {

        // Uses this activity's own preference file, separate from the mode file in getPrefs. A
        // missing value scrolls to the top.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // NO_POSITION, for an empty or not yet laid out list, is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        // Also records the playlist's player state name and current index next to
                        // the scroll position.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before the activity
                    // goes further into the background.
                    editor.commit();
                }
            }
        }
    }

    private SharedPreferences getPrefs() {
        // Fixed file holding the REPEAT_MODE and PLAYLIST_MODE keys.
        return getSharedPreferences("com.torlelor.SnoreSounds.AudioActivity", Context.MODE_PRIVATE);
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The mode is applied to the service, the local playlist, the icon and the preferences in
        // that order. A toast is shown only for a non-empty message.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Reshuffles the local order each time shuffle is turned on.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist newPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (newPlaylist != null) {
            newPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // try to preserve the previous random order if possible
                boolean copiedPlayOrder = false;
                if (playlist != null
                        && shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                    if (playlist != null
                            && playlist.playOrder != null) {
                        // The service copy takes the local order when it has no items or the same
                        // number as the local order. Example: a local order of 5 and 5 service
                        // items are copied; with 7 service items it gets a new shuffle of its own.
                        if (newPlaylist.items == null
                                || newPlaylist.items.size() == 0
                                || playlist.playOrder.size() == newPlaylist.items.size()) {
                            newPlaylist.playOrder = new ArrayList<>(playlist.playOrder);
                            copiedPlayOrder = true;
                        }
                    }
                }
                if (!copiedPlayOrder) {
                    // generate a new order
                    newPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The stored mode takes precedence. The playlist or service mode is used only when the
        // preferences object is null. A stored name that is not a RepeatMode constant makes
        // valueOf throw.
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                repeatMode = audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // OFF is the default when nothing has been stored yet.
            String mode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(mode);
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same precedence as getRepeatMode: preferences first, then the playlist, then the
        // service, then SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                shuffleMode = audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;

    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // SEQUENTIAL is the default when nothing has been stored yet.
            String mode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(mode);
        }
        return shuffleMode;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play hands the playlist to the service and starts its current index, or 0
                // without a playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.pendingCommand = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    intent.putExtra("com.torlelor.SnoreSounds.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.torlelor.SnoreSounds.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventPrefix();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service plays this playlist, previous and next go to it. Otherwise only
                // the local current index moves and the list is redrawn, without starting
                // playback.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AddReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                String message;
                // Shuffle toggles between SEQUENTIAL and SHUFFLE with a confirming toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    message = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
                } else {
                    message = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                String message;
                // Repeat cycles OFF, then one track, then all tracks, then OFF again, with a toast
                // at each step.
                switch (repeatMode) {
                    case OFF:
                        message = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                message);
                        break;
                    case ONE_TRACK:
                        message = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                        break;
                    case ALL_TRACKS:
                        message = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, message);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private void loadPlaylist(long maxAge) {
        // The manager reads the file name and maximum age from the extras and answers with
        // PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
        Intent intent = new Intent("com.torlelor.SnoreSounds.Audio225689.PlaylistManager.action.LOAD", null, this,
                Audio225689_PlaylistManager.class);
        intent.putExtra("com.torlelor.SnoreSounds.PlaylistManager.extra.FILENAME", "Audio225689_playlist.json");
        intent.putExtra("com.torlelor.SnoreSounds.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * BroadcastReceiver to handle broadcasts from {@link AudioService}
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is ignored while the service plays another playlist or none, so this
            // screen's controls stay idle.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.torlelor.SnoreSounds.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.torlelor.SnoreSounds.extra.STATE");
                intent.getIntExtra("com.torlelor.SnoreSounds.extra.PLAYER_TYPE", 0);

                // The state extra must be a PlayerState constant name, or valueOf throws.
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);
                switch (playerState) {
                    // Preparing shows the new title, reset progress and the pause button ahead of
                    // actual playback.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        // Playing does a full refresh, which sets the seek range and restarts the
                        // progress updater.
                        refreshPlayerState();
                        updatePlayButtons(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        startTitleBlink();
                        break;
                    case Stopped:
                        // The seek bar is looked up again here because onStop nulls it.
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopTitleBlink();
                        // The title is blanked unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so the row markers follow it.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.torlelor.SnoreSounds.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.torlelor.SnoreSounds.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.torlelor.SnoreSounds.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.torlelor.SnoreSounds.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track text. While stopped, new text blanks a title
                // that shows anything else. For example, stopped with title "Rain", the next text
                // gives "".
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlayerState.Stopped
                        && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            } else if ("com.torlelor.SnoreSounds.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.torlelor.SnoreSounds.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.torlelor.SnoreSounds.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Runs one background pass comparing cache entries for this playlist with the files on storage
     * and with playback, and returns whether the list needs a redraw. It reads the activity's
     * fields directly from the worker thread and checks isCancelled before each item.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio225689 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean needRedraw = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                String state = Environment.getExternalStorageState();
                // Read-only storage also counts as mounted, since checking that files exist only
                // needs read access.
                boolean mounted = (Environment.MEDIA_MOUNTED.equals(state)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));

                boolean download = DownloadPolicy.canDownload();

                if (activity.audioService != null) {
                    boolean playing =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // When another playlist is playing, an empty item is used so no track counts
                    // as current.
                    AudioItem playingMedia = (playing) ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String link = item.uri;
                            boolean currentTrack = false;

                            if (playingMedia != null
                                    && item.uri != null && playingMedia.uri != null) {
                                // Current-track matching ignores case after normalizing both uris.
                                currentTrack = (AudioItem.normalizeUri(item.uri).equalsIgnoreCase(
                                        AudioItem.normalizeUri(playingMedia.uri)));
                            }

                            if (activity.audioCacheService.isCached(link)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(link);
                                boolean fileExists = false;
                                CacheItem.Status status;
                                // An entry marked downloaded whose file is missing, or whose
                                // storage is unmounted, loses its keep flag.
                                if (cacheItem.downloaded) {
                                    fileExists =
                                            (mounted && activity.audioCacheService != null
                                                    && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                                    && (new File(
                                                    activity.audioCacheService.getFilePath(
                                                            cacheItem.fileName))).exists());
                                    if (!fileExists) {
                                        activity.audioCacheService.setKeep(link, false);
                                        needRedraw = true;
                                    }
                                } else {
                                    // An entry in DOWNLOADED status without the downloaded flag is
                                    // kept when its file exists, and reset to NONE when it does
                                    // not.
                                    if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                        fileExists =
                                                (mounted && activity.audioCacheService != null
                                                        && cacheItem.fileName != null
                                                        && cacheItem.fileName.length() > 0
                                                        && (new File(
                                                        activity.audioCacheService.getFilePath(
                                                                cacheItem.fileName))).exists());
                                        if (fileExists) {
                                            activity.audioCacheService.setKeep(link,
                                                    true);
                                        } else {
                                            activity.audioCacheService.setStatus(link,
                                                    CacheItem.Status.NONE);
                                        }
                                        needRedraw = true;
                                    }
                                }
                                status = cacheItem.status;
                                // Queued entries are pushed to download only when DownloadPolicy
                                // allows it right now.
                                if (download && status == CacheItem.Status.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.ensureDownloaded(item.uri);
                                    }
                                } else if (status == CacheItem.Status.PLAYING
                                        || status == CacheItem.Status.STREAMING) {
                                    // A playing or streaming mark left on a track that is not
                                    // current is changed to STOPPED.
                                    if (!playing || !currentTrack) {
                                        activity.audioCacheService.setStatus(link,
                                                CacheItem.Status.STOPPED);
                                        needRedraw = true;
                                    }
                                }
                            }
                            // The current track's status follows the service even when the track
                            // has no cache entry.
                            if (playing && currentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(link,
                                                CacheItem.Status.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(link,
                                                CacheItem.Status.PLAYING);
                                    }
                                    needRedraw = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(link,
                                            CacheItem.Status.PAUSED);
                                    needRedraw = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service, only the file checks run.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String link = item.uri;
                            if (activity.audioCacheService.isCached(link)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(link);
                                boolean fileExists = false;
                                if (cacheItem.downloaded) {
                                    fileExists =
                                            (mounted && activity.audioCacheService != null
                                                    && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                                    && (new File(
                                                    activity.audioCacheService.getFilePath(
                                                            cacheItem.fileName))).exists());
                                    if (!fileExists) {
                                        activity.audioCacheService.setKeep(link, false);
                                        needRedraw = true;
                                    }
                                } else {
                                    if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                        fileExists =
                                                (mounted && activity.audioCacheService != null
                                                        && cacheItem.fileName != null
                                                        && cacheItem.fileName.length() > 0
                                                        && (new File(
                                                        activity.audioCacheService.getFilePath(
                                                                cacheItem.fileName))).exists());
                                        if (fileExists) {
                                            activity.audioCacheService.setKeep(link,
                                                    true);
                                        } else {
                                            activity.audioCacheService.setStatus(link,
                                                    CacheItem.Status.NONE);
                                        }
                                        needRedraw = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return needRedraw;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;
            // Redraws only when something changed and the task was not cancelled.
            if (!isCancelled() && updated) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * ServiceConnection for the service that handles playback.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // The binder carries the service object in serviceRef.
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Refreshed before any playlist handover so the controls reflect the service as found.
            refreshPlayerState();
            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    if (audioService.getState() == AudioService.PlayerState.Paused) {
                        startTitleBlink();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, takes this screen's playlist
                // without autoplay.
                if (servicePlaylist == null
                        || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.pendingCommand = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // For the same playlist, the service's object is adopted, so the list and the
                    // service share one instance and its current index and state.
                    boolean sameId = playlist.isSamePlaylist(servicePlaylist);
                    if (sameId) {
                        playlist = servicePlaylist;
                        audioService.pendingCommand = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // A pending autoplay request runs now that the service is available, and is then
                // cleared.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Icons are refreshed after the handover because the mode lookups fall back to the
            // playlist and service.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {

        /*
         * This is called when the connection with the service has been
         * disconnected. Clean up.
         */
            serviceBound = false;
        }
    };

    /**
     * ServiceConnection for the audio cache service.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            // cacheBound marks that the connection arrived; unbinding in onStop resets it.
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // switch the service over to the shared cache file
            if (audioCacheService.cache != null) {
                if (!"audio_cache.dat".equals(audioCacheService.currentFileName)) {
                    // With no current file name, the shared file is switched in with the second
                    // argument true. Otherwise the current file is saved and unloaded first and
                    // the switch uses false.
                    if (audioCacheService.currentFileName == null || audioCacheService.currentFileName.length() <= 0) {
                        audioCacheService.switchCache("audio_cache.dat", true);
                    } else {
                        audioCacheService.saveCache(audioCacheService.currentFileName);
                        audioCacheService.unloadCache(audioCacheService.currentFileName);
                        audioCacheService.switchCache("audio_cache.dat", false);
                    }
                }
            } else {
                audioCacheService.switchCache("audio_cache.dat", false);
            }

            // merge this activity's own cache file into the shared one
            // The per-screen cache file is merged into the shared one and deleted, unless it is
            // already loaded or is the file currently in use.
            if (AudioCacheService.getCacheFor("Audio225689_cache.dat") == null
                    && !"Audio225689_cache.dat".equals(audioCacheService.currentFileName)) {
                Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
                intent.putExtra("com.torlelor.SnoreSounds.extra.FILENAME", "Audio225689_cache.dat");
                intent.putExtra("com.torlelor.SnoreSounds.extra.MERGE_AND_DELETE", true);
                audioCacheService.startService(intent);
            }
            // Each connection starts a new reconciliation pass; onStop cancels it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio225689.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // taskRef is cleared together with the bound flag.
            taskRef = null;
        }
    };

    private void refreshPlayerState() {
        // Looked up afresh each call because onStop and playTrack null the cached seek bar.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Without a service playing this playlist, the controls are reset to idle: seek bar
            // disabled, 0:00 times, no_track title, play button shown and no blinking.
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            seekBar.setEnabled(true);
            if (audioService.hasCurrentTrack()) {
                // Duration sets the seek range in the same unit as positions, so progress values
                // pass straight to seekTo.
                seekBar.setMax(audioService.getDuration());
                // The title is replaced unless a cached view already shows real text. Nulling
                // titleView, as playTrack does, forces the service's title in.
                if (!(titleView != null && statusText != null
                        && !statusText.equals(getString(R.string.no_track)))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = audioService.getDuration();
                // -1 means the duration is unknown, and 0:00 is shown instead.
                if (duration != -1) {
                    setTotalTime(TimeFormatter.format(duration));
                } else {
                    setTotalTime("0:00");
                }
                // Starts the once-a-second updater, which keeps itself going while the service
                // plays.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // A new listener is set on each refresh. Only user drags count, and they seek the
            // service only while it plays this playlist; the label updates either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStartTrackingTouch(SeekBar sb) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar sb) {
                }

                @Override
                public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }
            });
            updatePlayButtons(audioService.isPlaying());
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleImage = this.findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            // SHUFFLE keeps the current drawable and only takes the active tint; every other mode
            // resets the drawable and uses the inactive tint.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleImage.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleImage.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleImage.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleImage.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleImage.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatImage = this.findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            // One-track repeat uses the repeat-one drawable, and all-tracks repeat the plain one;
            // both in the active tint. Off and unknown modes use the plain drawable in the
            // inactive tint.
            switch (repeatMode) {
                case ONE_TRACK:
                    repeatImage.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    repeatImage.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatImage.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatImage.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    repeatImage.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatImage.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updatePlayButtons(boolean isPlaying) {
        // The pause button shows only while playing this playlist. Exactly one of the two buttons
        // is visible whenever both exist.
        boolean enabled = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = this.findViewById(R.id.play);
        }
        if (playButton != null) {
            if (enabled) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (enabled) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void showToast(final String msg) {
        // Empty or null messages are ignored.
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private void setTotalTime(String duration) {
        // The time labels are looked up once and then cached; a missing view makes the call a
        // no-op.
        if (totalTimeView == null) {
            totalTimeView = this.findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(duration);
        }
    }

    private void setCurrentTime(String duration) {
        if (currentTimeView == null) {
            currentTimeView = this.findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(duration);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when no title view exists, so later checks and saved state
        // still see the text.
        statusText = title;
        if (titleView == null) {
            titleView = this.findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void stopTitleBlink() {
        if (blinker != null) {
            // Does nothing until the current-time view has been looked up. Stopping always leaves
            // the label visible, so a pause never ends with it hidden.
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void startTitleBlink() {
        if (blinker != null) {
            // The running flag keeps a second call from posting a second chain of ticks. The first
            // tick comes after the blinker's delay.
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.runnable, blinker.delay);
                blinker.running = true;
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private boolean isPhoneSupported() {
        // A missing telephony manager counts as supported. Example: a tablet without a radio
        // reports PHONE_TYPE_NONE and gives false, which hides the ringtone entry and blocks
        // setting a ringtone.
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void ensureStoragePermission(int type, int index) {
        // Stored first because a granted permission may arrive later through the dialog or the
        // permission result, which then reads these fields.
        requestCode = type;
        requestArg = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; the permission is requested
                // again once the user accepts it.
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio225689.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        requestCode
                                );
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                requestCode = -1;
                                requestArg = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                requestCode = -1;
                                requestArg = -1;
                            }
                        };
                showPermissionDialog(message, okListener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type
                );
            }
        } else {
            // Permission already held: the action runs at once and the pending request is cleared.
            switch (type) {
                case 1:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // reset request state variables
            requestCode = -1;
            requestArg = -1;
        }
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener okListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // The parameter shadows the field, so the field is reset through this at the end. Cases 1
        // to 3 use the track index saved in requestArg, and an empty result, such as a cancelled
        // request, does nothing.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(requestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(requestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(requestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // reset request state variables
        this.requestCode = -1;
        this.requestArg = -1;
    }

    private void ensureSettingsPermission(int type, int index) {
        // Saved for onActivityResult, which resumes with the storage step after the system
        // settings screen returns with request code 50.
        requestCode = type;
        requestArg = index;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // create intent to go to permissions tab
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // Opens the write-settings page for this package.
                        intent.setData(Uri.parse("package:com.torlelor.SnoreSounds"));
                        Audio225689.this.startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        requestCode = -1;
                        requestArg = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                requestCode = -1;
                requestArg = -1;
            }
        };
        showPermissionDialog(message, okListener, cancelListener);
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Before API level 23 the grant is not needed and counts as held.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    @Override
    public void onActivityResult(int request, int result, Intent data) {
        switch (request) {
            case 50:
                // Returning from settings continues with the storage permission only if the grant
                // was given and a request is still pending. Otherwise the request is dropped.
                if (canWriteSettings()) {
                    if (requestCode != -1 && requestArg != -1) {
                        ensureStoragePermission(requestCode, requestArg);
                    }
                } else {
                    requestCode = -1;
                    requestArg = -1;
                }
                break;
        }

        super.onActivityResult(request, result, data);
    }

    private void setAsRingtone(int index, int type) {
        // Only fully mounted, writable external storage allows this.
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item =
                        (playlist.isValidIndex(index))
                                ? playlist.getItem(index)
                                : null;
                if (item != null) {
                    // Live streams cannot become a ringtone, notification or alarm sound, and a
                    // message names the type that was refused.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (!isPhoneSupported()
                                && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // The service receives the item, the playlist's asset folder and the
                            // ringtone type. Its answer arrives as a RINGTONE_SET or ERROR local
                            // broadcast.
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                            serviceIntent.putExtra("com.torlelor.SnoreSounds.SetRingtoneService.AUDIO_ITEM", item);
                            serviceIntent.putExtra("com.torlelor.SnoreSounds.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                            serviceIntent.putExtra("com.torlelor.SnoreSounds.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(serviceIntent);
                        }
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast
                    .makeText(
                            this,
                            getString(R.string.unable_to_set_no_external_storage,
                                    getRingtoneTypeName(type)),
                            Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int type) {
        String label = null;
        // Callers pass only the three RingtoneManager types; any other value throws
        // IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: "
                        + String.valueOf(type));
        }
        return label;
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * BroadcastReceiver to handle broadcasts from {@link SetRingtoneService}
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.torlelor.SnoreSounds.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.torlelor.SnoreSounds.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * One checker is shared by every instance of this class.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private static String getEventPrefix() {
        // Lowercases the literal, giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

}
