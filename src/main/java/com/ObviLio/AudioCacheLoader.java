package com.ObviLio;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME (as AudioCacheSaver writes it) from the app's files folder,
 * registers the map with AudioCacheService.registerCacheMap(FILENAME, map) and broadcasts LOADED;
 * FILE_NOT_FOUND when there is no such file, ERROR when it can't be read, CANCELLED when no file is
 * named. Each broadcast carries FILENAME and echoes MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra("com.ObviLio.extra.FILENAME");
		boolean mergeAndDelete = intent.getBooleanExtra("com.ObviLio.extra.MERGE_AND_DELETE", false);

		String result = "CANCELLED";
		if (filename != null && filename.length() > 0)
		{
			try
			{
				AudioCacheService.registerCacheMap(filename, load(this, filename));
				result = "LOADED";
			}
			catch (FileNotFoundException ex)
			{
				result = "FILE_NOT_FOUND";
			}
			catch (IOException | JSONException ex)
			{
				result = "ERROR";
			}
		}

		Intent bcintent = new Intent("com.ObviLio.AudioCacheLoader.broadcast." + result);
		bcintent.addCategory(Intent.CATEGORY_DEFAULT);
		bcintent.putExtra("com.ObviLio.extra.FILENAME", filename);
		bcintent.putExtra("com.ObviLio.extra.MERGE_AND_DELETE", mergeAndDelete);
		LocalBroadcastManager.getInstance(this).sendBroadcast(bcintent);
	}

	static AudioCacheMap load(Context context, String filename) throws IOException, JSONException
	{
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		FileInputStream in = context.openFileInput(filename);
		try
		{
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1)
				data.write(buffer, 0, n);
		}
		finally
		{
			in.close();
		}

		AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		cacheMap.readJson(new JSONObject(data.toString("UTF-8")));
		return cacheMap;
	}
}
