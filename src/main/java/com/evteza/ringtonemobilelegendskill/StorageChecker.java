/*
 * Reports whether external storage is mounted with write access; downloads are allowed exactly
 * when it is, with no other condition.
 */
package com.evteza.ringtonemobilelegendskill;

import android.os.Environment;

/** Whether external storage, where the audio cache lives, can be written. */
final class StorageChecker
{
	private StorageChecker() {}

	static boolean isAvailable()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** Queued downloads may start only while the cache can be written. */
	static boolean isAllowedToDownload()
	{
		return isAvailable();
	}
}
