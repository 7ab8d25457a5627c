/*
 * In-memory audio cache keyed by URL, saved to a private app file. The setters create an item on
 * first use through item(). The readers fall back to a shared empty item, so lookups never return
 * null. save writes a snapshot of the items; load reads the file into a separate map and merges
 * only the keys that are missing, so entries already in memory win over the file. A status
 * listener, when one is set, hears each status change.
 */
package com.evteza.ringtonemobilelegendskill;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * The audio cache: cache items by URL. The service changes it on the main thread while the
 * loader, saver and sync task read it in the background, so the items are kept in a concurrent
 * map.
 */
public class AudioCacheMap
{
	public interface DeleteListener
	{
		void onDeleteResult(String key, String filePath, boolean success);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	/**
	 * This field is set from outside the class; setStatus calls it only when a status actually
	 * changes.
	 */
	CacheStatusListener statusListener;
	DeleteListener deleteListener;

	private final ConcurrentMap<String, CacheItem> items = new ConcurrentHashMap<>();

	public AudioCacheMap(DeleteListener deleteListener) { this.deleteListener = deleteListener; }

	/** True when the item is kept or its download finished. */
	public boolean isCached(String key)
	{
		CacheItem item = getItem(key);
		// A pinned item counts as cached whatever its status; otherwise it needs DOWNLOADED and a
		// non-empty path. An unknown key gives the empty item, which is neither, so the result is
		// false.
		return item.pinned || (item.status == CacheItem.CacheStatus.DOWNLOADED && item.path.length() > 0);
	}

	/**
	 * The absolute path of the key's file. A value that is not a key is taken as the path itself,
	 * and a relative path is resolved in the cache folder.
	 */
	public String getCachePath(String key)
	{
		CacheItem item = items.get(key);
		// Examples: a key whose item path is "x1" gives cacheDir + "/x1"; an unknown key
		// "/sdcard/t.mp3" is already absolute and comes back unchanged; an empty path stays empty.
		String path = (item != null ? item.path : key);
		if (path.length() == 0 || new File(path).isAbsolute())
			return path;
		return new File(getCacheDir(), path).getAbsolutePath();
	}

	public boolean hasItem(String key) { return items.containsKey(key); }

	public CacheItem getItem(String key)
	{
		CacheItem item = items.get(key);
		// The empty item is one shared object, so the setters go through item() instead of this
		// method.
		return (item != null ? item : CacheItem.empty());
	}

	public CacheItem.CacheStatus getStatus(String key) { return getItem(key).status; }

	public void setProgress(String key, int progress) { item(key).progress = progress; }

	public void setPinned(String key, boolean pinned) { item(key).pinned = pinned; }

	/** Tells the status listener when the status changes. */
	public void setStatus(String key, CacheItem.CacheStatus status)
	{
		CacheItem item = item(key);
		if (item.status != status) {
			item.status = status;
			if (statusListener != null)
				statusListener.onStatusChanged(key, status);
		}
	}

	public void setPath(String key, String path) { item(key).path = path; }

	/** The cache folder on external storage. */
	public String getCacheDir()
	{
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.evteza.ringtonemobilelegendskill/cache/audio").getAbsolutePath();
	}

	/** A new file path in the cache folder for a download of key. */
	public String createTempPath(String key)
	{
		// The key takes no part in the name; a random UUID gives each download its own file.
		return new File(getCacheDir(), UUID.randomUUID().toString()).getAbsolutePath();
	}

	/** Takes over the other map's items that this one lacks. */
	public void mergeFrom(AudioCacheMap other)
	{
		for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
			items.putIfAbsent(entry.getKey(), entry.getValue());
	}

	/** The key's item, added when missing. */
	private CacheItem item(String key)
	{
		CacheItem item = items.get(key);
		if (item == null) {
			// putIfAbsent followed by a fresh get: if another thread adds the key in between, both
			// callers get the same item and neither loses its changes.
			items.putIfAbsent(key, new CacheItem());
			item = items.get(key);
		}
		return item;
	}

	/** Writes the items to the app's private file filename. */
	void save(Context context, String filename) throws IOException
	{
		// The concurrent map is copied first, so the count written matches the entries written
		// even if the map changes during the save.
		Map<String, CacheItem> copy = new HashMap<>(items);
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)));
		try {
			// File format: the item count, then for each item its key, path, pinned flag, status
			// name and progress; load must read them in the same order.
			out.writeInt(copy.size());
			for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
				CacheItem item = entry.getValue();
				out.writeUTF(entry.getKey());
				out.writeUTF(item.path);
				out.writeBoolean(item.pinned);
				out.writeUTF(item.status.name());
				out.writeInt(item.progress);
			}
		}
		finally {
			out.close();
		}
	}

	/**
	 * Adds the items of the app's private file filename that this map lacks. Throws
	 * FileNotFoundException when there is no such file.
	 */
	void load(Context context, String filename) throws IOException
	{
		AudioCacheMap loaded = new AudioCacheMap(null);
		DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
		try {
			for (int count = in.readInt(); count > 0; --count) {
				CacheItem item = new CacheItem();
				String key = in.readUTF();
				item.path = in.readUTF();
				item.pinned = in.readBoolean();
				// valueOf throws IllegalArgumentException for a status name that CacheStatus does
				// not have.
				item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
				item.progress = in.readInt();
				loaded.items.put(key, item);
			}
		}
		finally {
			in.close();
		}
		// The merge comes last, so a read that fails partway leaves this map untouched.
		mergeFrom(loaded);
	}
}
