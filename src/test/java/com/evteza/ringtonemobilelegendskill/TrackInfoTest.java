/*
 * Tests the track info dialog that the first item of a row's context menu opens on Audio365860.
 * Tags come from ShadowMediaMetadataRetriever entries, and live streams get a status page from a
 * local HttpServer started by serve(). Where needed, a test replaces track 0 through
 * setFirstTrack. It opens info through menuOf and trackInfo, then waits in infoDialog until the
 * progress dialog has given way to the info dialog. The latch answer holds back the "Late" page
 * until a test or stop() releases it.
 */
package com.evteza.ringtonemobilelegendskill;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
	private final Device device = new Device();
	private ActivityController<Audio365860> controller;
	private HttpServer server;
	/**
	 * Count 1: a single countDown releases every waiting handler.
	 */
	private final CountDownLatch answer = new CountDownLatch(1);

	@Before
	public void start()
	{
		Intent launch = device.app.getPackageManager().getLaunchIntentForPackage(device.app.getPackageName());
		controller = Robolectric.buildActivity(Audio365860.class, launch).setup();
		device.settle();
	}

	@After
	public void stop()
	{
		// Released first so a handler still waiting on the Late page can finish.
		answer.countDown();
		if (server != null)
			server.stop(0);
	}

	@Test
	public void contextMenuListsTrackActionsUnderTitle()
	{
		ContextMenuBuilder menu = menuOf(0);
		assertEquals("Intro", menu.getHeaderTitle().toString());
		StringBuilder items = new StringBuilder();
		for (int i = 0; i < menu.size(); ++i)
			items.append(menu.getItem(i).getTitle()).append(";");
		// Track info must stay first, because trackInfo always selects item 0.
		assertEquals("Track info;Set as ringtone;Set as notification sound;Set as alarm sound;Share;", items.toString());
	}

	@Test
	public void assetShowsTagsFromTheFile() throws Exception
	{
		// Tags are keyed by the source the app opens the asset with; under any other key the
		// retriever gives none.
		DataSource source = Device.assetSource("audio/intro.wav");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Rise");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Evteza");
		// Only the year of this date is shown: 20190304T000000.000Z gives 2019.
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DATE, "20190304T000000.000Z");

		trackInfo(0);
		// A progress dialog shows while the lookup runs.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		Dialog dialog = infoDialog();
		assertEquals("Rise", text(dialog, R.id.title_text));
		assertEquals("Evteza", text(dialog, R.id.artist_text));
		assertEquals("2019", text(dialog, R.id.year_text));
		// The description is the playlist item's own, not a tag.
		assertEquals("A short rising tone", text(dialog, R.id.description_text));
		assertHidden(dialog, R.id.album_heading, R.id.album_text, R.id.shoutcast_heading, R.id.shoutcast_text);
	}

	@Test
	public void urlTrackShowsTagsReadFromTheUrl() throws Exception
	{
		// Never served: tags are registered for the URL string itself.
		String url = "http://127.0.0.1/song.mp3";
		ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Heroes");
		ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "2021");
		setFirstTrack(new AudioItem(url, "Song", "", AudioItem.Source.URL));
		trackInfo(0);
		Dialog dialog = infoDialog();
		// With no title tag, the item's own title is shown.
		assertEquals("Song", text(dialog, R.id.title_text));
		assertEquals("Heroes", text(dialog, R.id.album_text));
		assertEquals("2021", text(dialog, R.id.year_text));
	}

	@Test
	public void assetThatCannotBeOpenedShowsItsOwnTitle() throws Exception
	{
		// The asset cannot be opened, so only the item's title and description are shown.
		setFirstTrack(new AudioItem("audio/missing.wav", "Lost", "Not shipped", AudioItem.Source.ASSET));
		trackInfo(0);
		Dialog dialog = infoDialog();
		assertEquals("Lost", text(dialog, R.id.title_text));
		assertEquals("Not shipped", text(dialog, R.id.description_text));
		assertHidden(dialog, R.id.artist_text, R.id.year_text);
	}

	@Test
	public void liveStreamShowsServerStatus() throws Exception
	{
		// Fields in order: 12 listeners, 1 online, 30 peak, 100 max, 9 unique, 128 kbps, and the
		// rest, commas included, as the song.
		Dialog dialog = liveInfo("<html><body>12,1,30,100,9,128,Song, with comma</body></html>");
		// The expected texts join lines with the platform line separator.
		String eol = System.getProperty("line.separator");
		assertEquals("Radio" + eol + eol + "Song, with comma", text(dialog, R.id.title_text));
		assertEquals("Online" + eol + "Listeners: 12 (9 unique)" + eol + "Peak listeners: 30" + eol
				+ "Max listeners: 100" + eol + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
		assertHidden(dialog, R.id.description_text);
	}

	@Test
	public void liveStreamWithoutUsablePageShowsPlainInfoAndIsRemembered() throws Exception
	{
		// A page with no status fields leaves the plain info, and the stream's URL is kept in
		// lastBadHtml.
		Dialog dialog = liveInfo("<html><body>offline</body></html>");
		assertEquals("Radio", text(dialog, R.id.title_text));
		assertHidden(dialog, R.id.shoutcast_text);
		assertEquals(Audio365860_PlaylistManager.getCurrentPlaylist().getItem(0).url, controller.get().lastBadHtml);
	}

	@Test
	public void fetcherReportsUnusablePagesWithTheirCodes() throws Exception
	{
		final StringBuilder errors = new StringBuilder();
		StreamInfoFetcher.Listener listener = new StreamInfoFetcher.Listener()
		{
			public void onStreamInfo(StreamInfo streamInfo) { errors.append("info;"); }
			public void onError(String text, int code) { errors.append(code).append(' ').append(text).append(';'); }
		};
		// Codes as expected below: -1 is an HTML page without status, -2 is no connection (the
		// text is the exception message), and -3 is a response that is not HTML; -1 and -3 carry
		// the URL.
		String page = serve("text/html", "<html><body>offline</body></html>");
		// fetch reports through the listener before it returns, as the single assert after three
		// calls shows.
		StreamInfoFetcher.fetch(page, listener);
		server.stop(0);
		StreamInfoFetcher.fetch(page, listener);
		String audio = serve("audio/mpeg", "MP3");
		StreamInfoFetcher.fetch(audio, listener);
		assertEquals("-1 " + page + ";-2 Connection refused;-3 " + audio + ";", errors.toString());
	}

	@Test
	public void cancellingTheWaitDialogCancelsTheLookup() throws Exception
	{
		// The "Late" page blocks on answer, so the lookup is still running when the wait dialog is
		// cancelled.
		String url = serve("text/html", "<html><body>1,1,1,1,1,64,Late</body></html>");
		setFirstTrack(new AudioItem(url, "Radio", "", AudioItem.Source.LIVE));
		trackInfo(0);
		final InfoTask task = controller.get().infoTask;
		ShadowDialog.getLatestDialog().cancel();
		device.settle();
		assertTrue(task.isCancelled());
		assertNull(controller.get().infoTask);
		// The server is released only now, to show that a lookup finishing after cancel opens no
		// dialog.
		answer.countDown();
		device.settleUntil(() -> task.getStatus() == android.os.AsyncTask.Status.FINISHED);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(controller.get().showingTrackInfo);
	}

	@Test
	public void rotationKeepsTheOpenDialogAndItsScroll() throws Exception
	{
		StringBuilder description = new StringBuilder();
		// 200 lines make the text taller than the scroll view, so scrolling to 500 is possible.
		for (int i = 0; i < 200; ++i)
			description.append("line ").append(i).append('\n');
		setFirstTrack(new AudioItem("audio/missing.wav", "Long", description.toString(), AudioItem.Source.ASSET));
		trackInfo(0);
		Dialog dialog = infoDialog();
		dialog.findViewById(R.id.scrollview).scrollTo(0, 500);
		assertEquals(500, dialog.findViewById(R.id.scrollview).getScrollY());

		// Recreates the activity as on rotation; the dialog must be shown again with the same text
		// and scroll.
		controller.recreate();
		device.settle();
		dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Long", text(dialog, R.id.title_text));
		assertEquals(500, dialog.findViewById(R.id.scrollview).getScrollY());
	}

	/** Serves the status page on 127.0.0.1 and gives a stream URL there; a "Late" page waits for answer. */
	private String serve(final String type, String body) throws Exception
	{
		final byte[] bytes = body.getBytes("UTF-8");
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			// The check is on the body, so any page containing Late waits.
			if (body.contains("Late"))
				try { answer.await(); } catch (InterruptedException e) {}
			exchange.getResponseHeaders().set("Content-Type", type);
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		// The page is answered only under /7.html, so the lookup must reach it from this stream
		// address. Each call replaces server, so stop() stops only the last one.
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
	}

	/** Opens track info of a live stream "Radio" whose server serves page; gives the info dialog. */
	private Dialog liveInfo(String page) throws Exception
	{
		setFirstTrack(new AudioItem(serve("text/html", page), "Radio", "", AudioItem.Source.LIVE));
		trackInfo(0);
		return infoDialog();
	}

	/** Puts item first in the list and lets the screen reload the list as the playlist manager would. */
	private void setFirstTrack(AudioItem item)
	{
		// Changes the playlist's items in place; the broadcast makes the screen reload them.
		Audio365860_PlaylistManager.getCurrentPlaylist().items.set(0, item);
		LocalBroadcastManager.getInstance(device.app).sendBroadcast(
				new Intent(Audio365860_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED"));
		device.settle();
	}

	/** The context menu of a row, as a long press builds it. */
	private ContextMenuBuilder menuOf(int row)
	{
		RecyclerView list = (RecyclerView)controller.get().findViewById(R.id.recycler);
		// Measured unspecified and laid out tall so that row views exist and
		// findViewHolderForAdapterPosition does not give null.
		list.measure(0, 0);
		list.layout(0, 0, 480, 1600);
		ContextMenuBuilder menu = new ContextMenuBuilder(controller.get());
		list.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
		return menu;
	}

	private void trackInfo(int row)
	{
		controller.get().onContextItemSelected(menuOf(row).getItem(0));
	}

	private Dialog infoDialog() throws Exception
	{
		// Waits past the progress dialog until the info dialog itself is showing.
		device.settleUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	private static String text(Dialog dialog, int id)
	{
		return ((TextView)dialog.findViewById(id)).getText().toString();
	}

	private static void assertHidden(Dialog dialog, int... ids)
	{
		for (int id : ids)
			assertEquals(View.GONE, dialog.findViewById(id).getVisibility());
	}
}
