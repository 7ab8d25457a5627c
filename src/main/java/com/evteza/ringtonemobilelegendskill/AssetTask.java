/*
 * Reads tags from a shipped asset with MetadataTask's reader. The task is executed with one
 * descriptor, which is read and closed in the background, and the result is handed on through
 * MetadataTask.report.
 */
package com.evteza.ringtonemobilelegendskill;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/** Reads the tags of a shipped asset in the background and hands them to the listener on the main thread. */
class AssetTask extends InfoTask<AssetFileDescriptor, ItemTags>
{
	private final MetadataListener listener;

	AssetTask(MetadataListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected ItemTags doInBackground(AssetFileDescriptor... files)
	{
		// Only the first descriptor passed to execute is read.
		ItemTags itemTags = MetadataTask.readTags(null, files[0]);
		// The screen opened the asset for this task, so the task closes it.
		try
		{
			files[0].close();
		}
		catch (IOException e)
		{
		}
		return itemTags;
	}

	@Override
	protected void onPostExecute(ItemTags itemTags)
	{
		MetadataTask.report(listener, itemTags);
	}
}
