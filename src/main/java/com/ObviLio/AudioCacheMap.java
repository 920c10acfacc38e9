package com.ObviLio;

import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The download cache: a CacheItem for each source URI, at most capacity of them. When a new URI
 * would pass the capacity, the least recently used item is dropped and its downloaded file is
 * deleted, and deleteListener hears of it. statusListener hears of every change to an item. All
 * methods may be called from any thread; the listeners are called outside the map's lock.
 */
public class AudioCacheMap
{
	public interface DeleteListener
	{
		void onDeleteFile(String fromUri, String toPath, boolean deleted);
	}

	// a map that holds nothing
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	// downloads go to the app's folder on external storage (see CacheSettings.isWriteExternalStorageEnabled)
	private static final String CACHE_FOLDER = "Android/data/com.ObviLio/files/audio_cache";

	public volatile DeleteListener deleteListener;
	public volatile StatusListener statusListener;

	private final int capacity;
	// in access order, so the first entry is the least recently used
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

	public AudioCacheMap(int capacity, DeleteListener deleteListener)
	{
		this.capacity = capacity;
		this.deleteListener = deleteListener;
	}

	public String getDirectory()
	{
		return new File(Environment.getExternalStorageDirectory(), CACHE_FOLDER).getPath();
	}

	public synchronized boolean hasItem(String key)
	{
		return key != null && items.containsKey(key);
	}

	public synchronized boolean hasFile(String key)
	{
		CacheItem item = (key != null) ? items.get(key) : null;
		return item != null && item.fileName.length() > 0;
	}

	// a copy of the item, or an empty item when the key is not cached
	public synchronized CacheItem getItem(String key)
	{
		CacheItem item = (key != null) ? items.get(key) : null;
		return (item != null) ? new CacheItem(item) : CacheItem.getEmpty();
	}

	public synchronized CacheItem.CacheState getItemStatus(String key)
	{
		CacheItem item = (key != null) ? items.get(key) : null;
		return (item != null) ? item.state : CacheItem.CacheState.NONE;
	}

	public synchronized String getFileNameForUri(String key)
	{
		CacheItem item = (key != null) ? items.get(key) : null;
		return (item != null) ? item.fileName : "";
	}

	/**
	 * The full path of the file cached for a URI. A bare file name (such as CacheItem.fileName)
	 * that is not a key is taken as a file in getDirectory(). Empty when there is no file.
	 */
	public String getFilePath(String keyOrName)
	{
		String name = "";
		if (keyOrName != null)
		{
			synchronized (this)
			{
				CacheItem item = items.get(keyOrName);
				if (item != null)
					name = item.fileName;
				else if (keyOrName.indexOf('/') < 0 && keyOrName.indexOf('\\') < 0)
					name = keyOrName;
			}
		}
		return (name.length() > 0) ? new File(getDirectory(), name).getPath() : "";
	}

	/* A path in getDirectory() that no file and no item uses yet, e.g. ".../a1.mp3" for ".../song.mp3". */
	public String getNextFilePath(String key)
	{
		String extension = "";
		if (key != null)
		{
			String name = key.replaceFirst("[?#].*$", "");
			name = name.substring(name.lastIndexOf('/') + 1);
			int dot = name.lastIndexOf('.');
			if (dot >= 0 && name.substring(dot + 1).matches("[A-Za-z0-9]{1,5}"))
				extension = name.substring(dot).toLowerCase();
		}

		Set<String> used = new HashSet<String>();
		synchronized (this)
		{
			for (CacheItem item : items.values())
				used.add(item.fileName);
		}

		File dir = new File(getDirectory());
		for (int i = 1; ; ++i)
		{
			String name = "a" + i + extension;
			File f = new File(dir, name);
			if (!used.contains(name) && !f.exists())
				return f.getPath();
		}
	}

	public void setFilePath(String key, String path)
	{
		String name = (path != null && path.length() > 0) ? new File(path).getName() : "";
		List<Map.Entry<String, CacheItem>> evicted = new ArrayList<Map.Entry<String, CacheItem>>();
		CacheItem.CacheState changed = null;
		synchronized (this)
		{
			CacheItem item = obtain(key, evicted);
			if (item != null && !item.fileName.equals(name))
			{
				item.fileName = name;
				changed = item.state;
			}
		}
		afterChange(key, changed, evicted);
	}

	public void setItemStatus(String key, CacheItem.CacheState state)
	{
		setItemProgressStatus(key, -1, state);
	}

	public void setItemProgress(String key, int progress)
	{
		setItemProgressStatus(key, progress, null);
	}

	// a negative progress or a null state leaves that value as it is
	public void setItemProgressStatus(String key, int progress, CacheItem.CacheState state)
	{
		List<Map.Entry<String, CacheItem>> evicted = new ArrayList<Map.Entry<String, CacheItem>>();
		CacheItem.CacheState changed = null;
		synchronized (this)
		{
			CacheItem item = obtain(key, evicted);
			if (item != null)
			{
				if (progress >= 0 && item.progress != progress)
				{
					item.progress = progress;
					changed = item.state;
				}
				if (state != null && item.state != state)
				{
					item.state = state;
					changed = state;
				}
			}
		}
		afterChange(key, changed, evicted);
	}

