/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus in the
 * volatile field and in private SharedPreferences, so the static readStatus helpers can check
 * progress from other components. A loaded or expanded playlist is stored in the static
 * sharedPlaylist and handed to AudioService; expand and save read that reference, so they need an
 * earlier load or setSharedPlaylist call. Cancel intents are acted on in onStartCommand, which
 * sets the cancelled flag, cancels the current loader and expander, then stops the service.
 */
package com.ObviLio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio610214_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX = "com.ObviLio.Audio610214.PlaylistManager.";
	/**
	 * Extra keys use this shorter prefix, unlike action and broadcast names, so senders and
	 * receivers must use these constants rather than rebuilding the strings.
	 */
	private static final String EXTRA_PREFIX = "com.ObviLio.PlaylistManager.";
	private static final String PREFS_NAME = "com.ObviLio.Audio610214.PlaylistManager";
	private static final String ACTION_LOAD = ACTION_PREFIX+"action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX+"action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL";

	private static final String STATUS = "STATUS";
	
	//Broadcasts sent.
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX+"broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX+"broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX+"broadcast.ERROR";
	
	private static final String FILES_RES_ID = EXTRA_PREFIX+"extra.FILES_RES_ID";
	private static final String TITLES_RES_ID = EXTRA_PREFIX+"extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID = EXTRA_PREFIX+"extra.TRACK_TYPES_RES_ID";
	private static final String FILENAME = EXTRA_PREFIX+"extra.FILENAME";
	private static final String MAX_AGE_MILLISECS = EXTRA_PREFIX+"extra.MAX_AGE_MILLISECS";
	private static final String SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"extra.SAVE_AFTER_EXPANDING";
	private static final String PLAYLIST_ID = EXTRA_PREFIX+"extra.PLAYLIST_ID";
	private static final String STATUS_EXTRA = EXTRA_PREFIX+"extra.STATUS";
	//in milliseconds
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24*60*60*1000;

	/**
	 * Static, so it outlives each request and each service instance and lets later expand and save
	 * intents work on the last loaded or expanded playlist.
	 */
	private static Playlist sharedPlaylist;
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onDestroy and broadcastError read it while the worker thread changes it
	 * through setStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and mark this loader
     * cancelled while the worker thread may still be using it.
     */
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

	public Audio610214_PlaylistManager() {
		super("Audio610214_PlaylistManager");
	}

	//A max age of zero loads the playlist from the file whatever its age.
	static Intent createLoadIntent(Context context, String filename) {
		Intent serviceLoadIntent = new Intent(ACTION_LOAD, null, context, Audio610214_PlaylistManager.class);
		serviceLoadIntent.putExtra(FILENAME, filename);
		serviceLoadIntent.putExtra(MAX_AGE_MILLISECS, 0L);
		return serviceLoadIntent;
	}
	
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}
	
	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}
	
	/**
	 * Returns a playlist only when the file opens and its timestamp is within maxAgeMilliseconds.
	 * Otherwise it returns null and leaves STALE, NOT_FOUND or ERROR_LOADING in status for the
	 * caller's broadcast.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist p = null;
		store = new Playlist.PlaylistLoader();
		
		if(store != null) {
			try {
				long timeCallStarted = System.currentTimeMillis();
				store.open(this, filename);
				if(!store.isCancelled() && !store.hasFailed()) {
					long millisecondsSinceLastUpdated = timeCallStarted - store.timestamp;
					// Example: a call started at 100,000,000 with a stored timestamp of 10,000,000
					// gives an age of 90,000,000, above the 86,400,000 default, so the file counts
					// as STALE and is not read. A timestamp ahead of the clock gives a negative
					// age and is also STALE. A max age of 0 skips the check.
					if(maxAgeMilliseconds > 0 && (millisecondsSinceLastUpdated < 0 || millisecondsSinceLastUpdated > maxAgeMilliseconds)) {
						//set status to stale playlist
						setStatus(status.STALE);
					} else {
						p = store.read(this);
						setStatus(status.FRESH);
					}		
				} else if(store.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(status.NOT_FOUND);
			}
			catch (IOException ie) {
				ie.printStackTrace();
				setStatus(status.ERROR_LOADING);
			}
		}
		
		return p;
	}
	
	/**
	 * Stores the status in memory and persists it, so status-reading helpers in other components
	 * see it as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		putStatus(STATUS, newStatus);
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * A null playlist or a null or empty filename skips saving and falls through to ERROR_SAVING
	 * and an error broadcast. A successful save returns early after broadcasting SAVED.
	 */
	private void savePlaylist(Playlist p, String filename) {
		if(p != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			store = new Playlist.PlaylistLoader(p);
			if(store == null) {
				return;
			}
			try {
				store.save(this, filename);
				setStatus(status.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored. A stored string that is not a PlaylistStatus
	 * constant name makes Enum.valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;		
		SharedPreferences sp = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);		
		if(sp != null && sp.contains(STATUS)) {
			status = PlaylistStatus.valueOf(sp.getString(STATUS, PlaylistStatus.UNKNOWN.name()));			
		}
		
		return status;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;		
	}
	
 	/**
 	 * EXPANDING counts as loading as well.
 	 */
 	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
 	
 	@Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
 	
 	/**
 	 * A loader is left alone while status is SAVING, so a save in progress is not marked
 	 * cancelled. Pending or running load and expand work is cancelled.
 	 */
 	@Override
 	public void onDestroy() {
 		if(status != PlaylistStatus.SAVING && store != null) {
 			if(store.isPending() || store.isRunning()) {store.state = Playlist.PlaylistLoader.FileState.CANCELLED;}
 		}
 		if(expander != null) {
 			if(expander.isPending() || expander.isRunning()) {expander.cancel();}
 		}
 		super.onDestroy();
 	}
	
	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if(sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if(editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, unlike apply, so the stored status is current
				// before the worker thread moves on.
				editor.commit();
			}
		}
	}
	
	/**
	 * The status extra carries the current status, so callers must set the failure status before
	 * calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(STATUS_EXTRA, status.name());
		if(filename != null) {intent.putExtra(FILENAME, filename);}
		if(playlistId != null) {intent.putExtra(PLAYLIST_ID, playlistId);}		
		broadcastManager.sendBroadcast(intent);
	}
	
 	@Override 	
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted first so isLoading reports true during the read.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(FILENAME);
				long maxAgeMilliseconds = intent.getLongExtra(MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				// Without a file name nothing can be loaded, so report an error.
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist p = loadPlaylist(filename, maxAgeMilliseconds);
				// A cancel from onStartCommand may arrive while the load runs, so cancellation is
				// checked after loading and overrides any result.
				boolean isCancelled = cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled());
				if(isCancelled) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					if(p != null) {
							AudioService.onPlaylistLoaded(p);
							Intent msg = new Intent();
							msg.setAction(BROADCAST_PLAYLIST_LOADED);
							msg.addCategory(Intent.CATEGORY_DEFAULT);
							this.sharedPlaylist = p;
							msg.putExtra(FILENAME, filename);
							msg.putExtra(PLAYLIST_ID, p.id);
							broadcastManager.sendBroadcast(msg);
					} else {
							Intent msg = new Intent();
							msg.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							msg.addCategory(Intent.CATEGORY_DEFAULT);
							// When no playlist was read, this status tells receivers why, for
							// example STALE or NOT_FOUND.
							msg.putExtra(STATUS_EXTRA, status.name());
							msg.putExtra(FILENAME, filename);
						
						broadcastManager.sendBroadcast(msg);
					}
				}
				
			/* Expands the playlist and optionally saves it to the file named by the 'filename' 
			 * parameter.
			 */
			} else if (ACTION_EXPAND.equals(action)) {				
				setStatus(PlaylistStatus.EXPANDING);
				String playlistId = null;
				Playlist p = null;
				// Expansion builds on the last loaded or expanded playlist. Without one it jumps
				// to ERROR_EXPANDING with no playlist id.
				Playlist source = sharedPlaylist; 
				boolean saveAfterExpanding = false;	
				if(source != null) {
					playlistId = source.id; //store in a local variable so it can be broadcast at the end of this method.
					int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(FILENAME);
					// A null filename also passes the empty-string test. If the save flag is set,
					// savePlaylist then rejects the null name and reports ERROR_SAVING.
					saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);							

					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					} else {
						Resources res = null;
						
						if(source != null && (res = getResources())!= null) {	
							expander = new Playlist.PlaylistExpander(source.id, source.name);								
							if(expander != null) {
								String files[] = res.getStringArray(filesResId);
								String titles[] = res.getStringArray(titlesResId);
								String descriptions[] = res.getStringArray(descriptionsResId);
								String trackTypes[] = res.getStringArray(trackTypesResId);
								// The expander starts from the source playlist's track arrays, and
								// addTracks appends the resource arrays before build produces the
								// new playlist.
								expander.files = source.files;
								expander.titles = source.titles;
								expander.descriptions = source.descriptions;
								expander.trackTypes = source.trackTypes;									
								p = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
						
					// The expander may be cancelled from the main thread during addTracks or
					// build, so this check comes after building and discards any result.
					if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);							
						return;
					} else {
					    if(p != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(p);	
							if(p != null) {										
								Intent msg = new Intent();
								msg.setAction(BROADCAST_PLAYLIST_EXPANDED);
								msg.addCategory(Intent.CATEGORY_DEFAULT);
								this.sharedPlaylist = p;
								msg.putExtra(PLAYLIST_ID, p.id);
								broadcastManager.sendBroadcast(msg);
							}	
							// Saving after the expanded broadcast means status goes EXPANDED, then
							// SAVING, then SAVED or ERROR_SAVING.
							if(saveAfterExpanding) {
								savePlaylist(p, filename);
							}									
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if(ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever sharedPlaylist holds now. If no playlist has been loaded or set,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(sharedPlaylist, intent.getStringExtra(FILENAME));
			} else if(ACTION_CANCEL.equals(action)) {
				//Cancelling is handled in onStartCommand.
			}
		}
	}
	
 	/**
 	 * Runs on the main thread before the intent is queued, so a cancel can reach work already
 	 * running in onHandleIntent. The cancel intent is still passed to super and later reaches
 	 * onHandleIntent, which does nothing with it.
 	 */
 	@Override	
 	public int onStartCommand(Intent intent, int flags, int startId) {
 		
		if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// cancelled is never cleared, so it stays set for the rest of this service instance.
			cancelled = true;
			if(store != null) {store.state = Playlist.PlaylistLoader.FileState.CANCELLED;}
			if(expander != null) {expander.cancel();}
			stopSelf();
		}
		
 		return super.onStartCommand(intent, flags, startId);
 	}
 	
}
