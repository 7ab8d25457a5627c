/*
 * Background service that brings a saved audio cache file into memory. It reuses the map already
 * registered under the filename or makes a new one, merges the file's items into it and registers
 * it. It then announces the outcome in a local broadcast whose action ends in the result's name.
 */
package com.evteza.ringtonemobilelegendskill;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME into its registered map, or a new one that it registers, and
 * reports LOADED, FILE_NOT_FOUND or ERROR with FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader() { super("AudioCacheLoader"); }

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.evteza.ringtonemobilelegendskill.extra.FILENAME");
		String result = "LOADED";
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		// When nothing is registered for the file, a fresh map is used, with no delete listener.
		if (map == null)
			map = new AudioCacheMap(null);
		try {
			map.load(this, filename);
			// The map is registered only after a successful load, so a missing or unreadable file
			// adds no new registration.
			AudioCacheService.registerCacheMap(filename, map);
		}
		catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		}
		catch (IOException e) {
			result = "ERROR";
		}
		Intent status = new Intent("com.evteza.ringtonemobilelegendskill.AudioCacheLoader.broadcast." + result);
		status.addCategory(Intent.CATEGORY_DEFAULT);
		status.putExtra("com.evteza.ringtonemobilelegendskill.extra.FILENAME", filename);
		// MERGE_AND_DELETE is copied from the request, false when it is absent, so the receiver
		// can act on it.
		status.putExtra("com.evteza.ringtonemobilelegendskill.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra("com.evteza.ringtonemobilelegendskill.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(status);
	}
}
