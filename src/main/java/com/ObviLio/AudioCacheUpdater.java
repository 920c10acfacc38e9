package com.ObviLio;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Records a finished download in a cache file that is not AudioCacheService's current one: action
 * SET_DOWNLOADED marks KEY as downloaded to PATH in the map of AUDIO_CACHE_FILENAME (the registered
 * map, else the one in the file) and saves that file. Broadcasts SAVED, CANCELLED (the cache file is
 * gone, so there is nothing to record) or ERROR with KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT.
 * Started with startForegroundService, so it goes to the foreground at once.
 */
public class AudioCacheUpdater extends IntentService
{
	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.buildNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (!"com.ObviLio.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
			return;

		String filename = intent.getStringExtra("com.ObviLio.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.ObviLio.extra.KEY");
		String path = intent.getStringExtra("com.ObviLio.extra.PATH");

		String result = "CANCELLED";
		try
		{
			AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
			if (cacheMap == null && getFileStreamPath(filename).exists())
				cacheMap = AudioCacheLoader.load(this, filename);
			if (cacheMap != null)
			{
				cacheMap.setFilePath(key, path);
				cacheMap.setItemFlag(key, true);
				cacheMap.setItemStatus(key, CacheItem.CacheState.DOWNLOADED);
				AudioCacheSaver.save(this, filename, cacheMap);
				result = "SAVED";
			}
		}
		catch (IOException | JSONException ex)
		{
			result = "ERROR";
		}

		Intent bcintent = new Intent("com.ObviLio.AudioCacheUpdater.broadcast." + result);
		bcintent.addCategory(Intent.CATEGORY_DEFAULT);
		bcintent.putExtra("com.ObviLio.extra.KEY", key);
		bcintent.putExtra("com.ObviLio.extra.PATH", path);
		bcintent.putExtra("com.ObviLio.extra.AUTOPLAY", intent.getBooleanExtra("com.ObviLio.extra.AUTOPLAY", false));
		PendingIntent alarmIntent = intent.getParcelableExtra("com.ObviLio.extra.AUTOPLAY_INTENT");
		if (alarmIntent != null)
			bcintent.putExtra("com.ObviLio.extra.AUTOPLAY_INTENT", alarmIntent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(bcintent);
	}
}
