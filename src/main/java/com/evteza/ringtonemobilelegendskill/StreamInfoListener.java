/*
 * Single callback that receives a live stream's server status.
 */
package com.evteza.ringtonemobilelegendskill;

interface StreamInfoListener
{
	/** Called on the main thread; StreamInfo.empty() when the server gave nothing usable. */
	void onStreamInfo(StreamInfo streamInfo);
}
