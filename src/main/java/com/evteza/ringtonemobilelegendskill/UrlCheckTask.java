/*
 * The task passes itself to StreamInfoFetcher as the listener, so doInBackground returns whatever
 * the callback has stored by the time fetch returns, and onPostExecute forwards that value.
 */
package com.evteza.ringtonemobilelegendskill;

/**
 * Asks a live stream's server for its status in the background and hands the result to the
 * listener on the main thread: StreamInfo.empty() when the page was unusable.
 */
class UrlCheckTask extends InfoTask<String, StreamInfo> implements StreamInfoFetcher.Listener
{
	private final StreamInfoListener listener;
	/**
	 * Starting empty means a fetch that never calls onStreamInfo still yields a value.
	 */
	private StreamInfo streamInfo = StreamInfo.empty();

	UrlCheckTask(StreamInfoListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected StreamInfo doInBackground(String... urls)
	{
		// Only the first URL is used, and execute must be given at least one.
		StreamInfoFetcher.fetch(urls[0], this);
		return streamInfo;
	}

	@Override
	protected void onPostExecute(StreamInfo streamInfo)
	{
		listener.onStreamInfo(streamInfo);
	}

	@Override
	public void onStreamInfo(StreamInfo streamInfo)
	{
		this.streamInfo = streamInfo;
	}

	/** Any error leaves StreamInfo.empty(). */
	@Override
	public void onError(String text, int code)
	{
	}
}
