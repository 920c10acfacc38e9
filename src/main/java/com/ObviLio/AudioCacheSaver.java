package com.ObviLio;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.registerCacheMap) as JSON to
 * that file in the app's files folder, then broadcasts SAVED, CANCELLED (no map registered) or
 * ERROR with FILENAME. Started with startForegroundService, so it goes to the foreground at once.
 */
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		startForeground(R.id.audio_cache_saver_notification, buildNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra("com.ObviLio.extra.FILENAME");
		AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);

		String result = "CANCELLED";
		if (cacheMap != null)
		{
			try
			{
				save(this, filename, cacheMap);
				result = "SAVED";
			}
			catch (IOException | JSONException ex)
			{
				result = "ERROR";
			}
		}

		Intent bcintent = new Intent("com.ObviLio.AudioCacheSaver.broadcast." + result);
		bcintent.addCategory(Intent.CATEGORY_DEFAULT);
		bcintent.putExtra("com.ObviLio.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(bcintent);
	}

	/* Writes a temporary file first, so a failed save leaves the old file whole. */
	static void save(Context context, String filename, AudioCacheMap cacheMap) throws IOException, JSONException
	{
		byte[] data = cacheMap.toJson().toString().getBytes("UTF-8");
		File file = context.getFileStreamPath(filename);
		File tmp = File.createTempFile(filename, ".tmp", context.getFilesDir());
		try
		{
			FileOutputStream out = new FileOutputStream(tmp);
			try
			{
				out.write(data);
				out.getFD().sync();
			}
			finally
			{
				out.close();
			}
			if (!tmp.renameTo(file))
				throw new IOException("unable to write " + file);
		}
		finally
		{
			tmp.delete();
		}
	}

	// the small notification of the cache services that run in the foreground while they save
	static Notification buildNotification(Service service)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationManager notificationManager = (NotificationManager) service.getSystemService(NOTIFICATION_SERVICE);
			notificationManager.createNotificationChannel(new NotificationChannel("audio_cache",
					service.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
		}
		return new NotificationCompat.Builder(service, "audio_cache")
				.setContentTitle(service.getString(R.string.status_saving_downloads))
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.setOngoing(true)
				.setShowWhen(false)
				.build();
	}
}
