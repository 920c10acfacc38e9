/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every status change is kept in a volatile field
 * for this instance and committed to private shared preferences, so the static helpers readStatus,
 * isLoading, isExpanding and isBusy can query it from other components. A load passes its result
 * to AudioService and stores it in the static lastPlaylist. Expand and save both start from
 * lastPlaylist, so a load or expand must come first. A cancel intent is caught in onStartCommand
 * on the main thread, which sets a flag and cancels the active loader or expander; onHandleIntent
 * checks these once the work returns.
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

/**
 *  Handles loading, expanding and saving playlists.
 */
public class Audio469753_PlaylistManager extends IntentService {
	
	// Intent actions
	private static final String ACTION_LOAD = "com.ObviLio.Audio469753.PlaylistManager.action.LOAD";
    private static final String ACTION_CANCEL = "com.ObviLio.Audio469753.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.ObviLio.Audio469753.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.ObviLio.Audio469753.PlaylistManager.action.SAVE";
    
    // Intent broadcasts
    private static final String BROADCAST_PLAYLIST_LOADED = "com.ObviLio.Audio469753.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ObviLio.Audio469753.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.ObviLio.Audio469753.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.ObviLio.Audio469753.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.ObviLio.Audio469753.PlaylistManager.broadcast.ERROR";
    
    // Intent extras
    private static final String EXTRA_FILENAME = "com.ObviLio.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ObviLio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.ObviLio.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.ObviLio.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ObviLio.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ObviLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ObviLio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ObviLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.ObviLio.PlaylistManager.extra.STATUS"; 
    
    /**
     * 24 * 3600 * 1000 = 86,400,000, which fits in an int before widening to long. It is used only
     * when a load intent carries no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 3600 * 1000; // 1 day in milliseconds
    
    /**
     * Written on the worker thread and read by onDestroy and broadcastError, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Shared with the main thread so onStartCommand and onDestroy can cancel whatever load or save
     * is in progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Never reset, so once a cancel arrives, later load or expand intents handled by this instance
     * also end as cancelled.
     */
    private volatile boolean cancelled;
    
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Static, so it outlives a single service instance; it is set after a successful load or
     * expand and read by expand and save.
     */
    private static Playlist lastPlaylist;

    
    /**
     *  Create a PlaylistManager intent to load a playlist from local storage.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null,
                              context, Audio469753_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the age check in loadPlaylist, so a playlist loaded through this
        // intent is never reported as STALE.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }
    
    

    /**
     *  Load a playlist from a file in local storage.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Stays null unless the file is fresh and read without error; a cancelled open leaves the
        // status unchanged and returns null.
        Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
	        try { 
	        	// Captured before opening, so the age is measured from the moment the load
	        	// started.
	        	long now = System.currentTimeMillis();
	            loader.open(this, filename);
	            // If the read failed, ERROR_LOADING is set; if it was cancelled, no status is set
	            // here and null is returned.
	            if (loader.hasFailed()) {
	            	setStatus(PlaylistStatus.ERROR_LOADING);
	            }
	            if (!loader.isCancelled() && !loader.hasFailed()) {
		        	// Example: with maxAgeMillisecs 86,400,000 and a timestamp 90,000,000 ms
		        	// before now, age exceeds the limit, so the status becomes STALE and nothing
		        	// is read. A timestamp later than now gives a negative age and is also treated
		        	// as stale.
		        	long age = now - loader.timestamp;
		        	if (maxAgeMillisecs > 0 &&
		        		(age < 0 || age > maxAgeMillisecs)) {
		            	// Playlist file is too old; set flag
		            	setStatus(PlaylistStatus.STALE);
	                } else {
			            // If read throws, FRESH is never set; the catch blocks record NOT_FOUND or
			            // ERROR_LOADING and null is returned.
			            playlist = loader.read(this);
			            setStatus(PlaylistStatus.FRESH);
	                }  
	            }   
	        } catch (FileNotFoundException e) {
	        	setStatus(PlaylistStatus.NOT_FOUND);
	        } catch (IOException e) {
	        	e.printStackTrace();
	        	setStatus(PlaylistStatus.ERROR_LOADING);
	        }          
		}	

        return playlist;
    }
    

    
    /**
     * Read playlist status from shared preferences.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	// UNKNOWN is returned when no status has been stored yet.
    	PlaylistStatus n = PlaylistStatus.UNKNOWN;
	    // Uses the same preferences file that writeStatus commits to, so this reflects the last
	    // status written, even by an earlier service instance.
	    SharedPreferences p = context.getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
	    if (p != null && p.contains(PREF_STATUS)) {
	    	String name = p.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
	    	n = PlaylistStatus.valueOf(name);
	    }
	    return n;
    }
    
    

  	
  	public static String getActionPrefix() {
		return ACTION_PREFIX; 
	}
  	

  	
    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }
    
    
    
    private static final String PREF_PREFIX = "com.ObviLio.Audio469753.PlaylistManager";
    /**
     * Action strings such as ACTION_LOAD begin with this prefix; the extras use a different
     * prefix.
     */
    private static final String ACTION_PREFIX = PREF_PREFIX + ".";
	private static final String PREF_FILENAME = PREF_PREFIX;
	private static final String PREF_STATUS = "STATUS";

	
	private void savePlaylist(Playlist playlist, String filename) {
		// Empty or null input fails before SAVING is set; the error broadcast still includes an
		// empty filename, since only null is skipped.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
	    setStatus(PlaylistStatus.SAVING);
        // Replaces the loader field, but onDestroy leaves it alone while the status is SAVING, so
        // a save is not cut off on destroy.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) { 
	        try { 
	            loader.save(this, filename);
	            setStatus(PlaylistStatus.SAVED);
	            broadcastSaved(filename);
	        }  
	        catch (IOException e) {
				e.printStackTrace();
	        	setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
        }    
	}
  	
