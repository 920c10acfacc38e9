package com.ObviLio;

/**
 * The cache settings the screens and AudioCacheService read. The app has no settings screen for
 * them, so each is a fixed default: downloaded files are kept, queued items download, and the
 * download folder on external storage may be written.
 */
public class CacheSettings
{
	// keep flagged and downloaded files while they exist
	public static boolean isCacheEnabled()
	{
		return true;
	}

	// start downloading items that are QUEUED
	public static boolean isAutoDownloadEnabled()
	{
		return true;
	}

	// AudioCacheService downloads and deletes files only when this is true
	public static boolean isWriteExternalStorageEnabled()
	{
		return true;
	}
}
