/*
 * Keeps an in-memory audio download cache (an AudioCacheMap) tied to a named cache file. It starts
 * FileDownloader, AudioCacheSaver and AudioCacheLoader with intents, and its four inner receivers
 * handle the local broadcasts those helpers and AudioCacheUpdater send back. Those results update
 * state that the whole class shares: the current map, the current, saving, loading and queued file
 * names, the set of pending URIs and a count of active downloads. startDownload adds one to that
 * count and puts the service in the foreground. A finished, cancelled or failed pending download
 * takes one off, and at zero the service saves the cache if it changed and leaves the foreground.
 * A static registry maps file names to maps, and the file name is all the helper services are
 * given.
 */
package com.ObviLio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi
{
	/**
	 * Handles FileDownloader broadcasts. A broadcast is acted on when its cache file name equals
	 * the current cacheFilename, or when its URI is already an item of the current map.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String filename = intent.getStringExtra("com.ObviLio.extra.AUDIO_CACHE_FILENAME");
			// True only for downloads started for the current cache file. A missing file name
			// extra makes it false.
			boolean matchesCache = (filename != null && filename.equals(cacheFilename));

			// Marks the item DOWNLOADING, records the URI as pending so its later result is
			// counted against activeDownloads, and relays the event to app listeners. The set
			// keeps a URI only once, so repeated DOWNLOADING broadcasts for it add nothing.
			if ("com.ObviLio.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra("com.ObviLio.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (matchesCache || cache.hasItem(fromUri)))
				{
					String toPath = intent.getStringExtra("com.ObviLio.extra.TO_PATH");
					cache.setItemStatus(fromUri, CacheItem.CacheState.DOWNLOADING);

					addPendingDownload(fromUri);

					// broadcast to listeners
					Intent bcintent = new Intent();
					bcintent.setAction("com.ObviLio.AudioCache.broadcast.DOWNLOADING");
					bcintent.addCategory(Intent.CATEGORY_DEFAULT);
					bcintent.putExtra("com.ObviLio.extra.FROM_URI", fromUri);
					bcintent.putExtra("com.ObviLio.extra.TO_PATH", toPath);
					localBroadcastManager.sendBroadcast(bcintent);
				}
			}

			// Handles a finished download. The first part updates the current map. The second part
			// runs for any non-empty URI whose broadcast came from another cache file, even if the
			// current map has no such item.
			if ("com.ObviLio.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.ObviLio.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (matchesCache || cache.hasItem(fromUri))
					{
						String toPath = intent.getStringExtra("com.ObviLio.extra.TO_PATH");
						// The status change goes through cacheStatusListener when it is attached.
						// That listener moves lastChangeTime forward, and this is what later lets
						// saveIfChanged write the file.
						cache.setItemFlag(fromUri, true);
						cache.setItemStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

						// start playing now
						boolean autoplay = intent.getBooleanExtra("com.ObviLio.extra.AUTOPLAY", false);
						// Fires the PendingIntent that came with the download request. A cancelled
						// PendingIntent is ignored.
						if (autoplay)
						{
							PendingIntent alarmIntent = intent.getParcelableExtra("com.ObviLio.extra.AUTOPLAY_INTENT");
							if (alarmIntent != null)
							{
								try
								{
									alarmIntent.send();
								}
								catch (PendingIntent.CanceledException ex)
								{
								}
							}
						}

						// The count is only reduced for downloads of this cache file or URIs in
						// pendingDownloads. Other completions are broadcast but leave
						// activeDownloads unchanged.
						boolean toCacheUpdater = (matchesCache || isPending(fromUri));

						if (toCacheUpdater)
						{
							// a listed download has completed
							if (pendingDownloads != null)
							{
								// The set is dropped once it is empty. isPending treats a null set
								// as "nothing pending".
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty())
									pendingDownloads = null;
							}

							// broadcast to listeners
							broadcastDownloaded(fromUri, toPath);

							// reduce active download count and stop foreground service if zero
							--activeDownloads;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								// The save is started before the foreground notification is
								// removed, while the current cacheFilename and map are still in
								// place.
								saveIfChanged();
								stopForeground(true);
							}
						}
						else
						{
							// not a listed download: still notify listeners
							broadcastDownloaded(fromUri, toPath);
						}
					}

					// the download belongs to another cache file: let the updater record it there
					if (!matchesCache)
					{
						String data = intent.getStringExtra("com.ObviLio.extra.TO_PATH");

						if (filename != null && !filename.isEmpty() && fromUri != null && !fromUri.isEmpty() &&
								data != null && !data.isEmpty())
						{
							// Hands the result to AudioCacheUpdater so it is recorded in the other
							// file's cache. All extras of the downloader broadcast are copied
							// first, so the three putExtra calls below replace any extras of the
							// same name.
							final Intent modifyIntent = new Intent("com.ObviLio.AudioCacheUpdater.action.SET_DOWNLOADED", null,
									getApplicationContext(), AudioCacheUpdater.class);

							if (intent != null)
								modifyIntent.putExtras(intent.getExtras());
							modifyIntent.putExtra("com.ObviLio.extra.AUDIO_CACHE_FILENAME", filename);
							modifyIntent.putExtra("com.ObviLio.extra.KEY", fromUri);
							modifyIntent.putExtra("com.ObviLio.extra.PATH", data);

							ContextCompat.startForegroundService(AudioCacheService.this, modifyIntent);
						}
					}
				}
			}

			// Updates the download notification with the bare file name. For example, "/x/y/a.mp3"
			// shows "a.mp3". "C:\x\b.mp3" has no '/', so the '\' search gives "b.mp3". A path with
			// neither separator is shown whole.
			if ("com.ObviLio.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromUri = intent.getStringExtra("com.ObviLio.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (matchesCache || cache.hasItem(fromUri)))
				{
					long progress = intent.getLongExtra("com.ObviLio.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.ObviLio.extra.TOTAL_BYTES", 0);

					String toPath = intent.getStringExtra("com.ObviLio.extra.TO_PATH");
					if (toPath == null)
						toPath = "";
					else
					{
						int separatorIndex = toPath.lastIndexOf('/');
						if (separatorIndex < 0)
							separatorIndex = toPath.lastIndexOf('\\');
						if (separatorIndex >= 0)
							toPath = toPath.substring(separatorIndex + 1);
					}

					// Reuses the shared builder and the same notification id that startForeground
					// used, so each update replaces the foreground notification instead of adding
					// a new one.
					final Notification notification = getNotificationBuilder().setContentText
							(toPath).setProgress((int) total, (int) progress, false).build();

					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}

			// Marks the item CANCELLED and does the same pending and count bookkeeping as
			// DOWNLOADED, but sends no listener broadcast of its own.
			if ("com.ObviLio.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.ObviLio.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (matchesCache || cache.hasItem(fromUri)))
				{
					cache.setItemStatus(fromUri, CacheItem.CacheState.CANCELLED);

					if (matchesCache || isPending(fromUri))
					{
						// a listed download has been cancelled
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						// reduce active download count and stop foreground service if zero
						--activeDownloads;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}

			// Marks the item ERROR. Listeners get the downloader's message with the URI, or the
			// generic error with an empty FILE extra when no message came.
			if ("com.ObviLio.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.ObviLio.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (matchesCache || cache.hasItem(fromUri)))
				{
					cache.setItemStatus(fromUri, CacheItem.CacheState.ERROR);

					String errorMsg = intent.getStringExtra("com.ObviLio.extra.ERROR_MESSAGE");
					if (errorMsg != null && errorMsg.length() > 0)
					{
						// broadcast to listeners
						Intent bcintent = new Intent();
						bcintent.setAction("com.ObviLio.AudioCache.broadcast.ERROR");
						bcintent.addCategory(Intent.CATEGORY_DEFAULT);
						bcintent.putExtra("com.ObviLio.extra.ERROR_MESSAGE", errorMsg);
						bcintent.putExtra("com.ObviLio.extra.FILE", fromUri);
						localBroadcastManager.sendBroadcast(bcintent);
					}
					else
						broadcastError();

					if (matchesCache || isPending(fromUri))
					{
						// a listed download has failed
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						// reduce active download count and stop foreground service if zero
						--activeDownloads;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/* Receives the results of AudioCacheSaver.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		/**
		 * Results are matched only against savingFilename, so results for an earlier save that a
		 * later startSaving replaced are ignored. Each outcome clears savingFilename and then
		 * starts a queued load if there is one.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.ObviLio.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filename = intent.getStringExtra("com.ObviLio.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename))
				{
					// Setting the save time after the last change makes hasUnsavedChanges false
					// until the next status change.
					lastSaveTime = System.currentTimeMillis();

					// broadcast to listeners
					Intent bcintent = new Intent();
					bcintent.setAction("com.ObviLio.AudioCache.broadcast.SAVED");
					bcintent.addCategory(Intent.CATEGORY_DEFAULT);
					bcintent.putExtra("com.ObviLio.extra.FILENAME", filename);
					localBroadcastManager.sendBroadcast(bcintent);

					// Clearing the name lets startSaving accept the same file again.
					savingFilename = "";

					// start a load that has been queued
					if (queuedFilename != null && queuedFilename.length() > 0)
					{
						loadFile(queuedFilename);
						queuedFilename = "";
					}
				}
			}

			// A cancelled save leaves lastSaveTime as it was, so the changes still count as
			// unsaved.
			if ("com.ObviLio.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.ObviLio.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename))
				{
					// broadcast to listeners
					broadcastCancelled(filename);

					savingFilename = "";

					// start a load that has been queued
					if (queuedFilename != null && queuedFilename.length() > 0)
					{
						loadFile(queuedFilename);
						queuedFilename = "";
					}
				}
			}

			// A failed save also leaves lastSaveTime unchanged. Listeners get the generic error
			// with an empty FILE extra.
			if ("com.ObviLio.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.ObviLio.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename))
				{
					// broadcast to listeners
					broadcastError();

					savingFilename = "";

					// start a load that has been queued
					if (queuedFilename != null && queuedFilename.length() > 0)
					{
						loadFile(queuedFilename);
						queuedFilename = "";
					}
				}
			}
		}
	}

	/* Receives the results of AudioCacheLoader.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		/**
		 * Handles loader results in two modes. A normal load refreshes the current file. A
		 * merge-and-delete load folds another file's map into the current one and then removes
		 * that file.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.ObviLio.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.ObviLio.extra.FILENAME");
				if (filename != null && filename.length() > 0)
				{
					boolean mergeAndDelete = intent.getBooleanExtra
							("com.ObviLio.extra.MERGE_AND_DELETE", false);

					// Merge mode uses the map registered under the loaded file's name. It attaches
					// this service's listeners to that map, calls merge on it with the current
					// map, and makes it the current map under cacheFilename. It then deletes the
					// file, marks the name not found and removes its registry entry. If no map is
					// registered for the name, nothing changes and nothing is broadcast.
					if (mergeAndDelete)
					{
						boolean merged = false;

						// Merging the current file into itself is skipped.
						if (filename.length() > 0 && !filename.equals(cacheFilename))
						{
							AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
							if (cacheMap != null)
							{
								// make sure contents are merged into current cache
								if (cacheMap != null)
								{
									cacheMap.deleteListener = deleteListener;
									cacheMap.statusListener = cacheStatusListener;
									if (cacheMap != cache)
									{
										if (cache != null)
											cacheMap.merge(cache);
									}
									cache = cacheMap;

									registerCacheMap(cacheFilename, cache);
								}

								// getFileStreamPath resolves the name inside the app's private
								// files directory. The delete runs as a FileDeleteTask, and its
								// result is not used.
								final File f = getFileStreamPath(filename);
								final String path = f.getAbsolutePath();
								if (f.exists())
								{
									new FileDeleteTask(new FileDeleteTask.FileDeleteCallback()
									{
										@Override
										public void onFileDelete(boolean deleted)
										{
										}
									}).execute(path);
								}

								// The flag makes later mergeAndDelete calls for this name return
								// early.
								markNotFound(AudioCacheService.this, filename);

								if (filename != null && filename.length() > 0 && cacheMaps != null)
									cacheMaps.remove(filename);

								merged = true;
							}
						}

						if (merged)
						{
							lastChangeTime = System.currentTimeMillis();

							// broadcast to listeners
							broadcastLoaded(filename);
						}
					}
					else
					{
						// A normal LOADED result is applied only while its file is still the
						// current one. Results for a file switched away from are ignored.
						if (filename.equals(cacheFilename))
						{
							// Passing mergeOld true means that if the registered map differs from
							// the current one, the current entries are merged into it. If no map
							// is registered, switchToFile creates one and starts another load.
							switchToFile(filename, true);

							// if we have another load operation which has been queued, it
							// must have been this one so we don't need it anymore
							if (filename.equals(queuedFilename))
								queuedFilename = "";

							lastChangeTime = System.currentTimeMillis();

							// broadcast to listeners
							broadcastLoaded(filename);

							loadingFilename = "";
						}
					}
				}
			}

			// Only the load named in loadingFilename is reported and cleared.
			if ("com.ObviLio.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.ObviLio.extra.FILENAME");
				if (filename != null && filename.equals(loadingFilename))
				{
					// broadcast to listeners
					broadcastCancelled(filename);

					loadingFilename = "";
				}
			}

			// In merge mode, a missing file is marked so it is not tried again. A missing normal
			// load is reported as a generic error.
			if ("com.ObviLio.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String filename = intent.getStringExtra("com.ObviLio.extra.FILENAME");

				boolean mergeAndDelete = intent.getBooleanExtra
						("com.ObviLio.extra.MERGE_AND_DELETE", false);

				if (mergeAndDelete)
					markNotFound(AudioCacheService.this, filename);
				else
				{
					if (filename != null && filename.equals(loadingFilename))
					{
						// broadcast to listeners
						broadcastError();

						loadingFilename = "";
					}
				}
			}

			// Errors from merge-mode loads are dropped without any broadcast or state change.
			if ("com.ObviLio.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.ObviLio.extra.FILENAME");

				boolean mergeAndDelete = intent.getBooleanExtra
						("com.ObviLio.extra.MERGE_AND_DELETE", false);

				if (!mergeAndDelete)
				{
					if (filename != null && filename.equals(loadingFilename))
					{
						// broadcast to listeners
						broadcastError();

						loadingFilename = "";
					}
				}
			}
		}
	}

	/* Receives the results of AudioCacheUpdater.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		/**
		 * Handles AudioCacheUpdater results. These are keyed by the KEY and PATH extras, where
		 * downloader results use FROM_URI and TO_PATH.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.ObviLio.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.ObviLio.extra.KEY");

				if (fromUri != null && fromUri.length() > 0)
				{
					String toPath = intent.getStringExtra("com.ObviLio.extra.PATH");

					// start playing now
					boolean autoplay = intent.getBooleanExtra("com.ObviLio.extra.AUTOPLAY", false);
					if (autoplay)
					{
						PendingIntent alarmIntent = intent.getParcelableExtra("com.ObviLio.extra.AUTOPLAY_INTENT");
						if (alarmIntent != null)
						{
							try
							{
								alarmIntent.send();
							}
							catch (PendingIntent.CanceledException ex)
							{
							}
						}
					}

					// Unlike the downloader handler, there is no check against the current cache
					// file here. Only URIs in pendingDownloads reduce activeDownloads.
					boolean toCacheListeners = (isPending(fromUri));

					if (toCacheListeners)
					{
						// a listed download has completed
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						// broadcast to listeners
						broadcastDownloaded(fromUri, toPath);

						// reduce active download count and stop foreground service if zero
						--activeDownloads;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
					else
					{
						// not a listed download: still notify listeners
						broadcastDownloaded(fromUri, toPath);
					}
				}
			}

			// A cancelled update reduces the count only for a pending URI. No listener broadcast
			// is sent.
			if ("com.ObviLio.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.ObviLio.extra.KEY");

				if (fromUri != null && fromUri.length() > 0)
				{
					if (isPending(fromUri))
					{
						// a listed download has been cancelled
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						// reduce active download count and stop foreground service if zero
						--activeDownloads;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}

			// A failed update is handled like a cancel: pending bookkeeping only, no broadcast.
			if ("com.ObviLio.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.ObviLio.extra.KEY");

				if (fromUri != null && fromUri.length() > 0)
				{
					if (isPending(fromUri))
					{
						// a listed download has failed
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						// reduce active download count and stop foreground service if zero
						--activeDownloads;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	// default capacity
	private static final int defaultCacheSize = 1024;

	/**
	 * Static registry from file name to map, shared by all service instances. It is null until the
	 * first registerCacheMap call creates it as a ConcurrentHashMap, so every reader checks for
	 * null.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * The map in use. switchToFile, a merge-mode load and the constructor replace it, and
	 * onDestroy sets it to null, which is why the API methods check for null.
	 */
	private AudioCacheMap cache;
	/**
	 * Optional second receiver of status changes. cacheStatusListener calls it after sending its
	 * broadcast, and only when it is non-null.
	 */
	private StatusListener statusListener;

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * hasUnsavedChanges compares this with lastSaveTime. Status changes and applied loads move it
	 * forward.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	/**
	 * Number of downloads started here that have not yet reported a result. It decides when the
	 * service leaves the foreground.
	 */
	private int activeDownloads;
	/**
	 * An empty string means "no file". savingFilename and loadingFilename stay null until onCreate
	 * sets them to "".
	 */
	private String cacheFilename = "";
	private String queuedFilename = "";
	private String savingFilename;
	private String loadingFilename;
	/**
	 * URIs whose result should reduce activeDownloads. It is null whenever empty.
	 */
	private Set<String> pendingDownloads;

	LocalBroadcastManager localBroadcastManager;

	/**
	 * Turns deletions reported by the map into a DELETED broadcast, or an ERROR broadcast with a
	 * formatted message naming the path.
	 */
	private AudioCacheMap.DeleteListener deleteListener
			= new AudioCacheMap.DeleteListener()
	{
		@Override
		public void onDeleteFile(String fromUri, String toPath, boolean deleted)
		{
			if (deleted)
				broadcastDeleted(fromUri, toPath);
			else
				broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
		}
	};

	/**
	 * Every status change marks the cache as changed before broadcasting STATUS_CHANGE, with the
	 * state name and the key.
	 */
	private StatusListener cacheStatusListener
			= new StatusListener()
	{
		@Override
		public void onStatusChange(String key, CacheItem.CacheState state)
		{
			lastChangeTime = System.currentTimeMillis();

			// broadcast to interested listeners
			Intent intent = new Intent();
			intent.setAction("com.ObviLio.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.ObviLio.extra.STATUS", state.name());
			intent.putExtra("com.ObviLio.extra.FILE", key);
			localBroadcastManager.sendBroadcast(intent);

			if (statusListener != null)
				statusListener.onStatusChange(key, state);
		}
	};

	/**
	 * onCreate keeps this map and attaches cacheStatusListener to it. Until then, status changes
	 * do not move lastChangeTime.
	 */
	public AudioCacheService()
	{
		// The default AudioCacheMap has a deleteListener but no statusListener.
		cache = new AudioCacheMap(defaultCacheSize, deleteListener);
	}

	static int getDefaultCacheSize()
	{
		return defaultCacheSize;
	}

	/* A null cache map removes the entry for the file name.
	 */
	public static void registerCacheMap(String filename, AudioCacheMap cacheMap)
	{
		// A null or empty file name is ignored, so no registry entry ever has an empty key.
		if (filename != null && filename.length() > 0)
		{
			if (cacheMaps == null)
				cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
			if (cacheMaps != null)
			{
				if (cacheMap != null)
					cacheMaps.put(filename, cacheMap);
				else
					cacheMaps.remove(filename);
			}
		}
	}

	/* The cache file that the screens share (they pass it to setCurrentFile). */
	static final String SHARED_CACHE_FILE = "audio_cache.dat";

	/* The downloaded copy of a URI in the screens' shared cache file, or null when there is none. */
	static String getDownloadedFilePath(String fromUri)
	{
		// Returns a path only when the shared file's map exists, the item is pinned, the map has a
		// file for the URI and that file exists on disk. Otherwise it returns null.
		AudioCacheMap cacheMap = getCacheMap(SHARED_CACHE_FILE);
		if (cacheMap != null && cacheMap.getItem(fromUri).pinned && cacheMap.hasFile(fromUri))
		{
			String path = cacheMap.getFilePath(fromUri);
			if (new File(path).exists())
				return path;
		}
		return null;
	}

	/**
	 * Returns null for a null or empty name, before any registration, or when the name is not
	 * registered.
	 */
	public static AudioCacheMap getCacheMap(String filename)
	{
		AudioCacheMap cacheMap = null;
		if (filename != null && filename.length() > 0)
		{
			if (cacheMaps != null)
				cacheMap = cacheMaps.get(filename);
		}
		return cacheMap;
	}

	/**
	 * Stores "notfound_" plus the file name as true in the private "AudioCacheService"
	 * preferences. apply() writes to disk in the background.
	 */
	private static void markNotFound(Context context, String filename)
	{
		if (filename != null && filename.length() > 0)
		{
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Returns false for a null or empty name or a name that was never marked.
	 */
	private static boolean isMarkedNotFound(Context context, String filename)
	{
		boolean notFound = false;

		if (filename != null && filename.length() > 0)
		{
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null)
				notFound = prefs.getBoolean("notfound_" + filename, false);
		}
		return notFound;
	}

	/**
	 * Each call counts one more active download. Calling startForeground with the same id replaces
	 * the notification shown.
	 */
	private void startForegroundNotification(Notification notification)
	{
		// count the download and keep the service in the foreground
		++activeDownloads;
		startForeground(R.id.audio_download_notification, notification);
	}

	// save the current cache if it has changed since the last save
	private void saveIfChanged()
	{
		// Does nothing unless a status change or load happened after the last successful save.
		if (hasUnsavedChanges())
		{
			System.currentTimeMillis();

			// save the cache
			startSaving(cacheFilename, cache);
		}
	}

	// register the cache map and hand it to AudioCacheSaver
	private void startSaving(String filename, AudioCacheMap cacheMap)
	{
		// Does nothing when the name is empty, the map is null, or this file is already being
		// saved. The map is registered under the name before the saver starts, because the saver
		// is given only the name.
		if (filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(savingFilename))
		{
			Intent serviceIntent = new Intent(this, AudioCacheSaver.class);
			registerCacheMap(filename, cacheMap);
			serviceIntent.putExtra("com.ObviLio.extra.FILENAME", filename);
			savingFilename = filename;
			ContextCompat.startForegroundService(this, serviceIntent);
		}
	}

	/**
	 * Tells listeners that no download was needed because the file is already on disk.
	 */
	private void broadcastAlreadyInCache(String fromUri, String toPath)
	{
		// broadcast to listeners
		Intent intent = new Intent();
		intent.setAction("com.ObviLio.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ObviLio.extra.FROM_URI", fromUri);
		intent.putExtra("com.ObviLio.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void switchToFile(String filename, boolean mergeOld)
	{
		// Use the cache map registered for the file; if there is none, create
		// a new one and start loading the file. Optionally merge the current
		// cache into the registered map.
		AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
		// The new map is registered before loadFile. This lets the later LOADED handler find it
		// through getCacheMap instead of creating yet another map.
		if (cacheMap == null)
		{
			cache = new AudioCacheMap(defaultCacheSize, deleteListener);
			cache.statusListener = cacheStatusListener;
			registerCacheMap(filename, cache);
			loadFile(filename);
		}
		else
		{
			cacheMap.deleteListener = deleteListener;
			cacheMap.statusListener = cacheStatusListener;
			if (mergeOld && cache != null && cacheMap != cache)
				cacheMap.merge(cache);
			cache = cacheMap;
		}

		// Updated after loadFile is called. The LOADED broadcast arrives later, and by then
		// cacheFilename holds this name, so the handler accepts it.
		cacheFilename = filename;
	}

	// save current cache: use when switching to another file
	private void saveCurrentCache()
	{
		// save the current cache list
		registerCacheMap(cacheFilename, cache);
		// Registering first means the saver finds the map under the outgoing name even after cache
		// is switched away.
		saveCache(cacheFilename);
	}

	// true when the cache has changed since the last save
	private boolean hasUnsavedChanges()
	{
		// For example, a change at 2000 ms after a save at 1500 ms gives true. A save finishing at
		// 2500 ms gives false.
		return (lastChangeTime > lastSaveTime);
	}

	private NotificationCompat.Builder getNotificationBuilder()
	{
		// Built once and shared by the foreground notification and the progress updates. It uses
		// the "audio_cache" channel that onCreate creates on Android O and later.
		if (notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder
					(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}

		return notificationBuilder;
	}

	private void saveCache(String filename)
	{
		// save the current cache map under the given file name
		startSaving(filename, cache);
	}

	/**
	 * ArraySet keeps each URI once, so adding a pending URI again has no effect.
	 */
	private void addPendingDownload(String fromUri)
	{
		if (pendingDownloads == null)
			pendingDownloads = new ArraySet<String>();
		pendingDownloads.add(fromUri);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Android O and later need the channel before a notification can use it. It is low
		// importance, hidden on the lock screen, and has no badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			String description = getString(R.string.audio_manager_notification_channel);
			int importance = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel channel = new NotificationChannel
					("audio_cache", description, importance);

			channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// recreate cache if needed
		if (cache == null || cache == AudioCacheMap.EMPTY)
			cache = new AudioCacheMap(defaultCacheSize, deleteListener);
		// reassociate status listener
		cache.statusListener = cacheStatusListener;

		// register broadcast receivers
		if (downloaderReceiver == null)
		{
			// Each receiver is registered only if it is not already set. onDestroy unregisters
			// them and resets the fields.
			IntentFilter intentFilter = new IntentFilter("com.ObviLio.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.ObviLio.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.ObviLio.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.ObviLio.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.ObviLio.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
		}
		if (saverReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.ObviLio.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.ObviLio.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.ObviLio.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
				// The saver and loader handlers compare with equals. Starting from "" means a null
				// extra never matches.
				savingFilename = "";
			}
		}
		if (loaderReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.ObviLio.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.ObviLio.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.ObviLio.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.ObviLio.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
				loadingFilename = "";
			}
		}
		if (updaterReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.ObviLio.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.ObviLio.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.ObviLio.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
				localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
		}
	}

	@Override
	public void onDestroy()
	{
		// Receivers are unregistered before the map is cleared, so no broadcast reaches a null
		// cache. The final save runs while cacheFilename and cache are still set.
		if (downloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		saveIfChanged();

		if (cache != null)
		{
			// The map may still be held in the static registry, so its listeners are detached to
			// stop it calling into this destroyed service.
			cache.statusListener = null;
			cache.deleteListener = null;
		}

		cache = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Dispatches on the intent action. START and SET_ITEM only make sure the service is
		// running and created.
		final String action = intent.getAction();

		if (action.equals("com.ObviLio.AudioCache.action.START"))
		{
			// do nothing
		}
		else if (action.equals("com.ObviLio.AudioCache.action.SAVE_CACHE"))
		{
			// A missing or empty FILENAME extra falls back to the current cache file.
			String filename = intent.getStringExtra("com.ObviLio.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && cacheFilename != null &&
					cacheFilename.length() > 0)
				filename = cacheFilename;

			// With ONLY_IF_CHANGED true, the save is skipped unless hasUnsavedChanges. Without it,
			// the file is always saved.
			boolean onlyIfChanged = intent.getBooleanExtra("com.ObviLio.extra.ONLY_IF_CHANGED", false);
			if (!onlyIfChanged || hasUnsavedChanges())
				saveCache(filename);
		}
		else if (action.equals("com.ObviLio.AudioCache.action.LOAD_CACHE"))
		{
			String filename = intent.getStringExtra("com.ObviLio.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && cacheFilename != null &&
					cacheFilename.length() > 0)
				filename = cacheFilename;

			// Uses the same fallback as SAVE_CACHE. loadFile ignores a name that is still empty.
			loadFile(filename);
		}
		else if (action.equals("com.ObviLio.AudioCache.action.SET_ITEM"))
		{
			// do nothing
		}
		else if (action.equals("com.ObviLio.AudioCache.action.DOWNLOAD"))
		{
			String fromUri = intent.getStringExtra("com.ObviLio.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.ObviLio.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.ObviLio.extra.AUTOPLAY", false);
			PendingIntent alarmIntent = intent.getParcelableExtra("com.ObviLio.extra.AUTOPLAY_INTENT");

			// OVERWRITE false keeps an existing file on disk. AUTOPLAY_INTENT may be absent, which
			// gives null.
			startDownload(fromUri, overwrite, autoplay, alarmIntent);
		}
		else if (action.equals("com.ObviLio.AudioCache.action.DELETE"))
		{
			String fromUri = intent.getStringExtra("com.ObviLio.extra.FROM_URI");

			deleteCachedFile(fromUri);
		}

		// the service is not restarted after being killed
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind gets a new binder that wraps this service as an AudioCacheApi.
		return new ServiceBinder<AudioCacheApi>(this);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true makes Android call onRebind, instead of onBind, when clients bind again.
		return true;
	}

	void loadFile(String filename)
	{
		// Skips a null or empty name and a file that is already loading. The loader is given only
		// the name and reports back through AudioCacheLoaderReceiver.
		if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename))
		{
			Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
			serviceIntent.putExtra("com.ObviLio.extra.FILENAME", filename);
			loadingFilename = filename;
			startService(serviceIntent);

			if (filename.equals(queuedFilename))
				queuedFilename = "";
		}
	}

	/**
	 * These setters forward to the current map and do nothing once onDestroy has cleared it.
	 */
	@Override
	public void setItemProgress(String fromUri, int progress)
	{
		if (cache != null)
			cache.setItemProgress(fromUri, progress);
	}

	@Override
	public void setItemProgressStatus(String fromUri, int progress, CacheItem.CacheState state)
	{
		if (cache != null)
			cache.setItemProgressStatus(fromUri, progress, state);
	}

	@Override
	public void setItemStatus(String fromUri, CacheItem.CacheState state)
	{
		if (cache != null)
			cache.setItemStatus(fromUri, state);
	}

	public void setItemFlag(String fromUri, boolean flag)
	{
		if (cache != null)
			cache.setItemFlag(fromUri, flag);
	}

	void broadcastDeleted(String fromUri, String toPath)
	{
		// broadcast to listeners
		Intent intent = new Intent();
		intent.setAction("com.ObviLio.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ObviLio.extra.FROM_URI", fromUri);
		intent.putExtra("com.ObviLio.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sent both for downloader completions and for AudioCacheUpdater completions.
	 */
	void broadcastDownloaded(String from_uri, String to_path)
	{
		// broadcast to listeners
		Intent intent = new Intent();
		intent.setAction("com.ObviLio.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ObviLio.extra.FROM_URI", from_uri);
		intent.putExtra("com.ObviLio.extra.TO_PATH", to_path);
		localBroadcastManager.sendBroadcast(intent);
	}

	void broadcastCancelled(String filename)
	{
		// broadcast to listeners
		Intent intent = new Intent();
		intent.setAction("com.ObviLio.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ObviLio.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	// broadcast an error message for a file
	void broadcastErrorMessage(String file, String errorMsg)
	{
		// broadcast to listeners
		Intent intent = new Intent();
		intent.setAction("com.ObviLio.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ObviLio.extra.ERROR_MESSAGE", errorMsg);
		intent.putExtra("com.ObviLio.extra.FILE", file);
		localBroadcastManager.sendBroadcast(intent);
	}

	// broadcast a generic error message
	void broadcastError()
	{
		// broadcast to listeners
		Intent intent = new Intent();
		intent.setAction("com.ObviLio.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ObviLio.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}

	void broadcastLoaded(String filename)
	{
		// broadcast to listeners
		Intent intent = new Intent();
		intent.setAction("com.ObviLio.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ObviLio.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	boolean isPending(String key)
	{
		// A null URI or an empty (null) set means nothing is pending.
		return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
	}

	/* Cache API */

	public void cancelDownload(String fromUri)
	{
		// Only QUEUED or DOWNLOADING items are cancelled. The downloader's later CANCELLED
		// broadcast updates the status and the active download count.
		if (cache != null && fromUri != null && fromUri.length() > 0)
		{
			CacheItem.CacheState status = cache.getItemStatus(fromUri);
			if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING)
			{
				final Intent serviceIntent = new Intent("com.ObviLio.FileDownloader.action.CANCEL", null,
						getApplicationContext(), FileDownloader.class);
				serviceIntent.putExtra("com.ObviLio.extra.FROM_URI", fromUri);
				serviceIntent.putExtra("com.ObviLio.extra.TIMESTAMP", System.currentTimeMillis());
				serviceIntent.putExtra("com.ObviLio.extra.AUDIO_CACHE_FILENAME", cacheFilename);

				startService(serviceIntent);
			}
		}
	}

	public boolean downloadFile(String fromUri)
	{
		// Plain download: no overwrite, no autoplay, no PendingIntent.
		return startDownload(fromUri, false, false, null);
	}

	public String getCacheDirectory()
	{
		String dirStr = "";

		if (cache != null)
			dirStr = cache.getDirectory();

		return dirStr;
	}

	public boolean deleteCachedFile(String fromUri)
	{
		boolean ret = false;

		// Needs the write-storage setting and an existing file entry. It returns true as soon as
		// the delete is started, before the FileDeleteTask has finished.
		if (cache != null && fromUri != null && fromUri.length() > 0)
		{
			if (CacheSettings.isWriteExternalStorageEnabled())
			{
				if (cache.hasFile(fromUri))
				{
					final String path = cache.getFilePath(fromUri);
					if (path != null && path.length() > 0)
					{
						if (new File(path).exists())
						{
							new FileDeleteTask(new FileDeleteTask.FileDeleteCallback()
							{
								@Override
								public void onFileDelete(boolean deleted)
								{
									if (deleted)
									{
										// After a successful delete, the item is reset to READY
										// with its flag cleared, and listeners are told which path
										// was removed.
										cache.setItemFlag(fromUri, false);
										cache.setItemStatus(fromUri, CacheItem.CacheState.READY);

										broadcastDeleted(fromUri, path);
									}
									else
									{
										broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
									}
								}
							}).execute(path);
						}
						else
						{
							// When the file is already gone from disk, the item is reset at once
							// without a delete task or broadcast.
							cache.setItemFlag(fromUri, false);
							cache.setItemStatus(fromUri, CacheItem.CacheState.READY);
						}
					}

					ret = true;
				}
			}
		}

		return ret;
	}

	public CacheItem getCacheItem(String fromUri)
	{
		// Gives CacheItem.getEmpty() rather than null when the service has no map.
		if (cache != null)
			return cache.getItem(fromUri);

		return CacheItem.getEmpty();
	}

	public boolean hasItem(String fromUri)
	{
		return (cache != null) && cache.hasItem(fromUri);
	}

	public boolean hasFile(String fromUri)
	{
		return (cache != null) && cache.hasFile(fromUri);
	}

	public String getFilePath(String fromUri)
	{
		String pathStr = "";

		if (cache != null)
			pathStr = cache.getFilePath(fromUri);

		return pathStr;
	}

	public String getFileNameForUri(String fromUri)
	{
		String filename = "";

		if (cache != null)
			filename = cache.getFileNameForUri(fromUri);

		return filename;
	}

	public boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent alarmIntent)
	{
		// A URI that is already pending returns true without starting a second download or
		// counting it again.
		if (isPending(fromUri))
			// no need to increase the active download count
			return true;

		if (cache != null)
		{
			// ignore empty or null uris
			if (fromUri != null && fromUri.length() > 0)
			{
				// Unless overwrite is set, an existing file on disk ends the request. The item
				// becomes READY and ALREADY_IN_CACHE is broadcast.
				if (!overwrite && cache.hasFile(fromUri))
				{
					String toPath = cache.getFilePath(fromUri);
					if (new File(toPath).exists())
					{
						// already in the cache: don't need to do anything else
						cache.setItemStatus(fromUri, CacheItem.CacheState.READY);
						broadcastAlreadyInCache(fromUri, toPath);

						return true;
					}
				}
				// Without the write-storage setting, nothing is queued and the method returns
				// false.
				if (CacheSettings.isWriteExternalStorageEnabled())
				{
					cache.setItemStatus(fromUri, CacheItem.CacheState.QUEUED);

					// make sure cache directory exists
					final File f = new File(cache.getDirectory());
					f.mkdirs();

					// The target path is stored in the map before the downloader starts, so the
					// path sent in TO_PATH and the map agree.
					String path = cache.getNextFilePath(fromUri);
					cache.setFilePath(fromUri, path);

					final Intent serviceIntent = new Intent(this, FileDownloader.class);
					serviceIntent.putExtra("com.ObviLio.extra.FROM_URI", fromUri);
					serviceIntent.putExtra("com.ObviLio.extra.TO_PATH",
							cache.getFilePath(fromUri));
					serviceIntent.putExtra("com.ObviLio.extra.ACCEPT_HEADER", "audio/*");
					serviceIntent.putExtra("com.ObviLio.extra.AUTOPLAY", autoplay);
					// The cache file name lets the downloader's broadcasts be matched back to this
					// cache, through matchesCache in FileDownloaderReceiver.
					serviceIntent.putExtra("com.ObviLio.extra.AUDIO_CACHE_FILENAME", cacheFilename);
					serviceIntent.putExtra("com.ObviLio.extra.TIMESTAMP", System.currentTimeMillis());
					if (alarmIntent != null)
						serviceIntent.putExtra("com.ObviLio.extra.AUTOPLAY_INTENT", alarmIntent);
					serviceIntent.putExtra("com.ObviLio.extra.OVERWRITE", false);

					// reject HTML responses
					ArrayList<String> stringArray = new ArrayList<String>();
					stringArray.add("text/html");
					serviceIntent.putStringArrayListExtra("com.ObviLio.extra.UNACCEPTABLE_MIME_TYPES", stringArray);

					Notification notification
							= getNotificationBuilder().setContentText("").build();
					// The count goes up and the service enters the foreground before the
					// downloader starts. The URI is then added as pending, so its result reduces
					// the count.
					startForegroundNotification(notification);

					startService(serviceIntent);

					addPendingDownload(fromUri);
					return true;
				}
			}
		}

		return false;
	}

	public void mergeAndDelete(String filename)
	{
		// Skips names already marked not found and the current file. Otherwise the loader runs in
		// merge mode, and AudioCacheLoaderReceiver completes the merge.
		if (filename.length() > 0 && !isMarkedNotFound(this, filename) && !filename.equals(cacheFilename))
		{
			Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
			serviceIntent.putExtra("com.ObviLio.extra.FILENAME", filename);
			serviceIntent.putExtra("com.ObviLio.extra.MERGE_AND_DELETE", true);
			startService(serviceIntent);
		}
	}

	public void setCurrentFile(String filename)
	{
		// Choosing the current file again does nothing. For the first file ever chosen, the
		// entries in the unnamed startup map are merged into that file's registered map. In any
		// other case the current file is saved under its own name first, and the switch is made
		// without merging.
		if (filename.length() > 0)
		{
			if (cache != null)
			{
				if (filename.equals(cacheFilename))
					return;

				if (cacheFilename == null || cacheFilename.length() <= 0)
				{
					// no current file yet: keep what is in the current cache
					switchToFile(filename, true);
					return;
				}

				saveCurrentCache();
			}

			switchToFile(filename, false);
		}
	}
}
