/*
 * Cache operations a screen can call. The lookups and setters match AudioCacheMap's, while
 * download, downloadWithAutoplay and delete have no counterpart there; all three return a boolean.
 */
package com.evteza.ringtonemobilelegendskill;

import android.app.PendingIntent;

/** What a screen may ask of the audio cache. */
interface CacheControl
{
	boolean isCached(String key);
	String getCachePath(String key);
	boolean hasItem(String key);
	CacheItem getItem(String key);
	void setProgress(String key, int progress);
	void setPinned(String key, boolean isPinned);
	void setStatus(String key, CacheItem.CacheStatus status);
	boolean download(String key);
	boolean downloadWithAutoplay(String key, boolean overwrite, boolean autoplay, PendingIntent pendingAutoplayIntent);
	boolean delete(String key);
}
