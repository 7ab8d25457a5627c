package com.evteza.ringtonemobilelegendskill;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// SKELETON: to be implemented
public class AudioService extends Service
{
	public enum PlayerState { Stopped, Preparing, Playing, Paused }

	public int startIndex;

	static void onPlaylistLoaded(Playlist playlist) {}

	static void onPlaylistExpanded(Playlist playlist) {}

	@Override
	public IBinder onBind(Intent intent) { return new ServiceBinder<>(this); }

	public Playlist getPlaylist() { return null; }
	public void setPlaylist(Playlist playlist) {}
	public void setRestart(boolean restart) {}
	public void setRepeatMode(Playlist.RepeatMode repeatMode) {}
	public Playlist.RepeatMode getDefaultRepeatMode() { return Playlist.RepeatMode.OFF; }
	public Playlist.ShuffleMode getDefaultPlaylistMode() { return Playlist.ShuffleMode.SEQUENTIAL; }
	public String getPlayAction() { return "com.evteza.ringtonemobilelegendskill.audio.action.PLAY"; }
	public String getPauseAction() { return "com.evteza.ringtonemobilelegendskill.audio.action.PAUSE"; }
	public String getStopAction() { return "com.evteza.ringtonemobilelegendskill.audio.action.STOP"; }
	public String getPrevAction() { return "com.evteza.ringtonemobilelegendskill.audio.action.PREV"; }
	public String getNextAction() { return "com.evteza.ringtonemobilelegendskill.audio.action.NEXT"; }
	public PlayerState getPlayerState() { return PlayerState.Stopped; }
	public AudioItem getCurrentItem() { return null; }
	public int getDuration() { return -1; }
	public int getPosition() { return -1; }
	public String getTrackTitle() { return ""; }
	public boolean hasTrack() { return false; }
	public boolean isBuffering() { return false; }
	public boolean isPaused() { return false; }
	public boolean isPlaying() { return false; }
	public boolean isStreaming() { return false; }
	public void seekTo(int millis) {}
}
