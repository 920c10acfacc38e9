/*
 * An IntentService that loads a playlist from a file, appends tracks from string-array resources
 * to the current playlist, and saves playlists, handling one intent at a time on its worker
 * thread. Each step records a PlaylistStatus both in a field and in SharedPreferences, so other
 * components can poll it through readStatus and the is* helpers. Each outcome goes out as a local
 * broadcast carrying the filename, the playlist id or the status. The static currentPlaylist is
 * shared state: successful load and expand broadcasts replace it, and expand and save read it.
 * Cancel intents skip the queue in onStartCommand and set flags that the worker checks between
 * steps.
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

public class Audio459083_PlaylistManager extends IntentService {
	/**
	 * Also names the SharedPreferences file that holds the status, so changing it makes readStatus
	 * look in a different file.
	 */
	private static final String PACKAGE_NAME = "com.ObviLio.Audio459083.PlaylistManager";

	private static final String EXTRA_PACKAGE_NAME = "com.ObviLio.PlaylistManager";

	private static final String ACTION_PREFIX = PACKAGE_NAME + ".";

	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX	+ "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX	+ "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	static final String EXTRA_FILENAME = EXTRA_PACKAGE_NAME + ".extra.FILENAME";
	static final String EXTRA_FILES_RES_ID = EXTRA_PACKAGE_NAME + ".extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PACKAGE_NAME + ".extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PACKAGE_NAME + ".extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PACKAGE_NAME + ".extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PACKAGE_NAME + ".extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PACKAGE_NAME + ".extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = EXTRA_PACKAGE_NAME + ".extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PACKAGE_NAME + ".extra.PLAYLIST_ID";

	private static final String STATUS_KEY = "STATUS";
	//one day
	private static final long DEFAULT_MAX_AGE = 86400000L;
	
	/**
	 * Static, so it outlives each service instance and is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist. Only setCurrentPlaylist and the loaded and
	 * expanded broadcasts replace it.
	 */
	private static Playlist currentPlaylist;
    
    /**
     * Volatile because onStartCommand and onDestroy read and write shared fields on the main
     * thread while onHandleIntent runs on the worker thread. Broadcasts copy it into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    //expands the current playlist with the tracks listed in resource arrays
    private volatile Playlist.PlaylistExpander expander;
    //reads and writes playlist files
    private volatile Playlist.PlaylistLoader loader;
    //determines whether any operations should be cancelled
    private volatile boolean cancelled;
    /**
     * Set in onCreate, and every broadcast helper uses it, so no broadcast may be sent before
     * onCreate.
     */
    private LocalBroadcastManager broadcastManager;
	
    public Audio459083_PlaylistManager(){
		super("Audio459083_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the freshness check in loadPlaylist, so an intent built here loads
	 * the file however old it is. Intents that omit the extra fall back to one day.
	 */
	static Intent newLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio459083_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
    
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

    @Override
    public void onCreate() {
    	super.onCreate();
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }

	@Override
    public void onDestroy() {
    	//if a playlist is being saved, don't stop the thread during this process
    	if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending())){
    		loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
    	}
    	if ((expander != null) && (expander.isRunning() || expander.isPending())){
			expander.cancel();
    	}
    	super.onDestroy();
    }
    
	@Override
	protected void onHandleIntent(Intent intent) {
		// Only LOAD, EXPAND and SAVE are acted on. A CANCEL intent that reaches this queue falls
		// through with no effect, because onStartCommand has already handled it.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)){
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
				// A null or empty name fails at once with ERROR_LOADING, and no loader is created.
				if ((filename == null) || "".equals(filename)){
					setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
				}
				else{
					//attempt to load playlist from disk, unless it's very old
					final Playlist playlist = loadPlaylist(filename, maxAge);
					//don't proceed if cancellation was requested or the loader or expander was cancelled
					if (!cancelled
							&& ((loader == null) || !loader.isCancelled())
							&& ((expander == null) || !expander.isCancelled())){
						if (playlist != null) {
							// AudioService is told first; broadcastPlaylistLoaded then makes the
							// playlist current, so receivers of the broadcast can already get it
							// through getCurrentPlaylist.
							AudioService.onPlaylistLoaded(playlist);
							broadcastPlaylistLoaded(filename, playlist);
						}
						else {
							// The status left by loadPlaylist goes out in EXTRA_STATUS, so
							// receivers can tell why nothing was loaded.
							broadcastPlaylistNotLoaded(filename);
						}
					}
					else{
						// Any playlist that was read is discarded, and the status becomes
						// CANCELLED_LOADING.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)){
				setStatus(PlaylistStatus.EXPANDING);
				// Takes a local snapshot of the shared static, so a later setCurrentPlaylist call
				// does not change which playlist this intent expands.
				final Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					Playlist expandedPlaylist = null;
					// Kept so that error broadcasts name the playlist being expanded even when no
					// expanded playlist was built.
					final String expandedPlaylistId = playlist.id;
					
					// All four array ids must be supplied: a missing extra gives 0, which
					// getStringArray cannot resolve, and it throws Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving happens only with a non-empty filename and the flag set. For example,
					// "a.pls" with true saves the expanded playlist there, and "" never saves. A
					// null name still reaches savePlaylist and ends in ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) ?	intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
					// A cancel that arrived before this point stops the work before any expander
					// is created.
					if (this.cancelled){
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, playlist.id);
	                	return;
					}
					else if (playlist != null){
						final Resources res = getResources();
						if (res != null) {
							// Stored in the field before use, so a cancel from onStartCommand or
							// onDestroy can reach it while addTracks runs.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								final String[] filenames = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] modes = res.getStringArray(trackTypesResId);
								// The expander starts from the current playlist's four arrays. The
								// arrays read from resources are then passed to addTracks, and
								// build returns the result.
								expander.files = playlist.files; 
								expander.titles = playlist.titles;
								expander.descriptions = playlist.descriptions;
								expander.trackTypes = playlist.trackTypes;
								expandedPlaylist = expander.addTracks(filenames, titles, descriptions, modes).build();
							}
						}
					}
					//don't proceed if the expander was cancelled
		        	if (((expander != null) && expander.isCancelled())){
		    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandedPlaylistId);
		    		}
		        	else{
		        		if (expandedPlaylist != null) {
			    			setStatus(PlaylistStatus.EXPANDED);
			    			// The order is status, then AudioService, then the broadcast that
			    			// makes the playlist current, then the optional save. That save
			    			// overwrites the status with SAVING and then SAVED or ERROR_SAVING.
			    			AudioService.onPlaylistExpanded(expandedPlaylist);
			    			broadcastPlaylistExpanded(expandedPlaylist);
			    			if (saveAfterExpanding){
			    				savePlaylist(expandedPlaylist, filename);
			    			}
		        		}
		        		else {
		        			// Reached when getResources returned null or build returned null.
		        			setStatus(PlaylistStatus.ERROR_EXPANDING);
		        			broadcastError(null, expandedPlaylistId);
		        		}
		        	}
				}
			}
			else if (ACTION_SAVE.equals(action)){
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current when the intent is handled, not when it was
				// sent. A null current playlist or a missing filename ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
		}
	}
	
    /**
     * Replaces the loader field with one that holds the playlist, so onDestroy can see it; because
     * the status stays SAVING throughout, onDestroy leaves the save running. Success broadcasts
     * PLAYLIST_SAVED, while an IOException falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename){
    	if ((playlist == null) || (filename == null) || "".equals(filename)){
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
			return;
		}
    	
    	setStatus(PlaylistStatus.SAVING);
    	loader = new Playlist.PlaylistLoader(playlist);
    	if (loader != null){
    		try {
    			loader.save(this, filename);
    			setStatus(PlaylistStatus.SAVED);
    			broadcastPlaylistSaved(filename);
    			return;
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
    	}
    	
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
    }
    
    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or failed. A cancelled
     * loader leaves the status at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge){
    	Playlist playlist = null;
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null){
    		try {
    			// The time is read before open, so the age is measured from the moment loading
    			// began.
    			final long now = System.currentTimeMillis();
    			loader.open(this, filename);
    			if (!loader.isCancelled() && !loader.hasFailed()){
    				final long age = now - loader.timestamp;
    				//if a maximum age was specified, verify that the loaded playlist is fresh enough
    				if ((maxAge <= 0) || ((age <= maxAge) && (age >= 0))){
						playlist = loader.read(this);
    				}
    				else{
    					setStatus(PlaylistStatus.STALE);
    					return playlist;
    				}
    				// FRESH is set after read even if read returned null, and a successful load
    				// keeps this status.
    				setStatus(PlaylistStatus.FRESH);
    			}
    			else if (loader.hasFailed()){
    				setStatus(PlaylistStatus.ERROR_LOADING);
    			}
    			return playlist;
    		} catch (FileNotFoundException e) {
            	// A missing file is reported as NOT_FOUND, separate from other I/O errors, which
            	// become ERROR_LOADING.
            	setStatus(PlaylistStatus.NOT_FOUND);
            	return playlist;
    		} catch (IOException e) {
    			e.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}
    	return playlist;
    }
    
    private void setStatus(PlaylistStatus status){
    	this.status = status;
		// Every change is mirrored to SharedPreferences with a synchronous commit, so readStatus
		// in other components sees it as soon as this returns.
		saveStatus(STATUS_KEY, status);
    }
    
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void saveStatus(String key, PlaylistStatus newStatus) {
		SharedPreferences prefs = getSharedPreferences(PACKAGE_NAME, MODE_PRIVATE);
		if (prefs != null){
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null){
				editor.putString(key, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when the key or the preferences are absent. A stored name goes through
	 * valueOf, which throws IllegalArgumentException if the text is not a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		final PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PACKAGE_NAME, MODE_PRIVATE);
		return (prefs != null) && prefs.contains(STATUS_KEY)
				? PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name())) : status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so during an expansion both
	 * return true.
	 */
	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Sent for every failure and cancellation, which receivers tell apart by EXTRA_STATUS. The
	 * filename and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String expandedPlaylistId) {
		Intent intent = new Intent();
		intent.setAction(Audio459083_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null){
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (expandedPlaylistId != null){
			intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(Audio459083_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The shared current playlist changes here, so a loaded playlist becomes current only
			// when its broadcast is built.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		final Intent intent = new Intent();
		intent.setAction(Audio459083_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {
		if (expandedPlaylist != null) {
			Intent intent = new Intent();
			intent.setAction(Audio459083_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// As with loads, the expanded playlist becomes current here, after AudioService has
			// been notified.
			currentPlaylist = expandedPlaylist;
			intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(Audio459083_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		//handle cancel requests immediately instead of queueing them behind running work
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())){
			// Read by the load and expand branches of onHandleIntent.
			cancelled = true;
			if (loader != null) loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
			if (expander != null) expander.cancel();
			// Asks the service to stop; onDestroy then runs its own checks on any loader or
			// expander that is still active.
			stopSelf();
		}
		
		// The cancel intent is still passed on, so it is queued like the others and ignored by
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	} 
}
