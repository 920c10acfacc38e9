package com.ObviLio;

/**
 * One entry of an AudioCacheMap, keyed there by the source URI of a track: its cache state, whether
 * its downloaded file is kept, the name of that file in the cache directory and the play progress.
 * The map hands out copies, so reading a CacheItem never races with the services that change it.
 */
public class CacheItem
{
	public enum CacheState
	{
		NONE,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		READY,
		CANCELLED,
		ERROR,
		PLAYING,
		PAUSED,
		STOPPED,
		STREAMING
	}

	public CacheState state = CacheState.NONE;
	// true while the downloaded file is to be kept (set through setItemFlag)
	public boolean pinned;
	// name of the downloaded file inside AudioCacheMap.getDirectory(), or ""
	public String fileName = "";
	public int progress;

	public CacheItem()
	{
	}

	public CacheItem(CacheItem other)
	{
		state = other.state;
		pinned = other.pinned;
		fileName = other.fileName;
		progress = other.progress;
	}

	public static CacheItem getEmpty()
	{
		return new CacheItem();
	}
}