	/**
	 * Call this before broadcastError or any broadcast that includes status, because they read the
	 * field.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus(PREF_STATUS, status);
	}
	
	private void broadcastSaved(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
	}

	private void writeStatus(String key, PlaylistStatus status) {
	    SharedPreferences p = this.getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
	    if (p != null) {
	        SharedPreferences.Editor e = p.edit();
	        if (e != null) {
	        	e.putString(key, status.name()); 
	        	// commit writes synchronously, so the new status is visible to readStatus before
	        	// the next step runs.
	        	e.commit();
	        }
	    }		
	}

	/**
	 * Each error broadcast includes the current status name, which tells receivers which stage
	 * failed.
	 */
	private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
	        i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
	        i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
	}



	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}



	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}


	
	/**
	 * LOADING and EXPANDING both count as loading.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING ||
			   status == PlaylistStatus.EXPANDING;
	}



	/**
     * Return true if we're either in the middle of expanding or saving the playlist. 
     */
	static boolean isBusy(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING ||
			   status == PlaylistStatus.EXPANDING;
	}


    
    public Audio469753_PlaylistManager() {
        super("Audio469753_PlaylistManager");
    }
    

	@Override
	public void onCreate() {
		super.onCreate();

        // Every broadcast in this class goes through this manager, so it must be set before any
        // intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this); 
	}
    


	@Override
	public void onDestroy() {
		// A running or pending loader is marked cancelled unless a save is in progress; a running
		// or pending expander is always cancelled.
		if (status != PlaylistStatus.SAVING &&
			loader != null) {
			if (loader.isRunning() || loader.isPending()) {
				loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}



	@Override
    protected void onHandleIntent(Intent intent) {
    	if (intent == null) {
    		return;
    	}
		
    	String action = intent.getAction();
    	
        if (ACTION_LOAD.equals(action)) {
    		// LOADING is set before the filename is checked, so a null or empty filename moves
    		// straight to ERROR_LOADING.
    		setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
            		                          DEFAULT_MAX_AGE_MILLISECS);
            Playlist playlist;
            if (filename == null || "".equals(filename)) {
        		setStatus(PlaylistStatus.ERROR_LOADING);
    			broadcastError(filename, null);
    			return;
            }
            playlist = loadPlaylist(filename, maxAge);
          	// Any cancellation, whether from the flag, the loader or the expander, overrides the
          	// status set by loadPlaylist and discards the loaded playlist.
          	if (cancelled || 
              	(loader != null && loader.isCancelled()) || 
              	(expander != null && expander.isCancelled())) {
        		setStatus(PlaylistStatus.CANCELLED_LOADING);
    			broadcastError(filename, null);
    			return;
          	}
            if (playlist != null) { 
        		// AudioService receives the playlist before lastPlaylist is replaced and the
        		// broadcast goes out.
        		AudioService.onPlaylistLoaded(playlist);
        		Intent i = null;
                if (playlist != null) {  
                	// Broadcast that a playlist was loaded
	                i = new Intent();
	                i.setAction(BROADCAST_PLAYLIST_LOADED);
	                i.addCategory(Intent.CATEGORY_DEFAULT);
	                // Set before broadcasting so receivers that call getLastPlaylist see the new
	                // playlist.
	                setLastPlaylist(playlist);
	                i.putExtra(EXTRA_FILENAME, filename);
	                i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                broadcastManager.sendBroadcast(i);
                }                   
            } else {
	        	// Broadcast that we couldn't load a playlist
        		Intent i = new Intent();
	        	i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	        	i.addCategory(Intent.CATEGORY_DEFAULT);
	        	// Here the status is STALE, NOT_FOUND or ERROR_LOADING.
	        	i.putExtra(EXTRA_STATUS, status.name());
	        	i.putExtra(EXTRA_FILENAME, filename);
	        	broadcastManager.sendBroadcast(i);
            }
            
        } else if (ACTION_EXPAND.equals(action)) {
    		setStatus(PlaylistStatus.EXPANDING);
    		// Takes a snapshot of the static field so the rest of this branch works on one
    		// playlist.
    		Playlist playlist = null, oldPlaylist = lastPlaylist;
    		
        	if (oldPlaylist != null) {
        		String playlistId = oldPlaylist.id;

        		// The four resource extras default to 0 when absent; getStringArray needs a real
        		// array id, so callers must supply all four.
        		int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	        	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	        	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	        	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	        	String filename = intent.getStringExtra(EXTRA_FILENAME);
	        	// A null filename passes this test; savePlaylist then reports ERROR_SAVING.
	        	boolean save = !"".equals(filename) &&
	        			intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	        	
	          	if (cancelled) {
	          		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	          		broadcastError(null, oldPlaylist.id);
            		playlist = null;
            		return;
            	} else {
	        		if (oldPlaylist != null) {
		        		Resources resources = getResources();
		        		if (resources != null) {	
		        			expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
		        			if (expander != null) {  
			        			String[] files = resources.getStringArray(filesResId);
			        			String[] titles = resources.getStringArray(titlesResId);
			        			String[] descriptions = resources.getStringArray(descriptionsResId);
			        			String[] trackTypes = resources.getStringArray(trackTypesResId);
			        			
			            		// The builder starts from the old playlist's track arrays, and
			            		// addTracks appends the resource arrays before build.
			            		expander.files = oldPlaylist.files;
			            		expander.titles = oldPlaylist.titles;
			            		expander.descriptions = oldPlaylist.descriptions;
			            		expander.trackTypes = oldPlaylist.trackTypes;
			            		playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();    
		        			}
		        		}  
	        		}
            	}
              	// A cancel that arrives while expanding discards the built playlist and leaves
              	// lastPlaylist unchanged.
              	if ((expander != null && expander.isCancelled())) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        			broadcastError(null, playlistId);
        			return;
              	}
            	if (playlist != null) { 
            		// EXPANDED is set before saving, so a successful expand with save goes on to
            		// SAVING and then to SAVED or ERROR_SAVING.
            		setStatus(PlaylistStatus.EXPANDED);

	                // AudioService is passed the expanded playlist, and lastPlaylist is replaced after
	                // this call.
	                AudioService.onPlaylistExpanded(playlist);
	               
            		if (playlist != null) {
		        		// Broadcast that a playlist was expanded
		                Intent i = new Intent();
		                i.setAction(BROADCAST_PLAYLIST_EXPANDED);
		                i.addCategory(Intent.CATEGORY_DEFAULT);
		                setLastPlaylist(playlist);
		                i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		                broadcastManager.sendBroadcast(i);
            		}
            		
	            	if (save) {
            			savePlaylist(playlist, filename);
	            	}
            	} else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, playlistId);
            	}
        	} else {
        		// Without a previous playlist there is nothing to expand, so the error carries
        		// neither a filename nor an id.
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
        		broadcastError(null, null);
        	}

        } else if (ACTION_SAVE.equals(action)) {
    		// With no lastPlaylist, savePlaylist reports ERROR_SAVING.
    		setStatus(PlaylistStatus.SAVING);
        	savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals((action))) {
        	// Handled in onStartCommand
        }
    }



	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect while
		// earlier work is still running on the worker. The cancel intent is still passed to super
		// and reaches onHandleIntent, which ignores it.
		if (intent != null && 
			ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
        return super.onStartCommand(intent, flags, startId);
	}



    
    
    
}
