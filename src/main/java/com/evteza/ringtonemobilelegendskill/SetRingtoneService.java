/*
 * Each request runs on the IntentService worker thread. It takes the track, its playlist folder
 * and the sound type from the intent, then opens the track. It makes a media store entry whose
 * flags and folder match the type, copies the bytes into it and sets that entry as the default.
 * Exactly one local broadcast ends every request, whether it succeeded or failed.
 */
package com.evteza.ringtonemobilelegendskill;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track into the public folder for its kind of sound, adds it to the media store and
 * makes it the default ringtone, notification or alarm sound. Broadcasts RINGTONE_SET, or ERROR
 * with ERROR_MESSAGE on any failure.
 */
public class SetRingtoneService extends IntentService
{
	public SetRingtoneService() { super("SetRingtoneService"); }

	@Override
	protected void onHandleIntent(Intent intent)
	{
		AudioItem item = intent.getParcelableExtra("com.evteza.ringtonemobilelegendskill.SetRingtoneService.AUDIO_ITEM");
		String folder = intent.getStringExtra("com.evteza.ringtonemobilelegendskill.SetRingtoneService.AUDIO_FOLDER");
		// Without a type extra, the track becomes the ringtone.
		int type = intent.getIntExtra("com.evteza.ringtonemobilelegendskill.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		Intent result = new Intent("com.evteza.ringtonemobilelegendskill.SetRingtoneService.RINGTONE_SET");
		result.addCategory(Intent.CATEGORY_DEFAULT);
		try
		{
			// Opened first, so a track that can't be had leaves nothing in the media store
			InputStream in = openTrack(item, folder);
			// The file name is the URL's last segment, e.g. ".../sounds/skill.mp3" gives
			// "skill.mp3".
			String name = Uri.parse(item.url).getLastPathSegment();
			// Any type other than ringtone or notification goes to the alarms folder.
			String directory = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
					: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_ALARMS;
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			// The MIME type comes from the extension, e.g. "mp3" gives "audio/mpeg"; an unknown
			// extension gives null.
			values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
			// For the three known types, exactly one of these flags is true.
			values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			if (Build.VERSION.SDK_INT >= 29)
			{
				// Scoped storage: the media store makes the file in the public folder itself
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
			}
			else
			{
				// Before API 29 the entry names an absolute path in the public folder, and mkdirs
				// makes the folder if it is missing.
				File dir = Environment.getExternalStoragePublicDirectory(directory);
				dir.mkdirs();
				values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getAbsolutePath());
			}
			ContentResolver resolver = getContentResolver();
			// A refused insert gives a null Uri, which openOutputStream rejects
			Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			// copy closes both streams whether it finishes or fails.
			copy(in, resolver.openOutputStream(uri));
			// Runs only after the copy succeeded.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		}
		catch (Exception e)
		{
			// Any exception, null extras included, turns the same intent into ERROR with the
			// exception's text.
			result.setAction("com.evteza.ringtonemobilelegendskill.SetRingtoneService.ERROR");
			result.putExtra("com.evteza.ringtonemobilelegendskill.SetRingtoneService.ERROR_MESSAGE", e.toString());
		}
		// Sent in both cases through LocalBroadcastManager, so only this app's receivers get it.
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	/** An asset track from the playlist's folder; a URL track from the audio cache, else over HTTP. */
	private InputStream openTrack(AudioItem item, String folder) throws IOException
	{
		if (item.isAsset())
			return getAssets().open(folder.length() > 0 ? folder + "/" + item.url : item.url);
		AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
		// The cached copy is used only if the map lists the URL and its file is still on disk.
		if (cache != null && cache.isCached(item.url) && new File(cache.getCachePath(item.url)).exists())
			return new FileInputStream(cache.getCachePath(item.url));
		return new URL(item.url).openStream();
	}

	private static void copy(InputStream in, OutputStream out) throws IOException
	{
		try
		{
			// Copies in 8 KB chunks until read returns -1.
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1)
				out.write(buffer, 0, count);
		}
		finally
		{
			in.close();
			out.close();
		}
	}
}
