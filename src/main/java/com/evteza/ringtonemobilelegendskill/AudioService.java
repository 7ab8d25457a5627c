/*
 * Plays tracks with a single MediaPlayer. Start intents carry the actions PLAY, PAUSE, STOP, NEXT
 * and PREV; onStartCommand routes each to code that creates, starts, pauses or releases the player
 * for the playlist's current track. Each state change is copied into the playlist's playerState
 * and broadcast locally, as are track, title, seek and error events. A PLAY that arrives before
 * any playlist is set sends the request's load intent and waits in pendingIndex until
 * onPlaylistLoaded hands the list over on the main thread. Bound clients reach the service through
 * ServiceBinder.
 */
package com.evteza.ringtonemobilelegendskill;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer, driven by the action intents, and reports
 * state, title, position and errors through local broadcasts.
 */
public class AudioService extends Service
		implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	public enum PlayerState { Stopped, Preparing, Playing, Paused }

	private static final String PREFIX = "com.evteza.ringtonemobilelegendskill.";

	/** The running service, for the playlist manager's worker thread. */
	private static volatile AudioService running;

	/** Track a PLAY without TRACK_INDEX starts. */
	public int startIndex;
	/** Set, a PLAY of the paused track starts it over instead of resuming. */
	private boolean restart;
	private Playlist playlist;
	private AudioItem currentItem;
	private MediaPlayer player;
	private PlayerState state = PlayerState.Stopped;
	/** Track of a PLAY that waits for its playlist to load, -1 for none. */
	private int pendingIndex = -1;

	/** A waiting PLAY goes on with the playlist it asked to load. */
	static void onPlaylistLoaded(final Playlist playlist)
	{
		// Posting to the main looper keeps playlist and pendingIndex on the thread that handles
		// start commands.
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				AudioService service = running;
				// This acts only when a PLAY is waiting and no playlist has been set in the
				// meantime; otherwise the loaded list is ignored.
				if (service != null && service.pendingIndex != -1 && service.playlist == null)
				{
					service.playlist = playlist;
					service.play(service.pendingIndex);
					// The index is cleared only after play, and play does not read it.
					service.pendingIndex = -1;
				}
			}
		});
	}

	static void onPlaylistExpanded(Playlist playlist) {} // the screen hands the expanded list over itself

	@Override
	public void onCreate()
	{
		super.onCreate();
		running = this;
	}

	@Override
	public void onDestroy()
	{
		releasePlayer();
		running = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) { return new ServiceBinder<>(this); }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A null intent gives a null action, which matches none of the branches, since equals is
		// called on the action strings.
		String action = intent != null ? intent.getAction() : null;
		if (getPlayAction().equals(action))
			onPlay(intent);
		else if (getPauseAction().equals(action))
		{
			// PAUSE is ignored unless a track is playing, so a pause while the player is Preparing
			// has no effect.
			if (state == PlayerState.Playing)
			{
				player.pause();
				setState(PlayerState.Paused);
			}
		}
		else if (getStopAction().equals(action))
			stop();
		else if (getNextAction().equals(action))
		{
			// advance and previous move the playlist's index and report whether there is a track
			// there; at either end, or without a playlist, nothing happens.
			if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL))
				play(playlist.getCurrentIndex());
		}
		else if (getPrevAction().equals(action))
		{
			if (playlist != null && playlist.previous())
				play(playlist.getCurrentIndex());
		}
		// With START_NOT_STICKY, a killed service is not recreated until a new intent arrives.
		return START_NOT_STICKY;
	}

	private void onPlay(Intent intent)
	{
		// Without TRACK_INDEX, startIndex is used.
		int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", startIndex);
		if (playlist == null)
		{
			// A PLAY from a finished download in a fresh process: load the list, then play
			PendingIntent load = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
			if (load != null)
			{
				pendingIndex = index;
				try
				{
					load.send();
				}
				catch (PendingIntent.CanceledException e)
				{
					// A cancelled load intent drops the waiting PLAY.
					pendingIndex = -1;
				}
			}
			// The method returns in both cases; without a load intent, the PLAY is dropped.
			return;
		}
		// The track resumes only when the player is paused on the same URL as the requested track
		// and no restart was asked for. For example, when paused on track 2, a PLAY of index 2
		// resumes, while a PLAY of index 3, or any PLAY with restart set, starts from the
		// beginning.
		if (state == PlayerState.Paused && !restart && AudioItem.isSameTrack(playlist.getItem(index), currentItem))
		{
			playlist.setCurrentIndex(index);
			player.start();
			setState(PlayerState.Playing);
		}
		else
			play(index);
	}

	/** Starts the track at index from its beginning. */
	private void play(int index)
	{
		// The previous player is released before a new one is made, so at most one MediaPlayer
		// exists.
		releasePlayer();
		playlist.setCurrentIndex(index);
		currentItem = playlist.getCurrentItem();
		// When there is no item at the index, the state goes to Stopped and no track change is
		// broadcast.
		if (currentItem == null)
		{
			setState(PlayerState.Stopped);
			return;
		}
		broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
		broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", currentItem.title));
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try
		{
			if (currentItem.isAsset())
			{
				String folder = playlist.folder;
				// Asset tracks are opened inside the playlist's folder when it has one; folder
				// "ring" and URL "a.mp3" open "ring/a.mp3".
				AssetFileDescriptor afd = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + currentItem.url : currentItem.url);
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				// When setDataSource is given a file descriptor, closing the descriptor afterwards
				// is left to the caller.
				afd.close();
			}
			else
				player.setDataSource(currentItem.url);
			// prepareAsync returns at once and onPrepared or onError follows later; until then the
			// state is Preparing.
			player.prepareAsync();
			setState(PlayerState.Preparing);
		}
		catch (IOException e)
		{
			fail();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		mp.start();
		setState(PlayerState.Playing);
	}

	/** At a track's end the playlist's repeat and shuffle modes choose the next, if any. */
	@Override
	public void onCompletion(MediaPlayer mp)
	{
		// advance with COMPLETED applies the repeat and shuffle modes to decide whether another
		// track follows.
		if (playlist.advance(Playlist.AdvanceReason.COMPLETED))
			play(playlist.getCurrentIndex());
		else
			stop();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		fail();
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	/** Stops and reports that the current track cannot be played; the report comes last so the screen keeps it. */
	private void fail()
	{
		stop();
		// currentItem survives stop, so its title is still there for the message.
		broadcast(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.unable_to_play, currentItem.title)));
	}

	private void stop()
	{
		releasePlayer();
		setState(PlayerState.Stopped);
		// stopSelf ends the started service; clients that are still bound keep it alive.
		stopSelf();
	}

	private void releasePlayer()
	{
		if (player != null)
		{
			player.release();
			player = null;
		}
	}

	private void setState(PlayerState newState)
	{
		state = newState;
		// The playlist keeps a copy of the state, so code that holds only the playlist can read
		// it.
		if (playlist != null)
			playlist.playerState = newState;
		broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED").putExtra(PREFIX + "extra.STATE", newState.name()));
	}

	private void broadcast(Intent intent)
	{
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/** True once prepared, while the player can tell duration and position. */
	private boolean isPrepared() { return state == PlayerState.Playing || state == PlayerState.Paused; }

	public Playlist getPlaylist() { return playlist; }

	public void setPlaylist(Playlist playlist)
	{
		// The current state is pushed into the new playlist so that it starts in step.
		this.playlist = playlist;
		if (playlist != null)
			playlist.playerState = state;
	}

	public void setRestart(boolean restart) { this.restart = restart; }

	public void setRepeatMode(Playlist.RepeatMode repeatMode)
	{
		if (playlist != null)
			playlist.repeatMode = repeatMode;
	}

	public Playlist.RepeatMode getDefaultRepeatMode() { return Playlist.RepeatMode.OFF; }
	public Playlist.ShuffleMode getDefaultPlaylistMode() { return Playlist.ShuffleMode.SEQUENTIAL; }
	public String getPlayAction() { return PREFIX + "audio.action.PLAY"; }
	public String getPauseAction() { return PREFIX + "audio.action.PAUSE"; }
	public String getStopAction() { return PREFIX + "audio.action.STOP"; }
	public String getPrevAction() { return PREFIX + "audio.action.PREV"; }
	public String getNextAction() { return PREFIX + "audio.action.NEXT"; }
	public PlayerState getPlayerState() { return state; }
	public AudioItem getCurrentItem() { return currentItem; }
	/**
	 * Duration and position are -1 unless the player is prepared, that is, playing or paused.
	 */
	public int getDuration() { return isPrepared() ? player.getDuration() : -1; }
	public int getPosition() { return isPrepared() ? player.getCurrentPosition() : -1; }
	public String getTrackTitle() { return currentItem != null ? currentItem.title : ""; }
	/**
	 * True from the moment play creates a player until it is released, Preparing included.
	 */
	public boolean hasTrack() { return player != null; }
	public boolean isBuffering() { return state == PlayerState.Preparing; }
	public boolean isPaused() { return state == PlayerState.Paused; }
	public boolean isPlaying() { return state == PlayerState.Playing; }
	/**
	 * Anything that is not an asset counts as streaming, whether a file at a URL or a live stream.
	 */
	public boolean isStreaming() { return currentItem != null && !currentItem.isAsset(); }

	public void seekTo(int millis)
	{
		// Seeking happens only when the player is prepared; the broadcast carries the requested
		// position, not the one the player lands on.
		if (isPrepared())
		{
			player.seekTo(millis);
			broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", millis));
		}
	}
}
