/*
 * Drives AudioCacheService end to end against a local HTTP server under Robolectric. It checks the
 * order of the cache's local broadcasts, the files left on disk and the cache maps saved to app
 * storage. Each test builds a fresh Device, whose settle delivers the intents the service starts,
 * and records broadcasts in heard. start launches the main screen and clears heard so that only
 * later events count. Several tests check that the service has left the foreground once its work
 * is done.
 */
package com.evteza.ringtonemobilelegendskill;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.evteza.ringtonemobilelegendskill.CacheItem.CacheStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest
{
	/**
	 * Package prefix shared by the service's action, broadcast and extra names.
	 */
	private static final String X = "com.evteza.ringtonemobilelegendskill.";
	private HttpServer server;
	private Device device;
	private AudioCacheService cache;
	/** The last word of each AudioCache broadcast, in order. */
	private final List<String> heard = new ArrayList<>();

	@Before
	public void setUp() throws Exception
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Port 0 lets the system pick a free port, and url reads it back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			byte[] body = "RIFF audio".getBytes();
			// Every path gets the same body. A name ending in .html is answered as a web page, and
			// any path starting with /missing gets a 404.
			exchange.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/wav");
			exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		device = new Device();
		cache = device.service(AudioCacheService.class);
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] { "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED" })
			filter.addAction(X + "AudioCache.broadcast." + name);
		// Added so broadcasts that carry the default category still match the filter.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(device.app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// Keeps the text after the last dot, so an action ending in broadcast.DOWNLOADED
				// is stored as DOWNLOADED.
				heard.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
			}
		}, filter);
	}

	@After
	public void tearDown()
	{
		server.stop(0);
	}

	private String url(String name)
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
	}

	private ActivityController<Audio365860> start()
	{
		Intent launch = device.app.getPackageManager().getLaunchIntentForPackage(device.app.getPackageName());
		ActivityController<Audio365860> controller = Robolectric.buildActivity(Audio365860.class, launch).setup();
		device.settle();
		heard.clear();
		return controller;
	}

	@Test
	public void downloadKeepsFileAndSavesThenAlreadyInCacheThenDelete() throws Exception
	{
		start();
		String url = url("a.wav");
		PendingIntent autoplay = PendingIntent.getBroadcast(device.app, 1, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
		// The autoplay PendingIntent is a broadcast, so its firing shows up in the shadow's
		// broadcast list below.
		cache.downloadWithAutoplay(url, false, true, autoplay);
		device.settle();
		// The download is announced, finished and then saved to the map file, with nothing else in
		// between.
		assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED", "SAVED"), heard);
		CacheItem item = cache.getItem(url);
		assertTrue(item.pinned);
		assertEquals(CacheStatus.DOWNLOADED, item.status);
		assertEquals("RIFF audio", new String(Files.readAllBytes(new File(item.path).toPath())));
		assertEquals("test.AUTOPLAY", device.shadowApp.getBroadcastIntents().get(0).getAction());
		// A separate map loaded from audio_cache.dat shows the entry was written to storage and
		// not only held in memory.
		AudioCacheMap saved = new AudioCacheMap(null);
		saved.load(device.app, "audio_cache.dat");
		assertTrue(saved.isCached(url));
		assertTrue(shadowOf(cache).isForegroundStopped());

		heard.clear();
		// Downloading a cached URL again only reports ALREADY_IN_CACHE, with no new DOWNLOADING.
		cache.download(url);
		device.settle();
		assertEquals(Arrays.asList("ALREADY_IN_CACHE"), heard);
		assertTrue(shadowOf(cache).isForegroundStopped());

		// DELETE as the context menu sends it when the service is not bound
		device.app.startService(new Intent(X + "AudioCache.action.DELETE", null, device.app, AudioCacheService.class)
				.putExtra(X + "extra.FROM_URI", url));
		// Deletion is awaited by polling, since settle alone may return before DELETED is sent.
		device.settleUntil(() -> heard.contains("DELETED"));
		assertFalse(new File(item.path).exists());
		assertFalse(cache.isCached(url));
	}

	@Test
	public void htmlAnswerAndHttpErrorFailTheDownload() throws Exception
	{
		cache.download(url("page.html"));
		cache.download(url("missing.wav"));
		device.settle();
		// The HTML answer and the 404 each end in ERROR, and the cache directory is left with no
		// file.
		assertEquals(Arrays.asList("ERROR", "ERROR"), heard);
		assertEquals(CacheStatus.ERROR, cache.getItem(url("page.html")).status);
		assertEquals(CacheStatus.ERROR, cache.getItem(url("missing.wav")).status);
		assertEquals(0, new File(cache.cacheMap.getCacheDir()).list().length);
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void cancelStopsTheDownloadAndRemovesItsFile() throws Exception
	{
		String url = url("b.wav");
		cache.download(url);
		// The intent that download queued for FileDownloader is taken off the started list, so
		// settle will not run it.
		Intent download = device.shadowApp.getNextStartedService();
		// The CANCEL that the context menu sends reaches the downloader before its worker runs
		FileDownloader downloader = Robolectric.buildService(FileDownloader.class, download).create().get();
		downloader.onStartCommand(new Intent(X + "FileDownloader.action.CANCEL", null, device.app, FileDownloader.class)
				.putExtra(X + "extra.FROM_URI", url), 0, 1);
		downloader.onHandleIntent(download);
		device.settle();
		// Only DOWNLOADING was sent: a cancel produces no ERROR or DOWNLOADED broadcast.
		assertEquals(Arrays.asList("DOWNLOADING"), heard);
		assertEquals(CacheStatus.CANCELLED, cache.getItem(url).status);
		assertFalse(new File(cache.getCachePath(url)).exists());
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void startLoadsCacheMergesScreenCacheAndSyncsWithStorage() throws Exception
	{
		String intro = "audio/intro.wav", victory = "audio/victory.wav", song = url("c.wav");
		// The shared map goes in audio_cache.dat and the screen's own map in
		// Audio365860_cache.dat, both written before the screen starts.
		AudioCacheMap shared = new AudioCacheMap(null);
		// Pinned but its file is gone; downloaded and its file is there
		shared.setPath(intro, "gone.wav");
		shared.setPinned(intro, true);
		shared.setPath(victory, "victory.wav");
		shared.setStatus(victory, CacheStatus.DOWNLOADED);
		new File(shared.getCacheDir()).mkdirs();
		new File(shared.getCacheDir(), "victory.wav").createNewFile();
		shared.save(device.app, "audio_cache.dat");
		AudioCacheMap own = new AudioCacheMap(null);
		own.setPath(song, "c.wav");
		own.save(device.app, "Audio365860_cache.dat");

		ActivityController<Audio365860> controller = start();
		// Starting the screen merges its own map into the service's and then deletes that file,
		// which is awaited here.
		device.settleUntil(() -> !device.app.getFileStreamPath("Audio365860_cache.dat").exists());
		assertTrue(cache.hasItem(intro) && cache.hasItem(song));
		assertTrue(AudioCacheService.isNotFound(device.app, "Audio365860_cache.dat"));
		// SAVE_CACHE writes the merged map, so the screen's song entry now appears in
		// audio_cache.dat with its path.
		device.app.startService(new Intent(X + "AudioCache.action.SAVE_CACHE", null, device.app, AudioCacheService.class));
		device.settle();
		AudioCacheMap saved = new AudioCacheMap(null);
		saved.load(device.app, "audio_cache.dat");
		assertEquals("c.wav", saved.getItem(song).path);

		// Opening the screen again reconciles the loaded entries with the files
		controller.pause().stop().restart();
		// After the restart, intro loses its pin because gone.wav does not exist, and victory
		// gains one because its file does.
		device.settleUntil(() -> !cache.getItem(intro).pinned && cache.getItem(victory).pinned);
	}

	@Test
	public void downloadForAnEarlierCacheIsRecordedInItsFile() throws Exception
	{
		String url = url("d.wav");
		// The service is moved to another map file before the download is queued.
		cache.switchCache("other.dat", false);
		cache.download(url);
		// The screen moves the service to its shared cache while the download is queued
		start();
		assertEquals("audio_cache.dat", cache.currentFilename);
		AudioCacheMap other = new AudioCacheMap(null);
		other.load(device.app, "other.dat");
		// The finished download is still recorded in other.dat, the map it was queued for.
		assertTrue(other.getItem(url).pinned);
		assertEquals(CacheStatus.DOWNLOADED, other.getItem(url).status);
		assertTrue(new File(other.getCachePath(url)).exists());
		assertTrue(shadowOf(cache).isForegroundStopped());
	}
}
