package com.ObviLio;

/* Told by an AudioCacheMap when one of its items changes; state is the item's state after it. */
public interface StatusListener
{
	void onStatusChange(String key, CacheItem.CacheState state);
}
