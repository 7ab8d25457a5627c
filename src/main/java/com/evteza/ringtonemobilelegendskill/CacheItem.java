/*
 * A mutable record for one cache entry; AudioCacheMap writes its fields directly and saves them
 * one by one in its file format.
 */
package com.evteza.ringtonemobilelegendskill;

/** One entry of the audio cache: where its file is, whether it is kept, and its state. */
public class CacheItem
{
	public enum CacheStatus
	{
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR,
		PLAYING, STREAMING, PAUSED, STOPPED
	}

	/**
	 * Shared by every caller of empty(), so a change to it would show for every missing key.
	 */
	private static final CacheItem EMPTY = new CacheItem();

	/** The cached file: a name in the cache folder, or an absolute path. */
	public String path = "";
	public boolean pinned;
	public CacheStatus status = CacheStatus.NONE;
	/** Playback progress in milliseconds. */
	public int progress;

	public static CacheItem empty() { return EMPTY; }
}
