package com.evteza.ringtonemobilelegendskill;

// SKELETON: to be implemented
final class StreamInfoFetcher
{
	interface Listener
	{
		void onStreamInfo(StreamInfo streamInfo);
		void onError(String text, int code);
	}
}
