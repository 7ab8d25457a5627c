/*
 * Callback that receives a track's tags as four separate strings.
 */
package com.evteza.ringtonemobilelegendskill;

interface MetadataListener
{
	/** Called on the main thread with the tags read from the track; any of them may be null. */
	void onMetadata(String title, String album, String artist, String year);
}
