/*
 * Checks the playlist manager service's load, expand and save cycle as seen from the main screen:
 * the broadcasts it sends, the status it records and the rows the list shows. Broadcasts are
 * logged in order by name, with the status extra appended after a colon when present.
 */
package com.evteza.ringtonemobilelegendskill;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
	private static final String PREFIX = "com.evteza.ringtonemobilelegendskill.Audio365860.PlaylistManager.";
	private final Device device = new Device();
	/**
	 * Entries look like PLAYLIST_SAVED or ERROR:CANCELLED_LOADING.
	 */
	private final List<String> broadcasts = new ArrayList<>();

	private ActivityController<Audio365860> start()
	{
		// Unlike the other test classes, this one gives no launch intent.
		return Robolectric.buildActivity(Audio365860.class).setup();
	}

	@Before
	public void listen()
	{
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" })
			filter.addAction(PREFIX + "broadcast." + action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(device.app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				String status = intent.getStringExtra("com.evteza.ringtonemobilelegendskill.PlaylistManager.extra.STATUS");
				// Skips PREFIX and the 10 characters of "broadcast.", so the entry is the bare
				// name.
				broadcasts.add(intent.getAction().substring(PREFIX.length() + 10) + (status != null ? ":" + status : ""));
			}
		}, filter);
	}

	private static int rows(Audio365860 activity)
	{
		return ((RecyclerView)activity.findViewById(R.id.recycler)).getAdapter().getItemCount();
	}

	private static android.view.MenuItem refresh(Audio365860 activity)
	{
		return shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
	}

	private PlaylistStatus status() { return Audio365860_PlaylistManager.getStatus(device.app); }

	@Test
	public void firstStartExpandsAndSavesThenNextStartLoadsTheFile() throws Exception
	{
		ActivityController<Audio365860> first = start();
		// Only the first started intent, the load, is delivered by hand, so the refresh item can
		// be seen expanded while work is still pending.
		device.deliver(device.shadowApp.getNextStartedService());
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(refresh(first.get()).isActionViewExpanded());
		device.settle();
		// With no saved file yet, the load fails as NOT_FOUND, and the list is expanded and then
		// saved.
		assertEquals("[PLAYLIST_NOT_LOADED:NOT_FOUND, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", broadcasts.toString());
		// The refresh item collapses once the save is done.
		assertFalse(refresh(first.get()).isActionViewExpanded());
		assertEquals(PlaylistStatus.SAVED, status());
		// The expanded list shows four rows.
		assertEquals(4, rows(first.get()));
		first.pause().stop().destroy();
		device.settle();

		broadcasts.clear();
		ActivityController<Audio365860> next = start();
		device.settle();
		// The second start loads the saved file and does not expand again.
		assertEquals("PLAYLIST_LOADED", broadcasts.get(0));
		assertFalse(broadcasts.contains("PLAYLIST_EXPANDED"));
		assertEquals(4, rows(next.get()));
	}

	@Test
	public void staleFileIsExpandedAgainAndRefreshExpands() throws Exception
	{
		ActivityController<Audio365860> first = start();
		device.settle();
		first.pause().stop().destroy();
		device.settle();
		File file = device.app.getFileStreamPath("Audio365860_playlist.json");
		JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
		// Backdating savedAt by two days of milliseconds makes the file count as stale on the next
		// start.
		json.put("savedAt", System.currentTimeMillis() - 2 * 86400000L);
		try (FileOutputStream out = new FileOutputStream(file))
		{
			out.write(json.toString().getBytes("UTF-8"));
		}

		broadcasts.clear();
		ActivityController<Audio365860> controller = start();
		device.settle();
		assertEquals("[PLAYLIST_NOT_LOADED:STALE, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", broadcasts.toString());

		broadcasts.clear();
		shadowOf(controller.get()).clickMenuItem(R.id.refresh);
		device.settle();
		// Refresh expands and saves without trying to load the file.
		assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", broadcasts.toString());
		assertEquals(4, rows(controller.get()));
	}

	@Test
	public void cancelAndFailuresEndInErrorWithTheirStatus() throws Exception
	{
		start();
		Intent load = device.shadowApp.getNextStartedService();
		// Built by hand so that CANCEL reaches it before the queued load is handled.
		Audio365860_PlaylistManager manager = Robolectric.buildService(Audio365860_PlaylistManager.class).create().get();
		manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
		manager.onHandleIntent(load);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// A load cancelled first ends in an ERROR broadcast with status CANCELLED_LOADING.
		assertEquals("[ERROR:CANCELLED_LOADING]", broadcasts.toString());

		broadcasts.clear();
		// With no current playlist, both expand and save fail, each with its own status.
		Audio365860_PlaylistManager.setCurrentPlaylist(null);
		Robolectric.buildService(Audio365860_PlaylistManager.class).create().get().onHandleIntent(new Intent(PREFIX + "action.EXPAND"));
		Robolectric.buildService(Audio365860_PlaylistManager.class).create().get().onHandleIntent(new Intent(PREFIX + "action.SAVE"));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("[ERROR:ERROR_EXPANDING, ERROR:ERROR_SAVING]", broadcasts.toString());
		// The failures must also clear the saving or expanding state.
		assertFalse(Audio365860_PlaylistManager.isSavingOrExpanding(device.app));
	}

	@Test
	public void stopSavesAndRestartReExpandsAnUnsavedList() throws Exception
	{
		ActivityController<Audio365860> controller = start();
		device.settle();
		broadcasts.clear();
		controller.pause().stop();
		device.settle();
		// Stopping the screen saves the list.
		assertEquals("[PLAYLIST_SAVED]", broadcasts.toString());

		broadcasts.clear();
		// Marks the list as expanded but not saved, so the restart expands and saves it again.
		device.app.getSharedPreferences("com.evteza.ringtonemobilelegendskill.Audio365860.PlaylistManager", 0)
				.edit().putString("STATUS", PlaylistStatus.EXPANDED.name()).commit();
		controller.restart().start().resume();
		device.settle();
		assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", broadcasts.toString());
	}
}
