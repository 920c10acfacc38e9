/*
 * Declares the cache calls. Most take the source URI (fromUri) as key, to set an item's progress,
 * state or flag, to look up its item, file path or file name, or to start, cancel or delete its
 * download. The cache directory and the saved cache files take no URI.
 */
package com.ObviLio;

import android.app.PendingIntent;

/* What a client bound to AudioCacheService may ask of the download cache. */
public interface AudioCacheApi
{
	void setItemProgress(String fromUri, int progress);

	void setItemProgressStatus(String fromUri, int progress, CacheItem.CacheState state);

	void setItemStatus(String fromUri, CacheItem.CacheState state);

	void setItemFlag(String fromUri, boolean flag);

	void cancelDownload(String fromUri);

	boolean downloadFile(String fromUri);

	String getCacheDirectory();

	boolean deleteCachedFile(String fromUri);

	CacheItem getCacheItem(String fromUri);

	boolean hasItem(String fromUri);

	boolean hasFile(String fromUri);

	String getFilePath(String fromUri);

	String getFileNameForUri(String fromUri);

	boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent alarmIntent);

	void mergeAndDelete(String filename);

	void setCurrentFile(String filename);
}
