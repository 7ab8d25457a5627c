package com.evteza.ringtonemobilelegendskill;

// SKELETON: to be implemented
public class AudioCacheMap
{
	public interface DeleteListener
	{
		void onDeleteResult(String key, String filePath, boolean success);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	CacheStatusListener statusListener;
	DeleteListener deleteListener;

	public AudioCacheMap(DeleteListener deleteListener) { this.deleteListener = deleteListener; }

	public boolean isCached(String key) { return false; }
	public String getCachePath(String key) { return ""; }
	public boolean hasItem(String key) { return false; }
	public CacheItem getItem(String key) { return CacheItem.empty(); }
	public CacheItem.CacheStatus getStatus(String key) { return CacheItem.CacheStatus.NONE; }
	public void setProgress(String key, int progress) {}
	public void setPinned(String key, boolean pinned) {}
	public void setStatus(String key, CacheItem.CacheStatus status) {}
	public void setPath(String key, String path) {}
	public String getCacheDir() { return ""; }
	public String createTempPath(String key) { return ""; }
	public void mergeFrom(AudioCacheMap other) {}
}
