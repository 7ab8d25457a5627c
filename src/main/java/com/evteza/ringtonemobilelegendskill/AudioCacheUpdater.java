/*
 * Background service that records one finished download in a cache. It uses the map in memory, or
 * reads one from the file when none is registered. It sets the key's path, pins the item and marks
 * it DOWNLOADED, then saves the whole map back to the file. Finally it broadcasts SAVED or ERROR.
 */
package com.evteza.ringtonemobilelegendskill;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records in the cache file AUDIO_CACHE_FILENAME that KEY is downloaded to PATH,
 * and reports SAVED or ERROR with KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT.
 */
public class AudioCacheUpdater extends IntentService
{
	public AudioCacheUpdater() { super("AudioCacheUpdater"); }

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioCacheSaver.enterForeground(this);
		String filename = intent.getStringExtra("com.evteza.ringtonemobilelegendskill.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.evteza.ringtonemobilelegendskill.extra.KEY");
		String path = intent.getStringExtra("com.evteza.ringtonemobilelegendskill.extra.PATH");
		String result = "SAVED";
		try {
			// The cache's map when it is in memory, else its file
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);
			if (map == null) {
				map = new AudioCacheMap(null);
				try {
					map.load(this, filename);
				}
				catch (FileNotFoundException e) {
					// A cache without a file starts empty
				}
			}
			// Pinning alone makes isCached true. The status change also reaches the map's status
			// listener, but a map freshly read from the file has none.
			map.setPath(key, path);
			map.setPinned(key, true);
			map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
			// Any failure to read or write ends as ERROR; the in-memory map may already hold the
			// change even when this save fails.
			map.save(this, filename);
		}
		catch (IOException e) {
			result = "ERROR";
		}
		Intent status = new Intent("com.evteza.ringtonemobilelegendskill.AudioCacheUpdater.broadcast." + result);
		status.addCategory(Intent.CATEGORY_DEFAULT);
		// Echoes the request's KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT
		status.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(status);
	}
}
