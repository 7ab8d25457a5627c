/*
 * Holds the counts and song title from a stream server's status line; empty() always returns one
 * shared instance with zero counts and an empty title.
 */
package com.evteza.ringtonemobilelegendskill;

/** What a live stream's server reports on its status page. */
final class StreamInfo
{
	private static final StreamInfo EMPTY = new StreamInfo();

	int currentListeners;
	int onlineStatus;
	int peakListeners;
	int maxListeners;
	int totalListeners;
	int bitrate;
	String title = "";

	static StreamInfo empty() { return EMPTY; }

	String getTitle() { return title; }
}
