/*
 * Background service that writes the cache map registered under FILENAME to its private file while
 * running in the foreground, then reports the outcome in a local broadcast. AudioCacheUpdater also
 * uses enterForeground.
 */
package com.evteza.ringtonemobilelegendskill;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered for FILENAME to that file and reports SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver() { super("AudioCacheSaver"); }

	@Override
	protected void onHandleIntent(Intent intent) {
		enterForeground(this);
		String filename = intent.getStringExtra("com.evteza.ringtonemobilelegendskill.extra.FILENAME");
		String result = "SAVED";
		try {
			AudioCacheService.getCacheMap(filename).save(this, filename);
		}
		catch (IOException e) {
			result = "ERROR";
		}
		// The action is the class's broadcast prefix plus the result, for example
		// ...AudioCacheSaver.broadcast.SAVED.
		Intent status = new Intent("com.evteza.ringtonemobilelegendskill.AudioCacheSaver.broadcast." + result);
		status.addCategory(Intent.CATEGORY_DEFAULT);
		status.putExtra("com.evteza.ringtonemobilelegendskill.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(status);
	}

	/**
	 * A service started with startForegroundService must go to the foreground. Uses the cache
	 * service's notification channel.
	 */
	static void enterForeground(Service service) {
		// The notification sets only a small icon and carries no text; its id comes from a
		// resource.
		service.startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(service, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.build());
	}
}
