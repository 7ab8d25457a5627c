package com.evteza.ringtonemobilelegendskill;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Audio365860 extends AndromoActivity implements
                android.view.View.OnClickListener,
                PlaylistAdapter.ItemClickListener,
                PlaylistAdapter.ContextMenuListener
{
	private static AndromoActivity.ParentNavigation activityHelper = new AndromoActivity.ParentNavigation();

	private static final String VIEW_ITEM = "Audio";

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio365860_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() { return VIEW_ITEM; }

	private static String getEventName() {
		return VIEW_ITEM.toLowerCase() + "_event";
	}

	int activityIndex = -1;

	/**
	 * -1 means no ringtone request is waiting for a permission. Otherwise the first field holds a
	 * context menu group ID (1–3) and the second holds a track position.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private boolean cacheBindRequested;

	private Playlist playlist;
	private PlayerType playerType = PlayerType.STREAM;
	private boolean playlistExpandable;
	private boolean pendingAutoPlay;
	private CacheControl cacheHelper;
	private PlaylistCacheSyncTask cacheSyncTask;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private Toast toast = null;

	private boolean configRetained;
	private LocalBroadcastManager localBroadcastManager;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private String statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Placeholder tints. applyToolbarColor overwrites both during onCreate.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	private int toolbarColor;
	/**
	 * serviceBound is set on connect. serviceBindRequested is set as soon as a bind is issued, so
	 * a second bind is not sent before the first connects.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;

	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareInActionBar = true;

	private boolean needRefresh;
	private boolean refreshSpinning;

	private static boolean featureEnabled = true;


	boolean showingTrackInfo;
	private View trackInfoView;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	static final int ID_DIALOG_TRACK_INFO = 2;
	static final int ID_DIALOG_WAIT = 3;
	AudioItem pendingItem;
	InfoTask infoTask;
	/**
	 * URL of the last live stream whose lookup returned no stream info. isNewHtml skips a lookup
	 * for that URL.
	 */
	volatile String lastBadHtml;

	// Context menu group IDs
	private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
	/**
	 * These three group IDs double as permission request codes. They must stay distinct from
	 * REQUEST_CODE_ENABLE_WRITE_SETTINGS.
	 */
	private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
	private static final int CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_MENU_GROUP_ALARM_SOUND = 3;
	private static final int CONTEXT_MENU_GROUP_SHARE = 4;

	private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_GROUP_CANCEL = 13;
	private static final int CONTEXT_MENU_GROUP_PLAY = 14;
	private static final int CONTEXT_MENU_GROUP_CONTINUOUSLY_PLAY = 15;
	private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
	private static final int CONTEXT_MENU_GROUP_STOP = 17;
	private static final int CONTEXT_MENU_GROUP_RESET = 18;
	private static final int CONTEXT_MENU_GROUP_DELETE = 19;

	// Request codes
	private static final int REQUEST_CODE_ENABLE_WRITE_SETTINGS = 50;

	private boolean blinkVisible = false;
	/**
	 * Each tick flips the current time between visible and invisible. It is used while playback is
	 * paused.
	 */
	private Blinker blinker = new Blinker(new Runnable()
	{
		@Override
		public void run() {
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	private final Handler handler = new Handler();
	private int displayRotation = -1;

	/**
	 * Track to start from the AutoPlayTrack intent extra. -1 means none.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Example: title "Song", artist "A", year "2000" and url "u" give "Song (A, 2000) u". With no
	 * title only the URL is used. The result is always wrapped in the listening_to string.
	 */
	private String describeTrack(AudioItem item)
	{
		String subject = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear)
				{
					title += " (";
					if (hasArtist)
					{
						title += artist;
						if (hasAlbum)
							title += ", " + album;
						if (hasYear)
							title += ", " + year;
					}
					else if (hasAlbum)
					{
						title += album;
						if (hasYear)
							title += ", " + year;
					}
					else if (hasYear)
					{
						title += year;
					}
					title += ")";
				}
				if (item.hasUrl())
				{
					if (title.length() > 0)
						title += " ";
					title += item.url;
				}
				subject = title;
			}
			else
			{
				String url = item.url;
				if (url != null && url.length() > 0)
					subject = item.url;
			}
		}
		return getString(R.string.listening_to, subject);
	}

	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= 23)
			return Settings.System.canWrite(this);
		return true;
	}

	/**
	 * Step one of setting a sound on API 23 and later: the system write-settings screen. The
	 * request code and track are parked in the pending fields until onActivityResult resumes the
	 * flow.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
									Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
									intent.setData(Uri.parse("package:com.evteza.ringtonemobilelegendskill"));
									startActivityForResult(intent, REQUEST_CODE_ENABLE_WRITE_SETTINGS);
								break;
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				}
		);
	}

	/**
	 * Counts a missing TelephonyManager as having telephony. Only PHONE_TYPE_NONE blocks ringtone
	 * actions.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Checks run in this order: external storage mounted, playlist present, index valid, not a
	 * live stream, and telephony present (ringtone only). Only then is SetRingtoneService started.
	 */
	private void startSetRingtone(int trackIndex, int ringtoneType)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (item != null)
				{
					if (item.source.isLive())
					{
						Toast.makeText(Audio365860.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(Audio365860.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(Audio365860.this, SetRingtoneService.class);
					intent.putExtra("com.evteza.ringtonemobilelegendskill.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.evteza.ringtonemobilelegendskill.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.evteza.ringtonemobilelegendskill.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				}
				else
				{
					Toast.makeText(Audio365860.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(Audio365860.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
	 	else
		{
			Toast.makeText(Audio365860.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Accepts only the ringtone, notification and alarm types. Any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeLabel(int ringtoneType)
	{
		int id;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:  id = R.string.ringtone;  break;
			case RingtoneManager.TYPE_NOTIFICATION:  id = R.string.notification_sound;  break;
			case RingtoneManager.TYPE_ALARM:  id = R.string.alarm_sound;  break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(id);
	}

	/**
	 * Step two: storage permission. The request codes are the context menu group IDs 1–3, so the
	 * result handler can map them back to a ringtone type. The pending fields are cleared on every
	 * path that finishes the request.
	 */
	private void requestStoragePermissionAndSet(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(Audio365860.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(Audio365860.this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// pendingRequestCode was set to requestCode at the top of
										// this method, so the result comes back with the same
										// group ID.
										ActivityCompat.requestPermissions(
												Audio365860.this,
												new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									default:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						}
				);
			}
			else
			{
				ActivityCompat.requestPermissions(Audio365860.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else
		{
			switch (requestCode)
			{
				case CONTEXT_MENU_GROUP_RINGTONE:
					startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);  break;
				case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
					startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);  break;
				case CONTEXT_MENU_GROUP_ALARM_SOUND:
					startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);  break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Step three: the permission result. The track comes from pendingTrackIndex, not from the
	 * result. An empty grantResults, as from an interrupted request, counts as a refusal.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case CONTEXT_MENU_GROUP_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case CONTEXT_MENU_GROUP_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);  break;
		}
		// Cleared for every request code, including ones passed to super, so a stale track index
		// is never reused.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// Returning from the write-settings screen resumes the parked request only if the
		// permission was granted. Otherwise the pending request is dropped.
		if (requestCode == REQUEST_CODE_ENABLE_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
				{
					requestStoragePermissionAndSet(pendingRequestCode, pendingTrackIndex);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * The cancel button reports to the same listener as the OK button. Every caller must therefore
	 * treat any `which` other than BUTTON_POSITIVE as a refusal.
	 */
	private void showConfirmDialog(String prompt, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setMessage(prompt)
				.setPositiveButton(android.R.string.ok, listener);
		// Cancel button shares the confirmation listener
		builder.setNegativeButton(android.R.string.cancel, listener);
		builder.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private void loadPlaylist(long cacheMillis)
	{
		Intent intent = new Intent("com.evteza.ringtonemobilelegendskill.Audio365860.PlaylistManager.action.LOAD",
				null, this, Audio365860_PlaylistManager.class);
		intent.putExtra("com.evteza.ringtonemobilelegendskill.PlaylistManager.extra.FILENAME", "Audio365860_playlist.json");
		intent.putExtra("com.evteza.ringtonemobilelegendskill.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheMillis);
		startService(intent);
	}

	/**
	 * SHUFFLE keeps the current drawable and only tints it active. SEQUENTIAL resets the icon and
	 * tints it muted.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			int icon = R.drawable.ic_shuffle_black_24dp;
			int color;
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(icon));
					color = inactiveColor;
					break;
				case SHUFFLE:
					color = activeColor;
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(icon));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast)
	{
		if (playlist != null)
		{
			playlist.playMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		// When sizes match, or the service list is empty, the service takes a copy of this
		// activity's shuffled order so both show the same sequence. Otherwise the service
		// reshuffles on its own.
		Playlist audioPlaylist = audioService != null ?
				audioService.getPlaylist() : null;
		if (audioPlaylist != null)
		{
			audioPlaylist.playMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				boolean preserved = false;
				if (playlist != null &&
						playlist.shuffledItems != null &&
						(audioPlaylist.items == null || audioPlaylist.items.size() == 0 ||
								playlist.shuffledItems.size() == audioPlaylist.items.size())
						)
				{
					audioPlaylist.shuffledItems = new ArrayList<AudioItem>(playlist.shuffledItems);
					preserved = true;
				}
				if (!preserved)
					audioPlaylist.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);

		SharedPreferences sharedPreferences = getAppPreferences();
		if (sharedPreferences != null)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null)
			{
				// The stored value is the enum name. getPlaylistMode parses it with valueOf, which
				// throws on any other string.
				editor.putString(PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}
		if (toast != null && toast.length() > 0)
			showToast(toast);
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			int icon = R.drawable.ic_repeat_black_24dp;
			int color = inactiveColor;
			switch (repeatMode)
			{
				case OFF:
					break;
				case ONE_TRACK:
					icon = R.drawable.ic_repeat_one_black_24dp;
					color = activeColor;
					break;
				case ALL_TRACKS:
					repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;
				default:
					repeatButton.setImageDrawable(getResources().getDrawable(icon));
					repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					return;
			}

			repeatButton.setImageDrawable(getResources().getDrawable(icon));
			repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		updateRepeatIndicator(repeatMode);

		SharedPreferences sharedPreferences = getAppPreferences();
		if (sharedPreferences != null)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null)
			{
				editor.putString(REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		if (toast != null && toast.length() > 0)
			showToast(toast);
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when asked and the service is
	 * playing this playlist.
	 */
	private void updatePlayPauseButtons(boolean changeEnabledStates)
	{
		boolean showPause = changeEnabledStates && isPlayingPlaylist();
		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (playButton != null)
		{
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * One Toast is reused, so rapid changes replace its text instead of queueing new toasts.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * On connect, the service adopts this playlist if it has none. If the service already holds
	 * the same playlist, the activity switches to the service's instance so the list shows the
	 * service's current index.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			serviceBound = true;

			updatePlaybackUi();
			if (audioService != null && isPlayingPlaylist() && audioService.getPlayerState()
					== AudioService.PlayerState.Paused) {
				startBlinking();
			}

			if (playlist != null && audioService != null) {
				Playlist audioPlaylist = audioService.getPlaylist();
				if (audioPlaylist == null || audioPlaylist.getItemCount() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setRestart(false);
				} else {
					if (playlist.isSamePlaylist(audioPlaylist)) {
						playlist = audioPlaylist;
						audioService.startIndex = 0;
						audioService.setRestart(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(audioPlaylist);
					}
				}
				// An explicit AutoPlayTrack wins over pendingAutoPlay. Both are cleared after use
				// so autoplay happens once.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				}
				else if (pendingAutoPlay) {
					playTrack(0);
					pendingAutoPlay = false;
				}
			}
			updateShuffleIndicator(getPlaylistMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}

	};

	/**
	 * Moves the cache service to the shared file "audio_cache.dat". The file currently loaded is
	 * saved before it is unloaded so its entries are not lost.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheBound = true;
			cacheHelper = audioCacheService;

			// Switch the cache service to the shared cache file
			String cacheFilename = "audio_cache.dat";
			if (cacheFilename.length() > 0) {
				if (audioCacheService.cacheMap != null) {
					if (!cacheFilename.equals(audioCacheService.currentFilename)) {
						if (audioCacheService.currentFilename == null || audioCacheService.currentFilename.length() <= 0) {
							audioCacheService.switchCache(cacheFilename, true);
						} else {
							audioCacheService.saveCache(audioCacheService.currentFilename);
							audioCacheService.unloadCache(audioCacheService.currentFilename);
							audioCacheService.switchCache(cacheFilename, false);
						}
					}
				} else {
					audioCacheService.switchCache(cacheFilename, false);
				}
			}

			// Merge this activity's own cache file into the shared one
			String activityCacheFilename = "Audio365860_cache.dat";
			if (activityCacheFilename.length() > 0 && !AudioCacheService.isNotFound(audioCacheService, activityCacheFilename)
					&& !activityCacheFilename.equals(audioCacheService.currentFilename)) {
				Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
				intent.putExtra("com.evteza.ringtonemobilelegendskill.extra.FILENAME", activityCacheFilename);
				intent.putExtra("com.evteza.ringtonemobilelegendskill.extra.MERGE_AND_DELETE", true);
				audioCacheService.startService(intent);
			}

			cacheSyncTask = new PlaylistCacheSyncTask();
			cacheSyncTask.activity = Audio365860.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			cacheHelper = null;
		}
	};

	/**
	 * Refreshes the seek bar once a second while playing. It stops rescheduling itself when
	 * playback stops. A position of -1 means unknown and shows as 0:00.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run() {
			if (audioService != null && seekBar != null) {
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
				else {
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * If the menu item does not exist yet, refreshSpinning stays true so onCreateOptionsMenu
	 * starts the animation once the item is created.
	 */
	private void startRefreshAnimation() {
		boolean waitingForItem = true;
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			waitingForItem = false;
		}
		refreshSpinning = waitingForItem;
	}

	/**
	 * Sets the playlist on the manager before starting the service, because the manager reads it
	 * from there. The playlist ID must match the one built in onCreate.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.evteza.ringtonemobilelegendskill.Audio365860.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio365860_PlaylistManager.class);

		Playlist.Builder builder = new Playlist.Builder(this);
		builder.playlistId = "Audio365860/playlist_832623_450419_365860";
		builder.sourceType = Playlist.SourceType.AUTOMATIC;
		builder.playMode = getPlaylistMode();
		builder.repeatMode = getRepeatMode();
		builder.className = getClass().getName();
		Audio365860_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.evteza.ringtonemobilelegendskill.PlaylistManager.extra.FILES_RES_ID", R.array.Audio365860_track_files);
		intent.putExtra("com.evteza.ringtonemobilelegendskill.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio365860_track_titles);
		intent.putExtra("com.evteza.ringtonemobilelegendskill.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio365860_track_descriptions);
		intent.putExtra("com.evteza.ringtonemobilelegendskill.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio365860_track_types);
		intent.putExtra("com.evteza.ringtonemobilelegendskill.PlaylistManager.extra.FILENAME", "Audio365860_playlist.json");
		intent.putExtra("com.evteza.ringtonemobilelegendskill.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		startRefreshAnimation();
	}

	private void setTrackTitle(String title)
	{
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	private void setCurrentTime(String time)
	{
		if (currentTimeView == null)
			currentTimeView = findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(time);
	}

	private void setTotalTime(String time)
	{
		if (totalTimeView == null)
			totalTimeView = findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(time);
	}

	private SharedPreferences getAppPreferences()
	{
		return getSharedPreferences("com.evteza.ringtonemobilelegendskill.AudioActivity", MODE_PRIVATE);
	}

	private static final String REPEAT_MODE = "REPEAT_MODE";
	/**
	 * The stored string must be a RepeatMode name, or valueOf throws. The fallback chain runs only
	 * when preferences are unavailable. With no saved value the default is OFF.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		SharedPreferences sharedPreferences = getAppPreferences();
		Playlist.RepeatMode repeatMode = sharedPreferences != null ?
				Playlist.RepeatMode.valueOf(sharedPreferences.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name())) : null;

		if (repeatMode == null)
		{
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getDefaultRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	/**
	 * Same rules as getRepeatMode: the stored string must be a ShuffleMode name, and the default
	 * is SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		SharedPreferences sharedPreferences = getAppPreferences();
		Playlist.ShuffleMode shuffleMode = sharedPreferences != null ?
				Playlist.ShuffleMode.valueOf(sharedPreferences.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.playMode;
			else if (audioService != null)
				shuffleMode = audioService.getDefaultPlaylistMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Restores the scroll position saved by savePlaybackState (default 0). Any pending autoplay
	 * request is used up here whether or not it actually started playback.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// Get the last saved list item index (if any) from preferences
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);

			// Scroll to the last saved list position
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.getPlayerState() == AudioService.PlayerState.Stopped || audioService.isBuffering() || (audioService.isPaused() && !samePlaylist))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				pendingAutoPlay = false;
			}
			else if (pendingAutoPlay)
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.getPlayerState() == AudioService.PlayerState.Stopped || audioService.isBuffering() || (audioService.isPaused() && !samePlaylist))
				{
					playTrack(0);
				}
				pendingAutoPlay = false;
			}
		}
	}

	/**
	 * Marks the track current, hands the whole playlist to the service and starts playback. It
	 * returns silently when the adapter has no item at that index or the service is not connected.
	 */
	private void playTrack(int trackIndex)
	{
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);
		final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null && adapter.playlist != null ?
				adapter.playlist.getItem(trackIndex) : null;
		if (item == null)
		{
			return;
		}

		if (audioService == null) {
			return;
		}

		// Set the playlist before playing the track so audioService can override variables that may be set in
		// Playlist, such as repeat and shuffle modes
		audioService.setPlaylist(playlist);
		audioService.startIndex = 0;
		audioService.setRestart(false);

		Intent intent = new Intent(audioService.getPlayAction(),
				null, this, audioService.getClass());
		intent.putExtra("com.evteza.ringtonemobilelegendskill.extra.TRACK_INDEX", trackIndex);
		startService(intent);

		// Cleared so updatePlaybackUi looks up the title view again and shows the new track's
		// title.
		trackTitleView = null;
		if (serviceBound)
			updatePlaybackUi();
		else {
			// Binds with the play intent itself. Setting serviceBindRequested keeps onStart from
			// issuing a second bind.
			serviceBindRequested = true;
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}
	}

	/**
	 * The seek bar is looked up again each time because onStop clears it. Playback controls are
	 * enabled only while the service plays this activity's playlist.
	 */
	private void updatePlaybackUi()
	{
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			boolean isPlayingPlaylist = (audioService != null && isPlayingPlaylist());
			if (isPlayingPlaylist) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when none is shown or it reads "no track", so a
					// now-playing text from a broadcast is kept.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getTrackTitle());
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");

					}
					int duration = audioService.getDuration();
					setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar arg0, int progress, boolean fromUser) {
						// Only drags by the user seek. Progress set from code, such as updates
						// from progressUpdater, leaves playback alone.
						if (fromUser && audioService != null) {
							if (isPlayingPlaylist())
								audioService.seekTo(progress);
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar arg0) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar arg0) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());

			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * The running flag keeps a second start from posting a second blink loop.
	 */
	private void startBlinking() {
		if (blinker != null) {
			if (!blinker.running) {
				blinker.handler.postDelayed(blinker.blinkRunnable, blinker.intervalMillis);
				blinker.running = true;
			}
		}
	}

	/**
	 * Always leaves the current time visible, whatever phase the blink stopped in.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.handler.removeCallbacks(blinker.blinkRunnable);
			blinker.running = false;
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onItemClick(int position) {
		if (position < 0)
			return;
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateContextMenuItems(ContextMenu menu, int position) {
		AudioItem item = null;
		if (playlist != null)
		{
			if (!playlist.isValidIndex(position))
				return;

			item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (ringtoneEnabled && hasTelephony())
				menu.add(CONTEXT_MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(CONTEXT_MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}

	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Hands a reloaded playlist to the service without losing its place. The current track and
	 * player state carry over. When the service has no playlist yet, the new one is set directly.
	 */
	private void updateServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist existingPlaylist = audioService.getPlaylist();
			if (existingPlaylist != null)
			{
				Playlist.ensureInitialized();
				Playlist currentPlaylist = playlist;
				boolean unchanged = true;
				// The lists count as unchanged only if they are the same instance or every listed
				// field matches. Only a changed list needs the current track matched again.
				if (currentPlaylist != existingPlaylist)
				{
					if (currentPlaylist != null)
					{
						if (!Equality.areEqual(existingPlaylist.className, currentPlaylist.className)
								|| !Equality.areEqual(existingPlaylist.playlistId, currentPlaylist.playlistId)
								|| !Equality.areEqual(existingPlaylist.sourceType, currentPlaylist.sourceType)
								|| !Equality.areEqual(existingPlaylist.folder, currentPlaylist.folder)
								|| !Equality.areEqual(existingPlaylist.playMode, currentPlaylist.playMode)
								|| !Equality.areEqual(existingPlaylist.position, currentPlaylist.position)
								|| !Equality.areEqual(existingPlaylist.repeatMode, currentPlaylist.repeatMode)
								|| !Equality.areEqual(existingPlaylist.version, currentPlaylist.version)
								|| !Equality.areEqual(existingPlaylist.items, currentPlaylist.items)
								|| !Equality.areEqual(existingPlaylist.shuffledItems, currentPlaylist.shuffledItems))
							unchanged = false;
					}
					else
						unchanged = false;
				}
				if (!unchanged)
				{
					// The service's list is replaced only when it is the same playlist as the new
					// one. A different playlist stays in the service untouched.
					if (!existingPlaylist.isSamePlaylist(newPlaylist))
						return;

					// When the playlist is reloaded, the URIs or order of items could have changed, so try to match the current item
					int playlistTrackIndex = existingPlaylist.getCurrentIndex();
					if (playlistTrackIndex == -1 ||
							!AudioItem.isSameTrack(existingPlaylist.getItem(playlistTrackIndex), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							// Find the current item first by equality, then by URL
							playlistTrackIndex = newPlaylist.items != null ? newPlaylist.items.indexOf(item) : -1;
							if (playlistTrackIndex == -1) {
								String url = item.url;
								int itemCount = newPlaylist.items != null && url != null ? newPlaylist.items.size() : 0;
								for (int index = 0; index < itemCount; ++index) {
									if (url.equalsIgnoreCase(newPlaylist.items.get(index).url)) {
										playlistTrackIndex = index;
										break;
									}
								}
							}
						}
						else
							playlistTrackIndex = -1;
					}
					// If no match was found (-1) or the index is out of range, the new playlist
					// keeps its own current index.
					if (newPlaylist.isValidIndex(playlistTrackIndex))
						newPlaylist.setCurrentIndex(playlistTrackIndex);
				}
				newPlaylist.playerState = audioService.getPlayerState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		// -1 means the item did not come from the per-track menu built in
		// onCreateContextMenuItems.
		if (index == -1)
		return super.onContextItemSelected(item);

		Intent intent;
		switch (item.getGroupId())
		{
			case CONTEXT_MENU_GROUP_TRACK_INFO:
				if (playlist != null)
				{
					AudioItem info = playlist.getItem(index);
					if (info != null)
					{
						pendingItem = info;
						showDialog(ID_DIALOG_WAIT);
					}
				}
				return true;
			case CONTEXT_MENU_GROUP_RINGTONE:
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
						requestStoragePermissionAndSet(CONTEXT_MENU_GROUP_RINGTONE, index);
					else
						requestWriteSettingsPermission(CONTEXT_MENU_GROUP_RINGTONE, index);
					return true;
				}
				break;
			case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
				if (notificationEnabled)
				{
					if (canWriteSettings())
						requestStoragePermissionAndSet(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, index);
					else
						requestWriteSettingsPermission(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, index);
					return true;
				}
				break;
			case CONTEXT_MENU_GROUP_ALARM_SOUND:
				if (alarmEnabled)
				{
					if (canWriteSettings())
						requestStoragePermissionAndSet(CONTEXT_MENU_GROUP_ALARM_SOUND, index);
					else
						requestWriteSettingsPermission(CONTEXT_MENU_GROUP_ALARM_SOUND, index);
					return true;
				}
				break;
			case CONTEXT_MENU_GROUP_SHARE:
				if (shareEnabled)
				{
					Intent shareIntent = null;
					if (playlist != null)
					{
						AudioItem details = playlist.getItem(index);
						if (details != null)
						{
							String subject = describeTrack(details);
							if (subject.length() == 0)
								subject = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, subject);
						}
						else
							Toast.makeText(Audio365860.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(Audio365860.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

					if (shareIntent != null)
					{
						startActivity(shareIntent);
						return true;
					}
				}
				break;
			case CONTEXT_MENU_GROUP_DOWNLOAD:
				if (playlist != null)
				{
					AudioItem info = playlist.getItem(index);
					if (info != null)
					{
						if (info.isDownloadable() && !info.source.isLive())
						{
							String url = info.url;
							if (audioCacheService != null)
							{
								audioCacheService.download(url);
							}
							else
							{
								intent = new Intent("com.evteza.ringtonemobilelegendskill.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.evteza.ringtonemobilelegendskill.extra.FROM_URI", url);
								intent.putExtra("com.evteza.ringtonemobilelegendskill.extra.AUTOPLAY", false);
								startService(intent);
							}
							return true;
						}
					}
				}
				break;
			case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY:
				if (playlist != null)
				{
					AudioItem info = playlist.getItem(index);
					if (info != null)
					{
						if (info.isDownloadable() && !info.source.isLive())
						{
							// Each PendingIntent gets a fresh request code from IdGenerator. Two
							// PendingIntents with equal intents and the same code would be merged
							// into one, and the later extras would be lost.
							int requestCode = IdGenerator.next();
							String trackTitle = info.title;
							// When the download finishes, the cache service fires this intent. It
							// plays the track at `index` with player type 0 and carries a nested
							// intent that reloads the playlist file.
							Intent streamIntent = new Intent("com.evteza.ringtonemobilelegendskill.audio.action.PLAY", null, this, AudioService.class);
							streamIntent.putExtra("com.evteza.ringtonemobilelegendskill.extra.TRACK_INDEX", index);
							streamIntent.putExtra("com.evteza.ringtonemobilelegendskill.extra.PLAYER_TYPE", 0);
							if (playlist != null)
								streamIntent.putExtra("com.evteza.ringtonemobilelegendskill.extra.PLAYLIST_ID", playlist.playlistId);
							streamIntent.putExtra("com.evteza.ringtonemobilelegendskill.extra.PLAYLIST_MANAGER_PREFIX", Audio365860_PlaylistManager.getActionPrefix());
							if (trackTitle != null && !trackTitle.isEmpty())
								streamIntent.putExtra("com.evteza.ringtonemobilelegendskill.extra.TITLE", trackTitle);
							// Schedule a playlist load
							Intent loadIntent = Audio365860_PlaylistManager.createLoadIntent(this, "Audio365860_playlist.json");
							streamIntent.putExtra("com.evteza.ringtonemobilelegendskill.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
							PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, streamIntent, 0);
							if (pendingIntent != null)
							{
								String url = info.url;
								if (audioCacheService != null)
								{
									audioCacheService.downloadWithAutoplay(url, false, true, pendingIntent);
								}
								else
								{
									intent = new Intent("com.evteza.ringtonemobilelegendskill.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.evteza.ringtonemobilelegendskill.extra.FROM_URI", url);
									intent.putExtra("com.evteza.ringtonemobilelegendskill.extra.AUTOPLAY", true);
									intent.putExtra("com.evteza.ringtonemobilelegendskill.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(intent);
								}
								getEventName();
								getActivityTitleForAnalytics();
								return true;
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}
						}
					}
				}
				break;
			case CONTEXT_MENU_GROUP_PLAY:
			case CONTEXT_MENU_GROUP_CONTINUOUSLY_PLAY:
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			case CONTEXT_MENU_GROUP_PAUSE:
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isPlayable(index)) {
					audioService.startIndex = 0;
					audioService.setRestart(false);
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
					return true;
				}
				break;
			case CONTEXT_MENU_GROUP_STOP:
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isPlayable(index))
				{
					audioService.startIndex = 0;
					audioService.setRestart(false);
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
					return true;
				}
				break;
			case CONTEXT_MENU_GROUP_RESET:
			{
				if (audioService != null && playlist != null) {
					boolean progressReset = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(index)) {
						audioService.startIndex = 0;
						audioService.setRestart(false);
						audioService.seekTo(0);
						// Zeroes the saved playback progress for this track. If the service is
						// playing another playlist, only the cached progress is reset, and only
						// when the cache service is bound.
						if (audioCacheService != null)
							audioCacheService.setProgress(playlist.getItemUri(index), 0);
						progressReset = true;
					} else {
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getItemUri(index), 0);
							progressReset = true;
						}
					}
					if (progressReset) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
						return true;
					}
				}
				break;
			}
			case CONTEXT_MENU_GROUP_CANCEL:
				if (playlist != null && audioCacheService != null) {
					AudioItem info = playlist.getItem(index);
					if (info != null) {
						String fromUri = info.url;
						if (audioCacheService.cacheMap != null && fromUri != null && fromUri.length() > 0) {
							CacheItem.CacheStatus status = audioCacheService.cacheMap.getStatus(fromUri);
							// Only downloads that are queued or in progress can be cancelled.
							// Otherwise the item falls through to `break` and the method returns
							// true.
							if (status == CacheItem.CacheStatus.QUEUED ||
									status == CacheItem.CacheStatus.DOWNLOADING) {
								intent = new Intent("com.evteza.ringtonemobilelegendskill.FileDownloader.action.CANCEL",
										null, audioCacheService.getApplicationContext(), FileDownloader.class);
								intent.putExtra("com.evteza.ringtonemobilelegendskill.extra.FROM_URI", fromUri);
								intent.putExtra("com.evteza.ringtonemobilelegendskill.extra.TIMESTAMP", System.currentTimeMillis());
								intent.putExtra("com.evteza.ringtonemobilelegendskill.extra.AUDIO_CACHE_FILENAME",
										audioCacheService.currentFilename);
								audioCacheService.startService(intent);
								return true;
							}
						}
					}
				}
				break;
			case CONTEXT_MENU_GROUP_DELETE:
				if (playlist != null) {
					AudioItem info = playlist.getItem(index);
					if (info != null) {
						if (audioCacheService != null) {
							audioCacheService.delete(info.url);
						} else {
							intent = new Intent("com.evteza.ringtonemobilelegendskill.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.evteza.ringtonemobilelegendskill.extra.FROM_URI", info.url);
							startService(intent);
						}
						return true;
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio365860_activity_title);

		ViewStub controlsStub = findViewById(R.id.music_controls);
		if (controlsStub != null)
		{
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(View.NO_ID);
			if (controlsStub.inflate() == null)
				controlsStub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);
		ImageButton repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolves this activity's position in activity_000_classes by its package-qualified class
		// name. It stays -1 when the name is not listed.
		if (activityIndex == -1)
		{
			String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
			String name = getClass().getName();
			String prefix = getPackageName() + ".";
			int found = -1;
			for (int index = 0; index < classNames.length; ++index)
			{
				if (name.equals(prefix + classNames[index]))
				{
					found = index;
					break;
				}
			}
			activityIndex = found;
		}

		boolean restoringTrackInfo;
		if (savedInstanceState != null)
		{
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			// These keys must match the ones written in onSaveInstanceState, including the
			// "LastBad7Html" spelling.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pendingItem means a track info lookup was still running, so the restore is
			// treated like showing track info.
			if (pendingItem != null)
				restoringTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
			restoringTrackInfo = false;

		Intent intent = getIntent();
		if (intent != null)
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		pendingAutoPlay = false;

		// While the playlist manager is already working, no new load is started. Its broadcasts
		// will deliver the playlist.
		if (!Audio365860_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this);
			if (playlistExpandable)
			{
				needRefresh = true;
				// Accept a cached playlist up to one day old unless track info is being restored
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			}
			else
			{
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.playlistId = "Audio365860/playlist_832623_450419_365860";
				builder.trackSource = Playlist.Builder.TrackSource.RESOURCES;
				Resources resources = getResources();
				builder.setTracks(resources.getStringArray(R.array.Audio365860_track_files),
						resources.getStringArray(R.array.Audio365860_track_titles),
						resources.getStringArray(R.array.Audio365860_track_descriptions),
						resources.getStringArray(R.array.Audio365860_track_types));
				builder.sourceType = Playlist.SourceType.AUTOMATIC;
				builder.playMode = getPlaylistMode();
				builder.repeatMode = getRepeatMode();
				builder.className = getClass().getName();
				playlist = builder.build();
				refreshPlaylistView();
			}
		}
		else
		{
			// Only a fresh start recomputes expandability. A restore keeps the values saved in the
			// bundle.
			if (savedInstanceState == null)
				needRefresh = playlistExpandable = Playlist.isExpandable(this);
			if (Audio365860_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.loadInto(this, findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		applyToolbarColor(-1);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v == null) return;
		Intent intent;
		switch (v.getId()) {
			case R.id.play:
				if (audioService != null) {
					// Set the playlist before playing the track so audioService can override variables that may be set in
					// Playlist, such as repeat and shuffle modes
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Resumes at the playlist's current index, or track 0 when there is no
					// playlist.
					intent.putExtra("com.evteza.ringtonemobilelegendskill.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.evteza.ringtonemobilelegendskill.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause:
				if (audioService != null) {
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.prev:
					// When the service plays this playlist, prev and next go to the service.
					// Otherwise only the local cursor moves and the list is redrawn.
					if (isPlayingPlaylist()) {
						startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
					} else {
						if (playlist != null) {
							playlist.previous();
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						} else {
							Toast.makeText(Audio365860.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;
			case R.id.next:
					if (isPlayingPlaylist()) {
						startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
					} else {
						if (playlist != null) {
							playlist.advance(Playlist.AdvanceReason.MANUAL);
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						} else {
							Toast.makeText(Audio365860.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;
			case R.id.indicator_shuffle:
				Playlist.ShuffleMode shuffleMode = getPlaylistMode() ;
				switch (shuffleMode) {
					case SEQUENTIAL:
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
						break;
					case SHUFFLE:
					default:
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
						break;
				}
				break;
			case R.id.indicator_repeat:
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Each tap cycles the repeat mode: OFF, then ONE_TRACK, then ALL_TRACKS, then back
				// to OFF.
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
				break;
			default:
				break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareInActionBar) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
			menu.removeItem(R.id.share);

		// The refresh item exists only for an expandable playlist. If the spin was requested
		// before the menu existed, it starts now.
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				startRefreshAnimation();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.loadInto(this,
				findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		// Handle item selection
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(Audio365860.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				// handled stays false, so after the mode is applied the item is also passed on to
				// super.onOptionsItemSelected.
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				else
					handled = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				else
					handled = false;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				else
					handled = false;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.share:
			{
				String subject = "";
				// The share text prefers the service's track title and URL. Then it falls back to
				// the playlist's current item, and finally to the activity title.
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getTrackTitle();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						subject = getString(R.string.listening_to, title);
					}

					AudioItem info = audioService.getCurrentItem();
					if (info != null && info.hasUrl()) {
						if (subject.length() > 0)
							subject += " ";
						subject += info.url;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					subject = describeTrack(playlist.getCurrentItem());
				}

				if (subject.length() == 0)
					subject = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, subject);
				startActivity(shareIntent);
				break;
			}
			case R.id.refresh:
				// Store the last saved list item index
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			default:
				handled = false;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the first fully visible row. -1, meaning no row is fully visible, is stored as 0. The
	 * player state and current track are stored too.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null) {
			// Get position of the first completely visible list item
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
				listIndex = 0;

			// Save the list index in preferences
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		savePlaybackState();
		configRetained = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case ID_DIALOG_TRACK_INFO:
				// Each section's heading, line and text are hidden when its value is null or
				// empty.
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView titleText = trackInfoView.findViewById(R.id.title_text);
					if (titleText != null)
						titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistHeading != null)
							artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null)
							artistLine.setVisibility(View.VISIBLE);
						if (artistText != null)
						{
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null)
							artistHeading.setVisibility(View.GONE);
						if (artistLine != null)
							artistLine.setVisibility(View.GONE);
						if (artistText != null)
							artistText.setVisibility(View.GONE);
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (albumHeading != null)
							albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null)
							albumLine.setVisibility(View.VISIBLE);
						if (albumText != null)
						{
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null)
							albumHeading.setVisibility(View.GONE);
						if (albumLine != null)
							albumLine.setVisibility(View.GONE);
						if (albumText != null)
							albumText.setVisibility(View.GONE);
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (yearHeading != null)
							yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null)
							yearLine.setVisibility(View.VISIBLE);
						if (yearText != null)
						{
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null)
							yearHeading.setVisibility(View.GONE);
						if (yearLine != null)
							yearLine.setVisibility(View.GONE);
						if (yearText != null)
							yearText.setVisibility(View.GONE);
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.VISIBLE);
						if (shoutcastText != null)
						{
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.GONE);
						if (shoutcastText != null)
							shoutcastText.setVisibility(View.GONE);
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.VISIBLE);
						if (descriptionText != null)
						{
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Posted so the scroll runs after the dialog has laid out its
								// content.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.GONE);
						if (descriptionText != null)
							descriptionText.setVisibility(View.GONE);
					}
				}
				break;

			case ID_DIALOG_WAIT:
				final AudioItem info = pendingItem;
				if (info != null)
				{
					if (info.source.isLive())
					{
						// A live stream queries stream info unless its URL is the last one that
						// returned none. For that URL, empty info is shown at once.
						if (isNewHtml(info.url))
						{
							pendingItem = info;
							StreamInfoListener streamInfoListener = new StreamInfoListener()
							{
								@Override
								public void onStreamInfo(StreamInfo streamInfo)
								{
									// Remember stream URLs without usable statistics so they are not queried again
									if (streamInfo == null || streamInfo == StreamInfo.empty())
										lastBadHtml = info.url;
									showTrackInfo(info, streamInfo);
								}
							};
							UrlCheckTask urlCheckTask = new UrlCheckTask(streamInfoListener);
							infoTask = urlCheckTask;
							urlCheckTask.execute(info.url);
						}
						else
						{
							showTrackInfo(info, StreamInfo.empty());
						}
					}
					else
					{
						pendingItem = info;
						MetadataListener metadataListener = new MetadataListener()
						{
							@Override
							public void onMetadata(String title, String album, String artist, String year)
							{
								// Metadata results replace the wait dialog. An empty title falls
								// back to the item's title, and the stream section is cleared.
								infoTask = null;
								pendingItem = null;
								removeDialog(ID_DIALOG_WAIT);
								trackInfoTitle = title != null && title.length() > 0 ? title : info.title;
								trackInfoAlbum = album;
								trackInfoArtist = artist;
								trackInfoYear = year;
								trackInfoShoutcast = "";
								trackInfoDescription = info.description;
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								showDialog(ID_DIALOG_TRACK_INFO);
							}
						};
						if (info.isAsset())
						{
							AssetTask assetTask = new AssetTask(metadataListener);
							infoTask = assetTask;
							try
							{
								String uri = info.url;
								// Asset paths are relative to the playlist folder when it is set,
								// e.g. folder "tracks" and url "a.mp3" give "tracks/a.mp3".
								String folder = playlist.folder;
								if (folder != null && !"".equals(folder))
									uri = folder + "/" + uri;
								AssetFileDescriptor afd = getAssets().openFd(uri);
								assetTask.execute(afd);
							}
							catch (IOException e)
							{
								e.printStackTrace();

								infoTask = null;
								pendingItem = null;
								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											Audio365860.this.removeDialog(ID_DIALOG_WAIT);
											fillTrackInfo(info, StreamInfo.empty());
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(ID_DIALOG_TRACK_INFO);
										}
									});
								}
							}
						}
						else
						{
							MetadataTask metadataTask = new MetadataTask(metadataListener);
							infoTask = metadataTask;
							metadataTask.execute(info.url);
						}
					}
				}
				else if (handler != null)
				{
					// Posted so the wait dialog is removed after this preparation returns.
					handler.post(
							new Runnable()
							{
								@Override
								public void run()
								{
									Audio365860.this.removeDialog(ID_DIALOG_WAIT);
								}
							});
				}
				break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case ID_DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(Audio365860.this)
						.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title);
				return builder
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												showingTrackInfo = false;
											}
										})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
											@Override
											public void onCancel(DialogInterface dialog) {
												showingTrackInfo = false;
											}
										})
						.create();
			case ID_DIALOG_WAIT:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the wait dialog also cancels the running lookup and forgets the
				// pending item.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(ID_DIALOG_WAIT);
						}
					}
				});
				return progressDialog;
			default:
				return super.onCreateDialog(id);
		}
	}

	void clearTrackInfoLookup()
	{
		infoTask = null;
		pendingItem = null;
	}

	void resetTrackInfoScroll()
	{
		trackInfoScrollY = 0;
	}

	/** Drops the fallback that the wait dialog may still have posted. */
	void removePostedCallbacks()
	{
		handler.removeCallbacksAndMessages(null);
	}

	private boolean isNewHtml(String url)
	{
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Fills the dialog fields from stream info. Example: title "Song" and stream title "Live" give
	 * "Song", two line breaks, then "Live". A nonzero onlineStatus reads as online. Artist, album
	 * and year are always blank here.
	 */
	private void fillTrackInfo(AudioItem info, StreamInfo streamInfo)
	{
		String metadataString;
		if (streamInfo != null && streamInfo != StreamInfo.empty())
		{
			String eol = System.getProperty("line.separator");
			trackInfoTitle = streamInfo.getTitle().length() > 0 ? info.title + eol + eol + streamInfo.getTitle() : info.title;
			metadataString = getString(streamInfo.onlineStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol
					+ getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.totalListeners) + eol
					+ getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + eol
					+ getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + eol
					+ getString(R.string.metadata_bitrate, streamInfo.bitrate);
		}
		else
		{
			trackInfoTitle = info.title;
			metadataString = "";
		}

		trackInfoShoutcast = metadataString;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = info.description;
	}

	/**
	 * Clears the lookup state at once. The dialog work is posted to the handler, which belongs to
	 * the thread that created the activity.
	 */
	void showTrackInfo(final AudioItem info, final StreamInfo streamInfo)
	{
		infoTask = null;
		pendingItem = null;

		if (handler != null)
		{
			handler.post(
					new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(ID_DIALOG_WAIT);
							fillTrackInfo(info, streamInfo);
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(ID_DIALOG_TRACK_INFO);
						}
					});
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// The checked submenu items mirror the stored shuffle and repeat modes.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleSub = shuffleItem.getSubMenu();
			if (shuffleSub != null) {
				int checkedId = getPlaylistMode() ==
						Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem checkedItem = shuffleSub.findItem(checkedId);
				if (checkedItem != null)
					checkedItem.setChecked(true);
			}
		}
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu repeatModeSub = repeatModeItem.getSubMenu();
			if (repeatModeSub != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int checkedId = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case OFF:
						checkedId = R.id.repeat_mode_off;  break;
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;  break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;  break;
				}
				MenuItem checkedItem = repeatModeSub.findItem(checkedId);
				if (checkedItem != null)
					checkedItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only an expandable playlist is refreshed on restart. An expanded but unsaved list is
		// expanded again, and a saved list is reloaded if no older than 86400000 ms (24 hours).
		if (playlistExpandable) {
			AdLoader.reload();

			PlaylistStatus status = Audio365860_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		// Saved only while a lookup is running. onCreate reads its presence as a restore of track
		// info.
		if (pendingItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// Save the scroll position
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// Binds once per start. serviceBindRequested also covers a bind started by playTrack that
		// has not connected yet.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent serviceIntent = new Intent("com.evteza.ringtonemobilelegendskill.audio.action.START",
					null, Audio365860.this, AudioService.class);
			serviceIntent.putExtra("com.evteza.ringtonemobilelegendskill.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is registered once here and unregistered in onStop, where its field is
		// cleared so the next start registers it again.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.evteza.ringtonemobilelegendskill.broadcast.STATE_CHANGED");
			filter.addAction("com.evteza.ringtonemobilelegendskill.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.evteza.ringtonemobilelegendskill.broadcast.POSITION_CHANGED");
			filter.addAction("com.evteza.ringtonemobilelegendskill.broadcast.TRACK_CHANGED");
			filter.addAction("com.evteza.ringtonemobilelegendskill.broadcast.ERROR");
			// Make sure intent categories match those being broadcast or the receiver won't receive anything
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.evteza.ringtonemobilelegendskill.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.evteza.ringtonemobilelegendskill.SetRingtoneService.ERROR");
			// Make sure intent categories match those being broadcast or the receiver won't receive anything
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

		//  Receiver for playlist service broadcasts
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.evteza.ringtonemobilelegendskill.Audio365860.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.evteza.ringtonemobilelegendskill.Audio365860.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.evteza.ringtonemobilelegendskill.Audio365860.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.evteza.ringtonemobilelegendskill.Audio365860.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.evteza.ringtonemobilelegendskill.Audio365860.PlaylistManager.broadcast.ERROR");
			// Make sure intent categories match those being broadcast or the receiver won't receive anything
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		updatePlaybackUi();
	}

	@Override
	protected boolean isDetailActivity() { return false; }

	@Override
	protected void onStop() {
		super.onStop();
		// The playlist is saved on stop unless the manager is already saving or expanding it.
		if (playlistExpandable && !Audio365860_PlaylistManager.isSavingOrExpanding(Audio365860.this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// A bind that has not connected yet, or whose service disconnected, is released too.
		if (serviceBound || serviceBindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheBound || cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cleared so the views are looked up again after the next start.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(int background, int foreground)
	{
		// -1 means no swatch color. The controls background is left as it is.
		if (background != -1)
		{
			toolbarColor = background;
			LinearLayout controls = findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(toolbarColor);
		}

		applyToolbarColor(foreground);
	}

	/**
	 * Play, pause, skip buttons and times use the active color. Shuffle and repeat start in the
	 * muted color derived from it, until their indicators are updated.
	 */
	private void applyToolbarColor(int toolbarForegroundColor)
	{
		// Without a swatch color, fall back to the foreground color of the toolbar theme
		if (toolbarForegroundColor == -1)
		{
			int toolbarTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				toolbarForegroundColor = ThemeUtils.getForegroundColor(ThemeUtils.resolveTheme(this, toolbarTheme));
				activeColor = toolbarForegroundColor;
			}
		}
		else
			activeColor = toolbarForegroundColor;

		inactiveColor = activeColor;
		int toolbarTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			inactiveColor = ThemeUtils.getTintedColor(ThemeUtils.resolveTheme(this, toolbarTheme), activeColor);
		}

		ImageView playButton = findViewById(R.id.play);
		if (playButton != null)
			playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		ImageView pauseButton = findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		TextView trackTitleView = findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setTextColor(activeColor);

		TextView currentTimeView = findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setTextColor(activeColor);

		ImageView prevButton = findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		ImageView nextButton = findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		ImageView shuffleView = findViewById(R.id.indicator_shuffle);
		if (shuffleView != null)
			shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		ImageView repeatView = findViewById(R.id.indicator_repeat);
		if (repeatView != null)
			repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		TextView totalTimeView = findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setTextColor(activeColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	private void stopRefreshAnimation() {
		if (refreshItem != null)
			MenuItemCompat.collapseActionView(refreshItem);
		refreshSpinning = false;
	}

	/**
	 * The manager reads the playlist to save from setCurrentPlaylist, so it is set before the
	 * service starts.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.evteza.ringtonemobilelegendskill.Audio365860.PlaylistManager.action.SAVE",
				null, this, Audio365860_PlaylistManager.class);
		intent.putExtra("com.evteza.ringtonemobilelegendskill.PlaylistManager.extra.FILENAME", "Audio365860_playlist.json");
		Audio365860_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.evteza.ringtonemobilelegendskill.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.evteza.ringtonemobilelegendskill.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A loaded or expanded playlist replaces the current one. The stored repeat and
			// shuffle modes are applied over whatever the file carried, and the result goes to the
			// service.
			if ("com.evteza.ringtonemobilelegendskill.Audio365860.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before `playlist` is replaced. True when the service has no playlist or
				// holds this one.
				boolean playingPlaylist = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist audioPlaylist = Audio365860_PlaylistManager.getCurrentPlaylist();
				if (audioPlaylist != null)
				{
					playlist = audioPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playMode = shuffleMode;

					updateServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();

					// Set the playlist before playing the track so audioService can override variables that may be set in
					// Playlist, such as repeat and shuffle modes
					if (playingPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updatePlaybackUi();
					if (audioService != null && isPlayingPlaylist() && audioService.getPlayerState()
							== AudioService.PlayerState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.evteza.ringtonemobilelegendskill.Audio365860.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}  else if ("com.evteza.ringtonemobilelegendskill.Audio365860.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playingPlaylist = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist audioPlaylist = Audio365860_PlaylistManager.getCurrentPlaylist();
				if (audioPlaylist != null)
				{
					playlist = audioPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playMode = shuffleMode;

					updateServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());

					// Set the playlist before playing the track so audioService can override variables that may be set in
					// Playlist, such as repeat and shuffle modes
					if (playingPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshAnimation();
			} else if ("com.evteza.ringtonemobilelegendskill.Audio365860.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.evteza.ringtonemobilelegendskill.Audio365860.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.evteza.ringtonemobilelegendskill.PlaylistManager.extra.STATUS");
				if (status != null) {
					// STATUS must be a PlaylistStatus name, or valueOf throws.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						case ERROR_LOADING:
						case ERROR_SAVING:
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Receives playback events from the audio service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Events are ignored while the service plays another playlist.
			if (!isPlayingPlaylist())
				return;
			if ("com.evteza.ringtonemobilelegendskill.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.evteza.ringtonemobilelegendskill.extra.STATE");

				// STATE must be a PlayerState name, or valueOf throws.
				switch (AudioService.PlayerState.valueOf(state))
				{
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getTrackTitle());
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					case Stopped:
						if (seekBar == null)
							seekBar = findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.evteza.ringtonemobilelegendskill.broadcast.POSITION_CHANGED".equals(action)) {
				// Update seek bar position
				if (seekBar != null) {
					int position = intent.getIntExtra("com.evteza.ringtonemobilelegendskill.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.evteza.ringtonemobilelegendskill.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.evteza.ringtonemobilelegendskill.extra.NOW_PLAYING_TEXT");
				// An empty text shows "no track". When stopped, a title that is already shown is
				// blanked instead.
				if (title == null || title.length() == 0)
					title = getString(R.string.no_track);
				else
					if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped)
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							title = "";
				setTrackTitle(title);
			} else if ("com.evteza.ringtonemobilelegendskill.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.evteza.ringtonemobilelegendskill.broadcast.ERROR".equals(action)) {
				// Display player error message if one is available
				String title = intent.getStringExtra("com.evteza.ringtonemobilelegendskill.extra.ERROR_MESSAGE");
				if (title != null)
					setTrackTitle(title);
			}
		}
	}

	/**
	 * Reconciles cache entries with the files on storage. A pinned entry whose file is missing is
	 * unpinned. A downloaded entry is pinned if its file exists and reset to NONE if not. The
	 * field `activity` must be set before execute().
	 */
	final class PlaylistCacheSyncTask extends AsyncTask
	{
		Audio365860 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean updated = false;
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				String state = Environment.getExternalStorageState();
				// A read-only mount still counts here, because the checks only test whether files
				// exist.
				boolean mediaWritable = Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
				boolean allowDownload = StorageChecker.isAllowedToDownload();

				if (activity.audioService != null)
				{
					boolean playingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					boolean isCurrentItem;

					int count = activity.playlist.getItemCount();
					// Cancellation is checked before each item, so a cancelled sync stops between
					// entries.
					for (int index = 0; index < count && !isCancelled(); ++index) {
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String uri = item.url;
							// URLs are compared after normalizeUrl and without regard to case, so
							// only the service's current item matches.
							isCurrentItem = currentItem != null && item.url != null &&
									currentItem.url != null && AudioItem.normalizeUrl(item.url).equalsIgnoreCase(AudioItem.normalizeUrl(currentItem.url));
							if (activity.audioCacheService.hasItem(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.pinned) {
									boolean downloaded = mediaWritable && activity.audioCacheService != null && cacheItem.path != null && cacheItem.path.length() > 0 &&
											new File(activity.audioCacheService.getCachePath(cacheItem.path)).exists();
									if (!downloaded) {
										activity.audioCacheService.setPinned(uri, false);
										updated = true;
									}
								} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									boolean downloaded = mediaWritable && activity.audioCacheService != null && cacheItem.path != null && cacheItem.path.length() > 0 &&
											new File(activity.audioCacheService.getCachePath(cacheItem.path)).exists();
									if (downloaded) {
										activity.audioCacheService.setPinned(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
									}
									updated = true;
								}

								CacheItem.CacheStatus status = cacheItem.status;
								// Queued items start downloading only when StorageChecker allows
								// it and the item is a downloadable, non-live track.
								if (allowDownload && status == CacheItem.CacheStatus.QUEUED) {
									if (item.isDownloadable() && !item.source.isLive()) {
										activity.audioCacheService.download(item.url);
									}
								} else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {
									// A playing or streaming mark left on a track that is not
									// actually playing is reset to STOPPED.
									if (!playingPlaylist || !isCurrentItem)
									{
										activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
										updated = true;
									}
								}
							}
							// The current track's cache status follows the service: STREAMING or
							// PLAYING while playing, PAUSED when paused.
							if (playingPlaylist && isCurrentItem)
							{
								if (activity.audioService.isPlaying()) {
									CacheItem.CacheStatus status = activity.audioService.isStreaming()
											? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING;
									activity.audioCacheService.setStatus(uri, status);
									updated = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
									updated = true;
								}
							}
						}
					}
				}
				else
				{
					int count = activity.playlist.getItemCount();
					for (int index = 0; index < count && !isCancelled(); ++index) {
						AudioItem item = activity.playlist.getItem(index);
						if (item != null)
						{
							String uri = item.url;
							if (activity.audioCacheService.hasItem(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.pinned) {
									boolean downloaded = mediaWritable && activity.audioCacheService != null && cacheItem.path != null && cacheItem.path.length() > 0 &&
											new File(activity.audioCacheService.getCachePath(cacheItem.path)).exists();
									if (!downloaded) {
										activity.audioCacheService.setPinned(uri, false);
									} else {
										continue;
									}
								} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									boolean downloaded = mediaWritable && activity.audioCacheService != null && cacheItem.path != null && cacheItem.path.length() > 0 &&
											new File(activity.audioCacheService.getCachePath(cacheItem.path)).exists();
									if (downloaded) {
										activity.audioCacheService.setPinned(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
									}
								} else {
									continue;
								}
								updated = true;
							}
						}
					}
				}
			}
			return updated;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean updated = (Boolean)result;
			// The list is redrawn only when some cache entry changed and the task was not
			// cancelled.
			if (!isCancelled() && updated && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
}
