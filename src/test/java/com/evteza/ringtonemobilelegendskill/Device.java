/*
 * Stands in for the system around the app in Robolectric tests. One service instance per class
 * lives in running, and settle alternates between idling the main looper and delivering queued
 * started intents until neither yields more work. A Device must be built before the screen binds,
 * since its constructor registers the binders that binds to AudioService and AudioCacheService
 * receive. Intents that only bind are skipped by settle rather than delivered.
 */
package com.evteza.ringtonemobilelegendskill;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the system's part that Robolectric leaves out, and no more: it creates the services that
 * the app binds or starts, hands their binders to the app's connections and delivers each
 * started intent (onStartCommand for a running service, onHandleIntent on a fresh IntentService).
 */
final class Device
{
	final Application app = RuntimeEnvironment.getApplication();
	final ShadowApplication shadowApp = shadowOf(app);
	/**
	 * Shared by service, bindable and deliver, so a started intent reaches the same instance the
	 * app is bound to.
	 */
	private final Map<Class<?>, Service> running = new HashMap<>();
	/** Robolectric lists bound intents with the started ones; these only ever bind. */
	private final Set<Intent.FilterComparison> bindOnly = new HashSet<>();
	/**
	 * Raised before each onStartCommand, so the first delivery gets 1.
	 */
	private int startId;

	Device()
	{
		// A new device is a new process: statics that Robolectric keeps between tests are cleared.
		clear(android.support.v4.content.LocalBroadcastManager.class, "mInstance");
		clear(AudioCacheService.class, "cacheMaps");
		clear(Audio365860_PlaylistManager.class, "currentPlaylist");
		bindable(AudioService.class, "com.evteza.ringtonemobilelegendskill.audio.action.START",
				"com.evteza.ringtonemobilelegendskill.audio.action.PLAY");
		// The cast passes a single null action rather than a null array, so the cache service's
		// binder is registered for an intent with no action.
		bindable(AudioCacheService.class, (String)null);
		// These equal the bind intents registered above, so settle drops them instead of
		// delivering them as starts. A PLAY intent is still delivered.
		bindOnly.add(new Intent.FilterComparison(new Intent("com.evteza.ringtonemobilelegendskill.audio.action.START", null, app, AudioService.class)));
		bindOnly.add(new Intent.FilterComparison(new Intent(app, AudioCacheService.class)));
	}

	private static void clear(Class<?> type, String name)
	{
		try
		{
			java.lang.reflect.Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			// A null target sets the static field. A field that does not exist fails the test with
			// AssertionError.
			field.set(null, null);
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}

	/** The running instance of a long-lived service, created on first use. */
	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> type)
	{
		Service service = running.get(type);
		if (service == null)
		{
			// create runs onCreate once, and later calls return this same instance.
			service = Robolectric.buildService(type).create().get();
			running.put(type, service);
		}
		return (T)service;
	}

	private void bindable(Class<? extends Service> type, String... actions)
	{
		Service service = service(type);
		ComponentName name = new ComponentName(app, type);
		// onBind runs once here, and the same binder is handed back for each listed action.
		IBinder binder = service.onBind(new Intent(app, type));
		for (String action : actions)
			shadowApp.setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, type), name, binder);
	}

	/** Runs the main looper and the started services until nothing is left to do. */
	void settle()
	{
		boolean busy = true;
		while (busy)
		{
			// Idling can start services and delivering can post looper work, so the outer loop
			// repeats until a pass delivers nothing.
			shadowOf(Looper.getMainLooper()).idle();
			busy = false;
			Intent intent;
			while ((intent = shadowApp.getNextStartedService()) != null)
			{
				if (bindOnly.contains(new Intent.FilterComparison(intent)))
					continue;
				deliver(intent);
				busy = true;
			}
		}
	}

	/** Settles until the condition holds, giving background tasks up to ten seconds. */
	void settleUntil(java.util.concurrent.Callable<Boolean> condition) throws Exception
	{
		// Deadline for the whole wait, ten seconds from the first call.
		long end = System.currentTimeMillis() + 10000;
		settle();
		while (!condition.call())
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			// The sleep gives background threads time to finish before the next settle.
			Thread.sleep(20);
			settle();
		}
	}

	void deliver(Intent intent)
	{
		try
		{
			Class<?> type = Class.forName(intent.getComponent().getClassName());
			if (IntentService.class.isAssignableFrom(type))
			{
				Service service = Robolectric.buildService(type.asSubclass(Service.class), intent).create().get();
				Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
				handle.setAccessible(true);
				handle.invoke(service, intent);
				service.onDestroy();
			}
			else
				service(type.asSubclass(Service.class)).onStartCommand(intent, 0, ++startId);
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}

	/**
	 * Tells the media player the shipped tracks as a device knows them, each with its real length.
	 */
	static void knowShippedTracks() throws IOException, UnsupportedAudioFileException
	{
		AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
		for (String name : assets.list("audio"))
		{
			if (!name.endsWith(".wav"))
				continue;
			AudioFileFormat format = AudioSystem.getAudioFileFormat(new BufferedInputStream(assets.open("audio/" + name)));
			// Length is frame count over frame rate, in milliseconds. For example, 132300 frames
			// at 44100 per second gives 3000.
			int millis = (int)(format.getFrameLength() * 1000L / (long)format.getFormat().getFrameRate());
			ShadowMediaPlayer.addMediaInfo(assetSource("audio/" + name), new ShadowMediaPlayer.MediaInfo(millis, 0));
		}
	}

	/** The media source of a shipped asset, named by its offset in the package as any open of it is. */
	static DataSource assetSource(String path) throws IOException
	{
		// The transform is global and keys every descriptor by its offset alone, so this key
		// matches the one made when the app opens the same asset.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd(path);
		DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		afd.close();
		return source;
	}
}
