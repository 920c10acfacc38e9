/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by intent action in onHandleIntent. A cancel request is caught in
 * onStartCommand before it reaches that queue. A loaded or expanded playlist goes to AudioService,
 * is kept in the process-wide static currentPlaylist, and is announced by local broadcast;
 * failures go out as an error broadcast carrying the current status. Each status change is also
 * written to private SharedPreferences, so the static readStatus, isLoading, isExpanding and
 * isBusy helpers can report progress to any caller holding a Context.
 */
package com.ObviLio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio469468_PlaylistManager extends IntentService
{
	/**
	 * Shared across the process: LOAD and EXPAND replace it on success, and EXPAND and SAVE read
	 * it as their input.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy touch these on the main thread while
	 * onHandleIntent may be using them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set by a CANCEL request and never cleared, so it stays true for the rest of this service
	 * instance's life.
	 */
	private volatile boolean cancelled;
	/**
	 * broadcastError and the not-loaded broadcast send this field's value, so status must be set
	 * before they run.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	public Audio469468_PlaylistManager()
	{
		super(Audio469468_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Max age 0 makes loadPlaylist skip the staleness check and read the file whatever its age.
	 */
	static Intent createLoadIntent(final Context packageContext, final String filename)
	{
		final Intent intent = new Intent("com.ObviLio.Audio469468.PlaylistManager.action.LOAD", null, packageContext, Audio469468_PlaylistManager.class);
		intent.putExtra("com.ObviLio.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.ObviLio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Opens the file to get its timestamp before reading it, and returns null when the file is
	 * stale, missing or unreadable, or the open was cancelled. Example: maxAgeMillis 1000 and a
	 * file stamped 1500 ms before now give fileAgeMillis 1500, so status becomes STALE and nothing
	 * is read.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
	{
		Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistLoader();

		if (playlistLoader != null)
		{
			try
			{
				final long nowMillis = System.currentTimeMillis();

				playlistLoader.open(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
				{
					final long fileAgeMillis = nowMillis - playlistLoader.timestamp;

					// A negative age, from a timestamp later than now, also counts as stale; a
					// maxAgeMillis of 0 or less turns the check off.
					if (maxAgeMillis > 0 && (fileAgeMillis < 0 || fileAgeMillis > maxAgeMillis))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = playlistLoader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (playlistLoader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (final FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the status saved by setStatus, so it works from any component, not only this service;
	 * with no preferences or no key it returns UNKNOWN.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context)
	{
		PlaylistStatus playlistStatus = null;
		final SharedPreferences sharedPreferences = context.getSharedPreferences("com.ObviLio.Audio469468.PlaylistManager", MODE_PRIVATE);

		if (sharedPreferences != null && sharedPreferences.contains("STATUS"))
		{
			final String statusName = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			playlistStatus = PlaylistStatus.valueOf(statusName);
		}

		return playlistStatus != null ? playlistStatus : PlaylistStatus.UNKNOWN;
	}

	public static String getPackagePrefix()
	{
		return "com.ObviLio.Audio469468.PlaylistManager.";
	}

	static void setCurrentPlaylist(final Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast;
	 * otherwise the playlist is written through a new PlaylistLoader, which CANCEL and onDestroy
	 * then see.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		if(playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
	    	playlistLoader = new Playlist.PlaylistLoader(playlist);
	    	if(playlistLoader == null)
	    	{
	    		return;
	    	}
	        try
			{
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
	        }
	        catch (IOException e)
	        {
		    	e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
	        }
		}
	}

	/**
	 * Keeps the field and the stored copy in step, so in-process readers and readStatus agree.
	 */
	private void setStatus(final PlaylistStatus playlistStatus)
	{
		status = playlistStatus;
		putStatus("STATUS", playlistStatus);
	}

	private void broadcastPlaylistSaved(final String filename)
	{
		final Intent intent = new Intent();
		intent.setAction("com.ObviLio.Audio469468.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ObviLio.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void putStatus(final String key, final PlaylistStatus playlistStatus)
	{
		final SharedPreferences sharedPreferences = getSharedPreferences("com.ObviLio.Audio469468.PlaylistManager", MODE_PRIVATE);

		if (sharedPreferences != null)
		{
			final SharedPreferences.Editor editor = sharedPreferences.edit();

			if (editor != null)
			{
				editor.putString(key, playlistStatus.name());
				// commit writes synchronously, so the status is stored before the worker
				// broadcasts or moves on.
				editor.commit();
			}
		}
	}

	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent intent = new Intent();
		intent.setAction("com.ObviLio.Audio469468.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ObviLio.PlaylistManager.extra.STATUS", status.name());
		if(filename != null)
		{
			intent.putExtra("com.ObviLio.PlaylistManager.extra.FILENAME", filename);
		}
		if(playlistId != null)
		{
			intent.putExtra("com.ObviLio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here, while isBusy counts SAVING and EXPANDING but not LOADING.
	 */
	static boolean isLoading(final ContextWrapper context)
	{
		final PlaylistStatus playlistStatus = readStatus(context);
		return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isBusy(final ContextWrapper context)
	{
		final PlaylistStatus playlistStatus = readStatus(context);
		return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A loader is left alone while status is SAVING, so a save in progress is not cut off;
		// other running or pending loads and expansions are cancelled.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending()))
		{
			playlistLoader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
		}

		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
		{
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if ("com.ObviLio.Audio469468.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.ObviLio.PlaylistManager.extra.FILENAME");
				// The default applies only when the extra is absent.
				final long maxAgeMillis = intent.getLongExtra("com.ObviLio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				if(filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// A CANCEL that arrived during the load drops the result, even a playlist that
					// was read.
					if (cancelled || playlistLoader != null && playlistLoader.isCancelled() || playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						AudioService.onPlaylistLoaded(playlist);
						if (playlist != null)
						{
							final Intent playlistLoadedIntent = new Intent();
							playlistLoadedIntent.setAction("com.ObviLio.Audio469468.PlaylistManager.broadcast.PLAYLIST_LOADED");
							playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;  //Same as setCurrentPlaylist
							playlistLoadedIntent.putExtra("com.ObviLio.PlaylistManager.extra.FILENAME", filename);
							playlistLoadedIntent.putExtra("com.ObviLio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(playlistLoadedIntent);
						}
					}
					else
					{
						// The STATUS extra carries what loadPlaylist left, such as STALE,
						// NOT_FOUND or ERROR_LOADING.
						final Intent playlistNotLoadedIntent = new Intent();
						playlistNotLoadedIntent.setAction("com.ObviLio.Audio469468.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						playlistNotLoadedIntent.putExtra("com.ObviLio.PlaylistManager.extra.STATUS", status.name());
						playlistNotLoadedIntent.putExtra("com.ObviLio.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(playlistNotLoadedIntent);
					}
				}
			}
			else if ("com.ObviLio.Audio469468.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// A local copy, so this branch works on one playlist even if the static field is
				// replaced meanwhile.
				final Playlist currentPlaylist = Audio469468_PlaylistManager.currentPlaylist;

				if (currentPlaylist != null)
				{
					final String playlistId = currentPlaylist.id;
					Playlist expandedPlaylist = null;
					// Each extra names a string-array resource; all four arrays go to addTracks
					// together.
					final int expandedFileIndexArrayId = intent.getIntExtra("com.ObviLio.PlaylistManager.extra.FILES_RES_ID", 0);
					final int expandedTitleIndexArrayId = intent.getIntExtra("com.ObviLio.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int expandedDescriptionsIndexArrayId = intent.getIntExtra("com.ObviLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int expandedTrackTypesIndexArrayId = intent.getIntExtra("com.ObviLio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.ObviLio.PlaylistManager.extra.FILENAME");
					// A null filename passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					final boolean saveExpandedPlaylist = !"".equals(filename) && intent.getBooleanExtra("com.ObviLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					}
					else if (currentPlaylist != null)
					{
						final Resources resources = getResources();

						if (resources != null)
						{
							playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);

							if (playlistExpander != null)
					        {
								final String[] expandedFiles = resources.getStringArray(expandedFileIndexArrayId);
								final String[] expandedTitles = resources.getStringArray(expandedTitleIndexArrayId);
								final String[] expandedDescriptions = resources.getStringArray(expandedDescriptionsIndexArrayId);
								final String[] expandedTypes = resources.getStringArray(expandedTrackTypesIndexArrayId);

								// The expander is seeded with the current playlist's tracks before
								// addTracks receives the resource arrays and build yields the
								// result.
								playlistExpander.files = currentPlaylist.files;
								playlistExpander.descriptions = currentPlaylist.descriptions;
								playlistExpander.titles = currentPlaylist.titles;
								playlistExpander.trackTypes = currentPlaylist.trackTypes;
								expandedPlaylist = playlistExpander.addTracks(expandedFiles, expandedTitles, expandedDescriptions, expandedTypes).build();
	     					}
						}
					}

					// Checked after building, so a CANCEL during addTracks discards the result.
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						if (expandedPlaylist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							// Receives the expanded playlist; the static field is replaced just
							// below.
							AudioService.onPlaylistExpanded(expandedPlaylist);

							if (expandedPlaylist != null)
							{
								final Intent playlistExpandedIntent = new Intent();
								playlistExpandedIntent.setAction("com.ObviLio.Audio469468.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								Audio469468_PlaylistManager.currentPlaylist = expandedPlaylist;  //Same as setCurrentPlaylist.
								playlistExpandedIntent.putExtra("com.ObviLio.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
								broadcastManager.sendBroadcast(playlistExpandedIntent);
							}

							// Runs after AudioService and receivers have been told, moving status
							// on from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
							if (saveExpandedPlaylist)
							{
								savePlaylist(expandedPlaylist, filename);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.ObviLio.Audio469468.PlaylistManager.action.SAVE".equals(action))
			{
				// If nothing has been loaded or expanded, currentPlaylist is null and savePlaylist
				// reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.ObviLio.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			}
			else if ("com.ObviLio.Audio469468.PlaylistManager.action.CANCEL".equals(action))
			{
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			// This runs on the main thread before the intent is queued, so cancellation reaches a
			// request onHandleIntent is already working on instead of waiting its turn.
			if ("com.ObviLio.Audio469468.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;

				if (playlistLoader != null)
				{
					playlistLoader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
				}

				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}

				// super.onStartCommand below still queues this intent, and onHandleIntent does
				// nothing with it.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
