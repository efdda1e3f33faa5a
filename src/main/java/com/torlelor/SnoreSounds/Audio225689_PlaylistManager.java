/*
 * Loads, expands and saves a Playlist on an IntentService worker thread, one intent at a time, and
 * reports each outcome by local broadcast. The current playlist lives in a static field shared
 * with the rest of the package. LOAD fills it, EXPAND rebuilds it with tracks from string-array
 * resources, and SAVE writes it out. Every status change is also written to private
 * SharedPreferences, so getStatus and the isX helpers can read progress from other components.
 * Cancellation arrives on the main thread through onStartCommand and flags the running loader or
 * expander so the worker thread notices it.
 */
package com.torlelor.SnoreSounds;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio225689_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.torlelor.SnoreSounds.Audio225689.PlaylistManager.";
	private static final String BROADCAST_PREFIX = "com.torlelor.SnoreSounds.Audio225689.PlaylistManager.broadcast.";
	
    private static final String EXTRA_PREFIX = "com.torlelor.SnoreSounds.PlaylistManager.extra.";

    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	private static final String PLAYLIST_MANAGER = "com.torlelor.SnoreSounds.Audio225689.PlaylistManager";
	private static final String PLAYLIST_MANAGER_STATUS = "STATUS";
    
    /**
     * Static, so it outlives any one service instance while the process lives, and other package
     * code reads and replaces it through the two accessors.
     */
    private static Playlist loadedPlaylist = null;
    
    static void setLoadedPlaylist(Playlist pl) {
    	loadedPlaylist = pl; 
    }
    
    static Playlist getLoadedPlaylist() {
    	return loadedPlaylist;
    }
    
    /**
     * These are volatile because the worker thread writes them while onStartCommand and onDestroy
     * read or change them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistFile playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * It is only ever set to true, so every intent handled later by the same instance is treated
     * as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    
	public Audio225689_PlaylistManager() {
		super("Audio225689_PlaylistManager");
	}
	
    @Override
    public void onCreate() {
    	super.onCreate();
    	broadcaster = LocalBroadcastManager.getInstance(this);
    }
	
    @Override
    public void onDestroy() {
    	// A loader that is writing a save is not flagged, so destroying the service does not mark
    	// a save in progress as cancelled.
    	if (status != PlaylistStatus.SAVING && playlistLoader != null &&
    			((playlistLoader.state == Playlist.PlaylistFile.PlaylistFileState.PENDING) ||
				(playlistLoader.state == Playlist.PlaylistFile.PlaylistFileState.RUNNING))) {
			playlistLoader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
    	}
    	if (playlistExpander != null &&
    			((playlistExpander.state == Playlist.PlaylistBuilder.PlaylistExpanderState.PENDING) ||
   				(playlistExpander.state == Playlist.PlaylistBuilder.PlaylistExpanderState.RUNNING))) {
				this.playlistExpander.cancel();
   		}
        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
            final String action = intent.getAction();
    		if (ACTION_CANCEL.equals(action)) {
    			cancelled = true;
    			if (playlistLoader != null) {
    				playlistLoader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
    			}
    			if (playlistExpander != null) {
    				playlistExpander.cancel();
    			}
    			stopSelf();
    		}
    	}
    	return super.onStartCommand(intent, flags, startId);
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
            final String action = intent.getAction();
		
			if (ACTION_LOAD.equals(action)) {
				
				// LOADING is persisted before any work, so isLoadingOrExpanding reports it to
				// other components during the load.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default maximum age is one day.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
	
				final Playlist pl = loadPlaylist(filename, maxAgeMillis);
			
				// Cancellation is checked after loadPlaylist returns and wins over any result it
				// produced.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (pl != null) {
					// broadcast PlaylistLoaded
					if (pl != null) {
		    			Intent i = new Intent();
		    			i.setAction(BROADCAST_PLAYLIST_LOADED);
		    			i.addCategory(Intent.CATEGORY_DEFAULT);
		    			// The static field is set before the broadcast, so receivers can fetch the
		    			// playlist through getLoadedPlaylist.
		    			loadedPlaylist = pl;
		    			i.putExtra(EXTRA_FILENAME, filename);
		    			i.putExtra(EXTRA_PLAYLIST_ID, pl.id);
		    			broadcaster.sendBroadcast(i);
					}
				} else {
	    			Intent i = new Intent();
	    			i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	    			i.addCategory(Intent.CATEGORY_DEFAULT);
	    			// The status here is the reason loadPlaylist left behind: STALE, NOT_FOUND or
	    			// ERROR_LOADING.
	    			i.putExtra(EXTRA_STATUS, status.name());
	    			i.putExtra(EXTRA_FILENAME, filename);
	    			broadcaster.sendBroadcast(i);
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The loaded playlist is read once, so the id and fields used below all come from
				// the same instance.
				Playlist oldPlaylist = loadedPlaylist;
				Playlist newPlaylist = null;
				if (oldPlaylist != null){
					final String playlistId = oldPlaylist.id;
					final int filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					final boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A null filename passes this test, but savePlaylist then rejects it and
					// reports ERROR_SAVING.
					final boolean save = !("".equals(filename)) && saveAfterExpanding;
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					}	else
					if (oldPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							playlistExpander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
							if (playlistExpander != null) {
								String[] files = res.getStringArray(filesArrayId);
								String[] titles = res.getStringArray(titlesArrayId);
								String[] descriptions = res.getStringArray(descriptionsArrayId);
								String[] trackTypes = res.getStringArray(typesArrayId);
								// The builder keeps the old playlist's id and name and takes its
								// header, lastChange, version and settings, so the rebuilt
								// playlist carries them over.
								playlistExpander.header = oldPlaylist.header;
								playlistExpander.lastChange = oldPlaylist.lastChange;
								playlistExpander.version = oldPlaylist.version;
								playlistExpander.settings = oldPlaylist.settings;
								newPlaylist = playlistExpander.addTracks(files, titles,
				    					descriptions,
				    					trackTypes).build();
							}
						}
					}
					
					// A cancel that lands during the build wins over a built playlist, and the
					// result is dropped.
					if ((playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}	else
					if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told about the old playlist before the static field is
						// replaced by the new one.
						AudioService.onPlaylistExpanded(oldPlaylist);
			    		if (newPlaylist != null) {
			    			final Intent i = new Intent();
			    			i.setAction(BROADCAST_PLAYLIST_EXPANDED);
			    			i.addCategory(Intent.CATEGORY_DEFAULT);
			    			loadedPlaylist = newPlaylist;
			    			i.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
			    			broadcaster.sendBroadcast(i);
			    		}
			    		// Saving comes after the EXPANDED broadcast, so the persisted status then
			    		// moves on to SAVED or ERROR_SAVING.
			    		if(save){
			    			savePlaylist(newPlaylist, filename);
			    		}
					}	else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}	else {
					// With no playlist loaded there is nothing to expand, so the error broadcast
					// carries neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current; if none is loaded, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(loadedPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {

			}
		}
	}
	
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	Playlist pl = null;
        // A new loader is made for each load and kept in the field so onStartCommand and onDestroy
        // can cancel it.
        playlistLoader = new Playlist.PlaylistFile();
        if (playlistLoader != null) {
	        try {
	        	// The time is taken before loading, so time spent reading the file does not count
	        	// toward the playlist's age.
	        	long now = System.currentTimeMillis();
	        	playlistLoader.load(this, filename);
	        	// A cancelled load returns null and leaves the status to the caller; a failed one
	        	// returns null as ERROR_LOADING.
	        	if (!playlistLoader.isCancelled() && playlistLoader.state != Playlist.PlaylistFile.PlaylistFileState.FAILED) {
	        		long age = now - playlistLoader.timestamp;
	        		// A negative age means the wall-clock time was changed;
	        		// treat the playlist as stale then.
	        		if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
	        			setStatus(PlaylistStatus.STALE);
	        		} else {
	        			pl = new Playlist(playlistLoader, this);
	        			setStatus(PlaylistStatus.FRESH);
	        			AudioService.onPlaylistLoaded(pl);
	        		}
	        	} else if (playlistLoader.state == Playlist.PlaylistFile.PlaylistFileState.FAILED) {
	        		setStatus(PlaylistStatus.ERROR_LOADING);
	        	}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to report NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }
        return pl;
    }
    
    private void savePlaylist(Playlist pl, String filename) {
		// Success returns early. A null playlist, an empty or null filename, or an IOException all
		// fall through to ERROR_SAVING and an error broadcast.
		if (pl != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
	        // The field now holds the saving loader, which onDestroy leaves alone while the status
	        // is SAVING.
	        playlistLoader = new Playlist.PlaylistFile(pl);
	        if(playlistLoader == null) return; 
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}			
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }
    
    private void setStatus(PlaylistStatus s) {
	    status = s;
	    saveStatus(PLAYLIST_MANAGER_STATUS, status);
    }
    
    private void saveStatus(String key, PlaylistStatus value) {
    	SharedPreferences preferences = getSharedPreferences(PLAYLIST_MANAGER, Context.MODE_PRIVATE);
    	if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
    	        editor.putString(key, value.name());
    	        // commit writes synchronously, so a getStatus call from another component right
    	        // after sees the new value.
    	        editor.commit();
            }
    	}
    }
    
    /**
     * Returns UNKNOWN if no status was ever stored. valueOf throws IllegalArgumentException if the
     * stored name matches no enum constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PLAYLIST_MANAGER, Context.MODE_PRIVATE);
    	if (preferences != null && preferences.contains(PLAYLIST_MANAGER_STATUS)) {
    	    status = PlaylistStatus.valueOf(preferences.getString(PLAYLIST_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name()));
    	}
        return status;
    }
    
    static boolean isExpanding(ContextWrapper context) {
    	return (getStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	final PlaylistStatus status = getStatus(context);
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }    
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	final PlaylistStatus status = getStatus(context);
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }    
    
    static Intent createLoadIntent(Context context, String filename) {
		// An explicit intent aimed at this service, so only it receives the LOAD action.
		Intent i = new Intent(ACTION_LOAD, null, context, Audio225689_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);	// 0: load regardless of age
		return i;
    }
    
    private void broadcastSaved(String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(i);
    }

    /**
     * The current status is always included; the filename and playlist id are added only when
     * non-null.
     */
    private void broadcastError(String filename, String playlistID) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcaster.sendBroadcast(i);
    }
    
    public static String getActionPrefix() {
    	return ACTION_PREFIX;
    }
}
