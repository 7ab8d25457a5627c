/*
 * Queued HTTP download service. onStartCommand records cancellations at once, while IntentService
 * runs the downloads one at a time on its worker thread. Each download first checks the response
 * code and content type. It then copies the body to the target file in chunks, broadcasting
 * progress after each one, and stops early when its URI has been marked as cancelled. Every
 * outcome broadcast repeats the request's extras along with the byte counts, so receivers can tell
 * which download it concerns.
 */
package com.evteza.ringtonemobilelegendskill;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH one request at a time and reports DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR. Each broadcast carries the request's extras.
 */
public class FileDownloader extends IntentService
{
	private static final String CANCEL = "com.evteza.ringtonemobilelegendskill.FileDownloader.action.CANCEL";

	// FROM_URI values whose download is to stop; CANCEL adds them on the main thread
	private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());
	private LocalBroadcastManager broadcastManager;

	public FileDownloader() { super("FileDownloader"); }

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is handled here because onHandleIntent would only see it after the running
		// download. It is still queued, and then ignored.
		if (intent != null && CANCEL.equals(intent.getAction()))
			cancelled.add(intent.getStringExtra("com.evteza.ringtonemobilelegendskill.extra.FROM_URI"));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The queued CANCEL also arrives here and is skipped, since onStartCommand already acted
		// on it.
		if (intent == null || CANCEL.equals(intent.getAction()))
			return;
		String fromUri = intent.getStringExtra("com.evteza.ringtonemobilelegendskill.extra.FROM_URI");
		File file = new File(intent.getStringExtra("com.evteza.ringtonemobilelegendskill.extra.TO_PATH"));
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection)new URL(fromUri).openConnection();
			connection.setRequestProperty("Accept", intent.getStringExtra("com.evteza.ringtonemobilelegendskill.extra.ACCEPT_HEADER"));
			// The type without parameters such as "; charset=utf-8"
			String type = String.valueOf(connection.getContentType()).split(";")[0].trim();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.evteza.ringtonemobilelegendskill.extra.UNACCEPTABLE_MIME_TYPES");
			// A 4xx or 5xx response, or a refused type, ends in ERROR before the target file is
			// opened.
			if (connection.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST
					|| (unacceptable != null && unacceptable.contains(type))) {
				sendError(intent);
				return;
			}
			// getContentLength is -1 when the server sends no length, so TOTAL_BYTES can be -1.
			long total = connection.getContentLength();
			long progress = 0;
			broadcastManager.sendBroadcast(status("DOWNLOADING", intent, progress, total));
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int count;
				// Cancellation is checked before each read, so a cancel stops the copy after at
				// most one more chunk of up to 8192 bytes.
				while (!cancelled.contains(fromUri) && (count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
					progress += count;
					// One broadcast goes out per read; a 1 MB body (1048576 bytes) gives at least
					// 128 PROGRESS broadcasts.
					broadcastManager.sendBroadcast(status("PROGRESS", intent, progress, total));
				}
			}
			finally {
				out.close();
				in.close();
			}
			// remove both tests the mark and clears it, so a later request for the same URI is not
			// cancelled. A cancel that arrives after the last read still turns the finished file
			// into CANCELLED and deletes it.
			if (cancelled.remove(fromUri)) {
				file.delete();
				broadcastManager.sendBroadcast(status("CANCELLED", intent, progress, total));
			}
			else
				broadcastManager.sendBroadcast(status("DOWNLOADED", intent, progress, total));
		}
		catch (IOException e) {
			// Any I/O failure, including a malformed URL, deletes whatever was written and reports
			// ERROR.
			file.delete();
			sendError(intent);
		}
		finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	private void sendError(Intent request) {
		// Error broadcasts carry byte counts of zero and a message that names the URI.
		Intent intent = status("ERROR", request, 0, 0);
		intent.putExtra("com.evteza.ringtonemobilelegendskill.extra.ERROR_MESSAGE",
				getString(R.string.unable_to_download, request.getStringExtra("com.evteza.ringtonemobilelegendskill.extra.FROM_URI")));
		broadcastManager.sendBroadcast(intent);
	}

	/** A broadcast named name that carries the request's extras and the byte counts. */
	private static Intent status(String name, Intent request, long progress, long total) {
		Intent intent = new Intent("com.evteza.ringtonemobilelegendskill.FileDownloader.broadcast." + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// putExtras copies every request extra, so FROM_URI, TO_PATH and any caller extras reach
		// the receiver.
		intent.putExtras(request);
		intent.putExtra("com.evteza.ringtonemobilelegendskill.extra.PROGRESS_BYTES", progress);
		intent.putExtra("com.evteza.ringtonemobilelegendskill.extra.TOTAL_BYTES", total);
		return intent;
	}
}
