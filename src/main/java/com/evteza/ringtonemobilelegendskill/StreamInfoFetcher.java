/*
 * Derives the status page URL from the stream URL and downloads it with a browser user agent. It
 * checks that the reply is HTML, then parses the comma-separated line between the body tags into a
 * StreamInfo. Exactly one listener callback runs per fetch, on the calling thread, after blocking
 * network I/O, so fetch must run off the main thread.
 */
package com.evteza.ringtonemobilelegendskill;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Fetches a live stream server's status page, "7.html" of the stream's server. Its body holds
 * "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song title",
 * where the title may hold commas too.
 * Codes given to onError: -1 the page has no such body (text: the stream URL), -2 the page could
 * not be fetched (text: the error message), -3 the reply is not an HTML page (text: the stream URL).
 */
final class StreamInfoFetcher
{
	interface Listener
	{
		void onStreamInfo(StreamInfo streamInfo);
		void onError(String text, int code);
	}

	/** Fetches and reads the status page of the stream's server; reports on the calling thread. */
	static void fetch(String streamUrl, Listener listener)
	{
		String page;
		try
		{
			URL url = new URL(streamUrl);
			HttpURLConnection connection = (HttpURLConnection)new URL(url.getProtocol(), url.getHost(), url.getPort(), "/7.html").openConnection();
			// A SHOUTcast server sends the page only to a browser; anyone else gets the stream.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try
			{
				// HTTP error replies throw IOException here and are reported as -2.
				InputStream in = connection.getInputStream();
				String type = connection.getContentType();
				if (type == null || !type.toLowerCase(Locale.US).startsWith("text/html"))
				{
					listener.onError(streamUrl, -3);
					return;
				}
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int count;
				// Reads to the end of the stream in memory before decoding it as UTF-8.
				while ((count = in.read(buffer)) > 0)
					out.write(buffer, 0, count);
				page = out.toString("UTF-8");
			}
			finally
			{
				connection.disconnect();
			}
		}
		catch (IOException e)
		{
			// String.valueOf turns a null message into "null".
			listener.onError(String.valueOf(e.getMessage()), -2);
			return;
		}
		// Parsed after disconnect, outside the try, once page holds the whole body.
		StreamInfo streamInfo = parse(page);
		if (streamInfo != null)
			listener.onStreamInfo(streamInfo);
		else
			listener.onError(streamUrl, -1);
	}

	/** The stream info in the page's body, or null when the body is not a status line. */
	private static StreamInfo parse(String page)
	{
		String lowerPage = page.toLowerCase(Locale.US);
		// The tags are matched ignoring case, so "<BODY>" works too.
		int start = lowerPage.indexOf("<body>");
		int end = lowerPage.indexOf("</body>");
		if (start < 0 || end < start)
			return null;
		// The limit of 7 keeps commas in the title, e.g. "5,1,9,100,20,128,Song, Live" gives the
		// title "Song, Live"; only the six numbers are trimmed.
		String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);
		if (fields.length < 7)
			return null;
		try
		{
			StreamInfo streamInfo = new StreamInfo();
			streamInfo.currentListeners = Integer.parseInt(fields[0].trim());
			streamInfo.onlineStatus = Integer.parseInt(fields[1].trim());
			streamInfo.peakListeners = Integer.parseInt(fields[2].trim());
			streamInfo.maxListeners = Integer.parseInt(fields[3].trim());
			streamInfo.totalListeners = Integer.parseInt(fields[4].trim());
			streamInfo.bitrate = Integer.parseInt(fields[5].trim());
			streamInfo.title = fields[6];
			return streamInfo;
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}
}
