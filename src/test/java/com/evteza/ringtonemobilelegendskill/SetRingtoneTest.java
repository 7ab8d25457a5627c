/*
 * Checks that sounds get set end to end on a Robolectric device, both from the context menu of
 * Audio365860 and from intents handed straight to SetRingtoneService. The constructor collects
 * every RINGTONE_SET and ERROR local broadcast into broadcasts, in arrival order, and builds the
 * activity from the launch intent. Every step is followed by device.settle() before results are
 * read. sound() reads the current default of a type back from its file, and asset() reads the
 * shipped file, so the two compare byte for byte.
 */
package com.evteza.ringtonemobilelegendskill;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.*;
import android.database.Cursor;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.*;

import java.io.*;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static android.media.RingtoneManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest
{
	/**
	 * Ends in a dot so P + "ERROR" is the full action name; extra names use the same prefix.
	 */
	private static final String P = "com.evteza.ringtonemobilelegendskill.SetRingtoneService.";
	private final Device device;
	private final List<Intent> broadcasts = new ArrayList<>();
	private final Audio365860 activity;

	public SetRingtoneTest()
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		device = new Device();
		IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
		filter.addAction(P + "ERROR");
		// A filter must list every category an intent carries, so this lets broadcasts that
		// include the default category match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered before the activity is built, so no broadcast is missed.
		LocalBroadcastManager.getInstance(device.app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent) { broadcasts.add(intent); }
		}, filter);
		activity = Robolectric.buildActivity(Audio365860.class,
				device.app.getPackageManager().getLaunchIntentForPackage(device.app.getPackageName())).setup().get();
		device.settle();
	}

	/**
	 * As the tests use it, group picks the action (1 ringtone, 2 notification, 3 alarm, 4 share)
	 * and row picks the track (0 intro.wav, 1 victory.wav, 2 hero_one.wav), so choose(3, 2) sets
	 * hero_one.wav as the alarm.
	 */
	private void choose(int group, int row)
	{
		RoboMenuItem item = new RoboMenuItem(row);
		item.setGroupId(group);
		activity.onContextItemSelected(item);
		device.settle();
	}

	/** The default sound of a type as its folder and content, e.g. "Alarms/..." */
	private String sound(int type) throws IOException
	{
		// Precondition: a default is set for the type and its row has a DATA path.
		Cursor cursor = device.app.getContentResolver().query(getActualDefaultRingtoneUri(device.app, type),
				new String[] {MediaStore.MediaColumns.DATA}, null, null, null);
		cursor.moveToFirst();
		File file = new File(cursor.getString(0));
		cursor.close();
		// ISO-8859-1 maps each byte to one char, so a file .../Ringtones/a.wav holding "tone"
		// gives "Ringtones/tone".
		return file.getParentFile().getName() + "/" + new String(Files.readAllBytes(file.toPath()), "ISO-8859-1");
	}

	private static String asset(String name) throws IOException
	{
		return new String(Files.readAllBytes(new File("src/main/assets/audio", name).toPath()), "ISO-8859-1");
	}

	@Test
	public void contextMenuSetsEachKindOfSoundAndShares() throws Exception
	{
		shadowOf(device.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		choose(1, 0);
		choose(2, 1);
		choose(3, 2);
		assertEquals("Ringtones/" + asset("intro.wav"), sound(TYPE_RINGTONE));
		assertEquals("Notifications/" + asset("victory.wav"), sound(TYPE_NOTIFICATION));
		assertEquals("Alarms/" + asset("hero_one.wav"), sound(TYPE_ALARM));
		assertEquals(3, broadcasts.size());
		assertEquals(P + "RINGTONE_SET", broadcasts.get(2).getAction());

		choose(4, 0);
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to Intro", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void writeSettingsThenStoragePermissionAreAskedBeforeSetting() throws Exception
	{
		AppOpsManager ops = (AppOpsManager)device.app.getSystemService(Context.APP_OPS_SERVICE);
		// With write-settings refused, the alarm choice first shows a dialog whose positive button
		// opens the system screen for a result.
		shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), device.app.getPackageName(), AppOpsManager.MODE_ERRORED);
		choose(3, 1);
		((AlertDialog)ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		device.settle();
		Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());

		// Allowed before the result arrives, so after it the activity goes on to request storage
		// permission.
		shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), device.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		// 0 is PERMISSION_GRANTED, which lets the pending choice, Victory as alarm, go ahead.
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {0});
		device.settle();
		assertEquals("Alarms/" + asset("victory.wav"), sound(TYPE_ALARM));
	}

	@Test
	public void refusalsToastAndSetNothing() throws Exception
	{
		choose(3, 0);
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {-1});
		shadowOf(device.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// From here each choice meets one refusal: no telephony for the ringtone, then removed
		// storage for the notification.
		shadowOf((TelephonyManager)device.app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		choose(1, 0);
		assertEquals("This device has no telephony: unable to set a ringtone", ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		choose(2, 0);
		assertEquals("No external storage: unable to set the notification sound", ShadowToast.getTextOfLatestToast());
		assertTrue(broadcasts.isEmpty());
	}

	@Test
	public void urlTrackComesFromCacheOrHttpAndFailureBroadcastsError() throws Exception
	{
		// The fake map claims only keys ending in /cached.wav and maps them to this file, so its
		// "cached" content proves the cache was used.
		final File cached = File.createTempFile("cached", ".wav");
		Files.write(cached.toPath(), "cached".getBytes());
		AudioCacheService.registerCacheMap("audio_cache.dat", new AudioCacheMap(null)
		{
			@Override public boolean isCached(String key) { return key.endsWith("/cached.wav"); }
			@Override public String getCachePath(String key) { return cached.getPath(); }
		});
		// Port 0 picks a free port; only /tone.wav has a handler, so missing.wav fails.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/tone.wav", exchange -> {
			exchange.sendResponseHeaders(200, 4);
			exchange.getResponseBody().write("tone".getBytes());
			exchange.close();
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		try
		{
			// Order matters: missing.wav must come third so that broadcasts.get(2) is its ERROR.
			for (String name : new String[] {"cached.wav", "tone.wav", "missing.wav"})
			{
				Intent intent = new Intent(device.app, SetRingtoneService.class);
				intent.putExtra(P + "AUDIO_ITEM", new AudioItem(base + name, name, "", AudioItem.Source.URL));
				intent.putExtra(P + "AUDIO_FOLDER", "");
				intent.putExtra(P + "RINGTONE_TYPE", TYPE_NOTIFICATION);
				device.deliver(intent);
				device.settle();
				// Checked here because tone.wav replaces the notification sound on the next pass.
				if (name.equals("cached.wav"))
					assertEquals("Notifications/cached", sound(TYPE_NOTIFICATION));
			}
		}
		finally
		{
			server.stop(0);
			AudioCacheService.registerCacheMap("audio_cache.dat", null);
		}
		assertEquals("Notifications/tone", sound(TYPE_NOTIFICATION));
		assertEquals(P + "ERROR", broadcasts.get(2).getAction());
		assertTrue(broadcasts.get(2).getStringExtra(P + "ERROR_MESSAGE").contains("missing.wav"));
	}
}
