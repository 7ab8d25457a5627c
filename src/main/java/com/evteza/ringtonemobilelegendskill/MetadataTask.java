/*
 * Reads a track's title, album, artist and year with MediaMetadataRetriever, either from a URL on
 * the background thread or, through the static readTags, from a part of an asset file.
 * onPostExecute hands the result to report, which always calls the listener exactly once, with
 * all-null tags when the read failed.
 */
package com.evteza.ringtonemobilelegendskill;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a URL track in the background and hands them to the listener on the main thread. */
class MetadataTask extends InfoTask<String, ItemTags>
{
	private final MetadataListener listener;

	MetadataTask(MetadataListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected ItemTags doInBackground(String... urls)
	{
		// Only the first URL given to execute is read.
		return readTags(urls[0], null);
	}

	@Override
	protected void onPostExecute(ItemTags itemTags)
	{
		report(listener, itemTags);
	}

	/**
	 * Reads title, album, artist and year from the part of a file that file gives, or from url
	 * when file is null. A track that can't be read gives null.
	 */
	static ItemTags readTags(String url, AssetFileDescriptor file)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			if (file != null)
				retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			else
				retriever.setDataSource(url, new HashMap<String, String>());
			ItemTags itemTags = new ItemTags();
			itemTags.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
			itemTags.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			itemTags.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			itemTags.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
			// Without a year tag the date gives it, e.g. "20080101T000000.000Z" gives "2008".
			String date = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
			if (itemTags.year == null && date != null && date.length() >= 4)
				itemTags.year = date.substring(0, 4);
			return itemTags;
		}
		catch (RuntimeException e)
		{
			// setDataSource and extractMetadata signal an unreadable source with runtime
			// exceptions, and these become null instead of ending the task.
			return null;
		}
		finally
		{
			try
			{
				// The retriever is released on every path, including a failed read.
				retriever.release();
			}
			catch (IOException e)
			{
			}
		}
	}

	/** Gives the listener the tags read; all null when none could be read. */
	static void report(MetadataListener listener, ItemTags itemTags)
	{
		// Null becomes empty tags, so the listener is still called once.
		if (itemTags == null)
			itemTags = new ItemTags();
		listener.onMetadata(itemTags.title, itemTags.album, itemTags.artist, itemTags.year);
	}
}
