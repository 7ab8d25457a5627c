package com.evteza.ringtonemobilelegendskill;

// SKELETON: to be implemented
class UrlCheckTask extends InfoTask<String, StreamInfo>
{
	UrlCheckTask(StreamInfoListener listener) {}

	@Override
	protected StreamInfo doInBackground(String... urls) { return null; }
}
