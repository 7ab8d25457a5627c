/*
 * Plays the shipped tracks through the main screen and AudioService under Robolectric, checking
 * the controls, repeat and shuffle modes, launch extras and failures. Playback time passes by
 * advancing the main looper clock in play. Each helper settles the Device afterwards, so started
 * intents and posted updates have run before anything is checked. The tests expect four rows:
 * Intro first, Victory second and Hero Two last.
 */
package com.evteza.ringtonemobilelegendskill;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest
{
	private final Device device = new Device();
	private AudioService service;
	private ActivityController<Audio365860> controller;
	private Audio365860 activity;

	@Before
	public void start() throws Exception
	{
		// Track lengths must be known to the shadow player before any track is prepared.
		Device.knowShippedTracks();
		service = device.service(AudioService.class);
		launch();
	}

	private void launch()
	{
		Intent launch = device.app.getPackageManager().getLaunchIntentForPackage(device.app.getPackageName());
		controller = Robolectric.buildActivity(Audio365860.class, launch).setup();
		activity = controller.get();
		device.settle();
	}

	private void tap(int row)
	{
		RecyclerView list = (RecyclerView)activity.findViewById(R.id.recycler);
		// The list is measured and laid out by hand so it has view holders to click.
		list.measure(0, 0);
		list.layout(0, 0, 480, 1600);
		list.findViewHolderForAdapterPosition(row).itemView.performClick();
		device.settle();
	}

	private void click(int id)
	{
		activity.findViewById(id).performClick();
		device.settle();
	}

	private void menu(int id)
	{
		shadowOf(activity).clickMenuItem(id);
		device.settle();
	}

	private String text(int id)
	{
		return ((TextView)activity.findViewById(id)).getText().toString();
	}

	private boolean shown(int id)
	{
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private void play(long millis)
	{
		// Advances the looper's clock, which is what moves a playing shadow player forward.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		device.settle();
	}

	@Test
	public void tapPlaysThenPauseResumeSeekShareAndStop()
	{
		tap(0);
		assertTrue(service.isPlaying());
		assertEquals("Intro", text(R.id.track_title));
		SeekBar seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
		// Intro's 3000 ms sets the seek bar maximum and shows as 0:03, so the bar counts
		// milliseconds.
		assertEquals(3000, seekBar.getMax());
		assertEquals("0:03", text(R.id.time_total));
		assertTrue(shown(R.id.pause) && !shown(R.id.play));

		play(200);
		click(R.id.pause);
		assertTrue(service.isPaused() && shown(R.id.play) && !shown(R.id.pause));
		int paused = service.getPosition();
		play(200);
		assertEquals(paused, service.getPosition());
		click(R.id.play);
		assertTrue(service.isPlaying() && shown(R.id.pause));
		assertTrue(service.getPosition() > paused);

		// The listener is called directly with fromUser true, and progress 50 means a seek to 50
		// ms.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 50, true);
		device.settle();
		assertEquals(50, service.getPosition());

		menu(R.id.share);
		Intent share = shadowOf(device.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to Intro", share.getStringExtra(Intent.EXTRA_TEXT));

		menu(R.id.stop);
		// Stop drops the track, resets the current time to 0:00 and swaps back to the play button.
		assertFalse(service.hasTrack() || service.isPlaying());
		assertEquals("0:00", text(R.id.time_current));
		assertTrue(shown(R.id.play) && !shown(R.id.pause));
	}

	@Test
	public void nextPrevAndTrackEndFollowRepeatMode()
	{
		tap(0);
		click(R.id.next);
		assertEquals("Victory", text(R.id.track_title));
		click(R.id.prev);
		assertEquals("Intro", text(R.id.track_title));

		// The last track: repeat off stops, one track plays it again, all tracks wraps to the first
		tap(3);
		play(5100);
		assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
		menu(R.id.repeat_mode_single);
		tap(3);
		play(5100);
		assertTrue(service.isPlaying());
		// With repeat single, reaching the end restarts the same track.
		assertEquals("Hero Two", service.getTrackTitle());
		menu(R.id.repeat_mode_all);
		play(5100);
		assertTrue(service.isPlaying());
		// With repeat all, the end of the last track moves on to the first.
		assertEquals("Intro", text(R.id.track_title));
	}

	@Test
	public void shuffleIndicatorTogglesAndPersistsAcrossRestart()
	{
		ImageView shuffle = (ImageView)activity.findViewById(R.id.indicator_shuffle);
		ImageView play = (ImageView)activity.findViewById(R.id.play);
		// When off, the shuffle indicator is tinted differently from the play button. When on, it
		// takes the same filter.
		assertFalse(shuffle.getColorFilter().equals(play.getColorFilter()));
		click(R.id.indicator_shuffle);
		assertEquals(play.getColorFilter(), shuffle.getColorFilter());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().playMode);

		// The screen is destroyed and launched again to check that the mode is restored.
		controller.pause().stop().destroy();
		launch();
		shuffle = (ImageView)activity.findViewById(R.id.indicator_shuffle);
		assertEquals(((ImageView)activity.findViewById(R.id.play)).getColorFilter(), shuffle.getColorFilter());
	}

	@Test
	public void launchWithAutoPlayTrackPlaysItOnceTheListLoads()
	{
		controller.pause().stop().destroy();
		Intent launch = device.app.getPackageManager().getLaunchIntentForPackage(device.app.getPackageName());
		// AutoPlayTrack 1 should play the second row once the list has loaded.
		activity = Robolectric.buildActivity(Audio365860.class, launch.putExtra("AutoPlayTrack", 1)).setup().get();
		device.settle();
		assertTrue(service.isPlaying());
		assertEquals("Victory", text(R.id.track_title));
	}

	@Test
	public void unplayableTrackShowsTheErrorAsTitle() throws IOException
	{
		AssetFileDescriptor afd = device.app.getAssets().openFd("audio/intro.wav");
		// knowShippedTracks has already set the descriptor transform, so this source gets the same
		// key as the player's source for intro.
		ShadowMediaPlayer.addException(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()), new IOException());
		tap(0);
		assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
		assertEquals("Unable to play Intro", text(R.id.track_title));
	}

	@Test
	public void playFromDownloadWithoutPlaylistLoadsItThenPlays()
	{
		// A fresh Device clears the saved playlist and has no running services, like a new process
		// with no list in memory.
		Device fresh = new Device();
		Intent load = Audio365860_PlaylistManager.createLoadIntent(device.app, "Audio365860_playlist.json");
		// The PendingIntent lets the service start the playlist load itself before playing index
		// 1.
		Intent play = new Intent(service.getPlayAction(), null, device.app, AudioService.class)
				.putExtra("com.evteza.ringtonemobilelegendskill.extra.TRACK_INDEX", 1)
				.putExtra("com.evteza.ringtonemobilelegendskill.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(device.app, 1, load, PendingIntent.FLAG_IMMUTABLE));
		// Delivered straight to onStartCommand. settle then runs the load that the service starts.
		fresh.deliver(play);
		fresh.settle();
		AudioService playing = fresh.service(AudioService.class);
		assertTrue(playing.isPlaying());
		assertEquals("Victory", playing.getTrackTitle());
	}
}