	public void setItemFlag(String key, boolean flag)
	{
		List<Map.Entry<String, CacheItem>> evicted = new ArrayList<Map.Entry<String, CacheItem>>();
		CacheItem.CacheState changed = null;
		synchronized (this)
		{
			CacheItem item = obtain(key, evicted);
			if (item != null && item.pinned != flag)
			{
				item.pinned = flag;
				changed = item.state;
			}
		}
		afterChange(key, changed, evicted);
	}

	/* Copies every item of other into this map, replacing items with the same key. */
	public void merge(AudioCacheMap other)
	{
		if (other == null || other == this)
			return;

		Map<String, CacheItem> copy = other.copyItems();
		List<Map.Entry<String, CacheItem>> evicted = new ArrayList<Map.Entry<String, CacheItem>>();
		synchronized (this)
		{
			for (Map.Entry<String, CacheItem> e : copy.entrySet())
				put(e.getKey(), e.getValue(), evicted);
		}
		deleteFiles(evicted);
	}

	/* {"items":[{"key":..,"state":..,"pinned":..,"fileName":..,"progress":..},...]}, least recently used first */
	public synchronized JSONObject toJson() throws JSONException
	{
		JSONArray array = new JSONArray();
		for (Map.Entry<String, CacheItem> e : items.entrySet())
		{
			CacheItem item = e.getValue();
			JSONObject o = new JSONObject();
			o.put("key", e.getKey());
			o.put("state", item.state.name());
			o.put("pinned", item.pinned);
			o.put("fileName", item.fileName);
			o.put("progress", item.progress);
			array.put(o);
		}
		JSONObject json = new JSONObject();
		json.put("items", array);
		return json;
	}

	/* Adds the items written by toJson. Throws on a malformed entry. */
	public void readJson(JSONObject json) throws JSONException
	{
		JSONArray array = json.getJSONArray("items");
		Map<String, CacheItem> read = new LinkedHashMap<String, CacheItem>();
		for (int i = 0; i < array.length(); ++i)
		{
			JSONObject o = array.getJSONObject(i);
			CacheItem item = new CacheItem();
			try
			{
				item.state = CacheItem.CacheState.valueOf(o.getString("state"));
			}
			catch (IllegalArgumentException ex)
			{
				throw new JSONException("unknown state " + o.getString("state"));
			}
			item.pinned = o.getBoolean("pinned");
			item.fileName = o.getString("fileName");
			item.progress = o.getInt("progress");
			read.put(o.getString("key"), item);
		}

		List<Map.Entry<String, CacheItem>> evicted = new ArrayList<Map.Entry<String, CacheItem>>();
		synchronized (this)
		{
			for (Map.Entry<String, CacheItem> e : read.entrySet())
				put(e.getKey(), e.getValue(), evicted);
		}
		deleteFiles(evicted);
	}

	private synchronized Map<String, CacheItem> copyItems()
	{
		Map<String, CacheItem> copy = new LinkedHashMap<String, CacheItem>();
		for (Map.Entry<String, CacheItem> e : items.entrySet())
			copy.put(e.getKey(), new CacheItem(e.getValue()));
		return copy;
	}

	// the item for key, added if missing; null for an empty key. Caller holds the lock.
	private CacheItem obtain(String key, List<Map.Entry<String, CacheItem>> evicted)
	{
		if (key == null || key.length() == 0)
			return null;
		CacheItem item = items.get(key);
		if (item == null)
		{
			item = new CacheItem();
			put(key, item, evicted);
		}
		return item;
	}

	// caller holds the lock
	private void put(String key, CacheItem item, List<Map.Entry<String, CacheItem>> evicted)
	{
		items.put(key, item);
		Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
		while (items.size() > capacity && it.hasNext())
		{
			evicted.add(it.next());
			it.remove();
		}
	}

	private void afterChange(String key, CacheItem.CacheState changed, List<Map.Entry<String, CacheItem>> evicted)
	{
		deleteFiles(evicted);
		StatusListener listener = statusListener;
		if (changed != null && listener != null)
			listener.onStatusChange(key, changed);
	}

	// deletes the files of dropped items
	private void deleteFiles(List<Map.Entry<String, CacheItem>> evicted)
	{
		for (Map.Entry<String, CacheItem> e : evicted)
		{
			String name = e.getValue().fileName;
			if (name.length() > 0)
			{
				File f = new File(getDirectory(), name);
				boolean deleted = !f.exists() || f.delete();
				DeleteListener listener = deleteListener;
				if (listener != null)
					listener.onDeleteFile(e.getKey(), f.getPath(), deleted);
			}
		}
	}
}
