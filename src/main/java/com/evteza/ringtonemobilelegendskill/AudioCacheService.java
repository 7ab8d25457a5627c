/*
 * Keeps one current in-memory map of cached audio items, named by a cache file, and starts helper
 * services to download into it, load it and save it. Requests arrive either as start-command
 * actions or as direct calls from bound clients; each one records what is in flight
 * (loadingFilename, savingFilename, pendingDownloads, activeDownloads) before the helper starts.
 * Four local broadcast receivers are registered in onCreate and removed in onDestroy. They take
 * the helpers' results, update the map and re-broadcast AudioCache events. A static registry of
 * maps keyed by cache filename is filled before a save starts and is read when a load finishes.
 * While downloads run, the service stays in the foreground; when the count reaches zero it saves
 * if anything changed and drops the notification.
 */
package com.evteza.ringtonemobilelegendskill;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.evteza.ringtonemobilelegendskill.CacheItem.CacheStatus;
import com.evteza.ringtonemobilelegendskill.FileDeleteTask.DeleteCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Foreground service that downloads audio files into the cache and
 * loads and saves the cache files.
 */
public class AudioCacheService extends Service implements CacheControl {

	// Used to post local broadcast messages
	LocalBroadcastManager broadcastManager;

	/* package */ AudioCacheMap cacheMap;
	/* package */ String currentFilename = "";
    /**
     * Cache file waiting to be loaded once the running save ends. Each saver result starts its
     * load and empties it; startLoad also empties it when that same file is loaded. Empty means
     * nothing is queued.
     */
    private String queuedFilename = "";
    /**
     * Name of the load in flight. startLoad refuses a second load of the same name, and loader
     * results are only accepted when their FILENAME matches it.
     */
    private String loadingFilename;
    /**
     * Name of the save in flight. startSave will not start a second save of this name, and saver
     * results for any other name are ignored.
     */
    private String savingFilename;
	/**
	 * Copied from savingStartedTime when a save is confirmed. Compared with lastActivityTime to
	 * decide whether a new save is needed.
	 */
	private long lastSavedTime;
	/**
	 * Taken when a save starts rather than when it finishes, so activity that happens during the
	 * save still counts as unsaved afterwards.
	 */
	private long savingStartedTime;
    /**
     * Time of the last status change or completed load. Example: a save starts at 900, a status
     * change comes at 1000, and the save is then confirmed, so lastSavedTime becomes 900; 1000 >
     * 900 keeps the cache marked as changed.
     */
    private long lastActivityTime;

	private NotificationManager notificationManager;
	/**
	 * Built once and reused, so every progress update edits the same notification instead of
	 * creating a new one.
	 */
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Keys of downloads started or seen downloading. Each removal sets it back to null once it is
	 * empty, so null and empty mean the same here.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Downloads started by downloadWithAutoplay. Each finish, cancel or error of a pending key
	 * lowers it by one. At zero or below it is clamped to zero, the cache is saved if changed, and
	 * the foreground notification is removed.
	 */
	private int activeDownloads;

	/**
	 * Each receiver stays null until onCreate registers it, and onDestroy nulls it after
	 * unregistering. The null checks keep registration and unregistration paired.
	 */
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Static, so maps registered here outlive a single service instance. Created on the first
	 * registration.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind hands this service to a new binder object, through which clients reach the
		// CacheControl methods directly.
		return new ServiceBinder<>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind, not onBind, when clients bind again
		// after all have unbound.
		return true;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		// For Android O+
		//
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// The channel id "audio_cache" must match the one given to the builder in
			// getNotificationBuilder. Low importance, no badge, no lights, no vibration and secret
			// lock-screen visibility keep the download notification quiet.
			NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// A null map, or the shared EMPTY map, is replaced by a new map that reports delete
		// results to mapListener.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
			cacheMap = new AudioCacheMap(mapListener);
		// Routes status changes through statusListener, which stamps activity and re-broadcasts
		// them.
		cacheMap.statusListener = statusListener;
		if (downloaderReceiver == null) {
			// Registered with the local broadcast manager, so only broadcasts sent inside this
			// app's process reach it.
			IntentFilter filter = new IntentFilter("com.evteza.ringtonemobilelegendskill.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.evteza.ringtonemobilelegendskill.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.evteza.ringtonemobilelegendskill.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.evteza.ringtonemobilelegendskill.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.evteza.ringtonemobilelegendskill.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				broadcastManager.registerReceiver(downloaderReceiver, filter);
		}
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.evteza.ringtonemobilelegendskill.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.evteza.ringtonemobilelegendskill.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.evteza.ringtonemobilelegendskill.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, filter);
				// Starting with an empty savingFilename lets a save of any name start after
				// creation.
				savingFilename = "";
			}
		}
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evteza.ringtonemobilelegendskill.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.evteza.ringtonemobilelegendskill.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.evteza.ringtonemobilelegendskill.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.evteza.ringtonemobilelegendskill.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Starting with an empty loadingFilename lets a load of any name start after
                // creation.
                loadingFilename = "";
            }
        }
		if (updaterReceiver == null) {
			// The updater reports downloads that were recorded into a cache file other than the
			// current one.
			IntentFilter filter = new IntentFilter("com.evteza.ringtonemobilelegendskill.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.evteza.ringtonemobilelegendskill.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.evteza.ringtonemobilelegendskill.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
				broadcastManager.registerReceiver(updaterReceiver, filter);
		}
	}

	@Override
	public void onDestroy() {
		// Receivers are removed before the final save and before the map is detached, so no helper
		// result reaches a map that is being released.
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
		// Runs while cacheMap is still set, because startSave returns without doing anything when
		// the map is null.
		saveIfChanged();
		if (cacheMap != null) {
			// The map can stay in the static registry after this service is gone, so its listeners
			// are cleared to stop it calling back into this instance.
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;
		super.onDestroy();
	}

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Each start intent carries one of the AudioCache actions. Any other action matches no
		// branch and only the return value applies.
		String action = intent.getAction();
		// START only brings the service up; onCreate has already registered the receivers and
		// prepared the map.
		if (action.equals("com.evteza.ringtonemobilelegendskill.AudioCache.action.START")) {
			// Nothing to do
		}
		else if (action.equals("com.evteza.ringtonemobilelegendskill.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.evteza.ringtonemobilelegendskill.extra.FILENAME");
            // A missing or empty FILENAME extra falls back to the current cache file. If both are
            // empty, startSave ignores the request.
            if ((filename == null || filename.length() == 0)
                    && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED set, the save is skipped unless activity was recorded after the
            // last confirmed save.
            boolean skipIfNotChanged = intent.getBooleanExtra("com.evteza.ringtonemobilelegendskill.extra.ONLY_IF_CHANGED", false);
            if (!skipIfNotChanged || isChangedSinceSave())
                saveCache(filename);
		}
		else if (action.equals("com.evteza.ringtonemobilelegendskill.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.evteza.ringtonemobilelegendskill.extra.FILENAME");
			if ((filename == null || filename.length() == 0)
                    && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // startLoad ignores an empty name and a name that is already loading.
            startLoad(filename);
		}
		else if (action.equals("com.evteza.ringtonemobilelegendskill.AudioCache.action.SET_ITEM")) {
			// Nothing to do
		}
		else if (action.equals("com.evteza.ringtonemobilelegendskill.AudioCache.action.DOWNLOAD")) {
			// The extras map one to one onto downloadWithAutoplay's arguments; OVERWRITE becomes
			// its overwrite flag.
			String fromUri = intent.getStringExtra("com.evteza.ringtonemobilelegendskill.extra.FROM_URI");
			boolean force = intent.getBooleanExtra("com.evteza.ringtonemobilelegendskill.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.evteza.ringtonemobilelegendskill.extra.AUTOPLAY", false);
			PendingIntent pendingAutoplayIntent = intent.getParcelableExtra("com.evteza.ringtonemobilelegendskill.extra.AUTOPLAY_INTENT");
			downloadWithAutoplay(fromUri, force, autoplay, pendingAutoplayIntent);
		}
		else if (action.equals("com.evteza.ringtonemobilelegendskill.AudioCache.action.DELETE")) {
			String fromUri = intent.getStringExtra("com.evteza.ringtonemobilelegendskill.extra.FROM_URI");
			// delete does nothing for an empty key, an uncached key, or when storage is
			// unavailable.
			delete(fromUri);
		}
		// Not sticky: if the system kills the service, it is not recreated until a new start
		// request arrives.
		return Service.START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Turns the map's delete outcomes into DELETED broadcasts, or into ERROR broadcasts whose
	 * message names the file path.
	 */
	private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
		@Override
		public void onDeleteResult(String key, String filePath, boolean success) {
			if (success)
                broadcastDeleted(key, filePath);
			else
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
		}
	};

	/**
	 * Every status change counts as activity, so the next change check sees the cache as unsaved.
	 * The change is then broadcast with the status name and key, and passed to the optional
	 * listener.
	 */
	private CacheStatusListener statusListener = new CacheStatusListener() {
		@Override
		public void onStatusChanged(String key, CacheStatus status) {
            lastActivityTime = System.currentTimeMillis();
            Intent statusIntent = new Intent();
            statusIntent.setAction("com.evteza.ringtonemobilelegendskill.AudioCache.broadcast.STATUS_CHANGE");
            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
            statusIntent.putExtra("com.evteza.ringtonemobilelegendskill.extra.STATUS", status.name());
            statusIntent.putExtra("com.evteza.ringtonemobilelegendskill.extra.FILE", key);
            broadcastManager.sendBroadcast(statusIntent);
            if (listener != null)
                listener.onStatusChanged(key, status);
		}
	};

    /**
     * A null map removes the entry, so the same method both registers and unregisters. Empty or
     * null filenames are ignored.
     */
    public static void registerCacheMap(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() == 0)
            return;
        if (cacheMaps == null)
            cacheMaps = new ConcurrentHashMap<>();
        if (cacheMaps != null) {
            if (map != null)
                cacheMaps.put(filename, map);
            else
                cacheMaps.remove(filename);
        }
    }

    /**
     * Returns null for an empty name, an unknown name, or before any map has been registered.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename == null || filename.length() == 0 || cacheMaps == null)
            return null;
        return cacheMaps.get(filename);
    }

    /* package */ static boolean isNotFound(Context context, String filename) {
        // filename must not be null here. An empty filename always reads as found.
        if (filename.length() > 0) {
            // Flags are kept in the private preferences file "AudioCacheService" under "notfound_"
            // plus the filename; for a file "cache2" the key is "notfound_cache2".
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null)
                return prefs.getBoolean("notfound_" + filename, false);
        }
        return false;
    }

    /**
     * Sets the flag that isNotFound reads. apply() writes to disk in the background and does not
     * report failure.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() == 0)
            return;
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + filename, true);
                editor.apply();
            }
        }
    }

    /**
     * A strict comparison, so equal timestamps count as saved.
     */
    private boolean isChangedSinceSave() {
        return (lastActivityTime > lastSavedTime);
    }

	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			// Ongoing and alert-once: the notification cannot be swiped away while downloads run,
			// and progress updates do not make sound again.
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Saves only the current cache, under currentFilename, and only when activity is newer than
	 * the last confirmed save.
	 */
	private void saveIfChanged() {
		// Ensure only saved if necessary
		//
		if (isChangedSinceSave()) {
			startSave(currentFilename, cacheMap);
		}
	}

	/**
	 * Three guards: no name, no map, or this name already being saved. Any of them returns without
	 * starting anything.
	 */
	private void startSave(String filename, AudioCacheMap cacheMap) {
		if (filename == null || filename.length() == 0)
			return;
		if (cacheMap == null)
			return;
		if (filename.equals(savingFilename))
			return;
		Intent intent = new Intent(this, AudioCacheSaver.class);
        // The map is registered under the filename before the saver starts, so it can be found by
        // that name while the save runs.
        registerCacheMap(filename, cacheMap);
        intent.putExtra("com.evteza.ringtonemobilelegendskill.extra.FILENAME", filename);
		savingFilename = filename;
		savingStartedTime = System.currentTimeMillis();
		// Started as a foreground service, which on Android O and later obliges the saver to call
		// startForeground soon after it starts.
		ContextCompat.startForegroundService(this, intent);
	}

	final void saveCache(String filename)
	{
		// Saves the current map under whatever filename is given, which need not be
		// currentFilename.
		startSave(filename, cacheMap);
	}

    final void startLoad(String filename)
    {
        if (filename == null || filename.length() == 0)
            return;
        if (filename.equals(loadingFilename))
            return;
        // The loader runs as a plain started service and reports back through the loader
        // receiver's broadcasts.
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.evteza.ringtonemobilelegendskill.extra.FILENAME", filename);
        loadingFilename = filename;
        startService(intent);
        // A queued load of the same file is dropped, because it is now running.
        if (filename.equals(queuedFilename))
            queuedFilename = "";
    }

    final void switchCache(String filename, boolean merge)
    {
        // If no map is registered, an empty map becomes current and is registered at once; the
        // load fills it later. Its LOADED result calls this method again, which then finds the
        // registered map.
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            this.cacheMap = new AudioCacheMap(mapListener);
            this.cacheMap.statusListener = statusListener;
            registerCacheMap(filename, this.cacheMap);
            // The cache is not in memory yet, so load it from its file
            startLoad(filename);
        }
        else {
            // A registered map takes over this service's listeners before it becomes current.
            map.deleteListener = mapListener;
            map.statusListener = statusListener;
            if (merge) {
                // When merging, the previous current map's items go into the incoming map. Merging
                // a map into itself is skipped.
                if (this.cacheMap != null && map != this.cacheMap) {
                    // This is the "merge cache" functionality
                    //
                    map.mergeFrom(this.cacheMap);
                }
            }
            this.cacheMap = map;
        }
        // currentFilename changes in both branches, so later saves and download tags use the new
        // file.
        currentFilename = filename;
    }

    /**
     * Stops the map of filename reporting to this service. The map stays registered, so a save
     * that is still running keeps finding it through getCacheMap.
     */
    final void unloadCache(String filename)
    {
        // Falls back to the current map when filename has no registered map.
        AudioCacheMap map = getCacheMap(filename);
        if (map == null)
            map = cacheMap;
        if (map != null) {
            map.statusListener = null;
            map.deleteListener = null;
        }
    }

    // == CacheControl ==================================================

    final boolean isPendingDownload(String key) {
        // Safe with a null key or while no download is pending.
        return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
    }

    public final boolean isCached(String key) {
        // These queries and setters fall back to defaults when there is no current map: false, an
        // empty path or CacheItem.empty(), and setters do nothing.
        return (cacheMap != null ? cacheMap.isCached(key) : false);
    }

	public final String getCachePath(String key) {
		return (cacheMap != null ? cacheMap.getCachePath(key) : "");
    }

    public final boolean hasItem(String key) {
        return (cacheMap != null ? cacheMap.hasItem(key) : false);
    }

    public final CacheItem getItem(String key) {
        return (cacheMap != null ? cacheMap.getItem(key) : CacheItem.empty());
    }

    public final void setProgress(String key, int progress) {
        if (cacheMap != null)
            cacheMap.setProgress(key, progress);
    }

    public final void setPinned(String key, boolean isPinned) {
        if (cacheMap != null)
            cacheMap.setPinned(key, isPinned);
    }

    public final void setStatus(String key, CacheStatus status) {
        if (cacheMap != null)
            cacheMap.setStatus(key, status);
    }

    private void addPendingDownload(String key) {
		// Created on first use; addPendingDownload and the DOWNLOADING handler both add to it.
		if (pendingDownloads == null)
			pendingDownloads = new ArraySet<>();
		pendingDownloads.add(key);
	}

    public final boolean download(String key) {
        // A plain download: no overwrite, no autoplay and no autoplay intent.
        return downloadWithAutoplay(key, false, false, null);
    }

    public final boolean downloadWithAutoplay(String key, boolean overwrite, boolean autoplay, PendingIntent pendingAutoplayIntent) {
        // Returns true without doing anything when the key is already pending. Otherwise it
        // returns true when the file is already cached on disk or a download was started, and
        // false for no map, an empty key or unavailable storage.
        if (isPendingDownload(key))
            return true;
        boolean result = false;
        if (cacheMap != null) {
            if (key != null && key.length() > 0) {
                // Figure if not already in cache...
                //
                if (!overwrite) {
                    // A cached entry counts only while its file still exists. If the file is gone,
                    // the key is downloaded again to a new path.
                    if (cacheMap.isCached(key)) {
                        String path = cacheMap.getCachePath(key);
                        File file = new File(path);
                        if (file.exists()) {
                            // Marks the item READY, then sends ALREADY_IN_CACHE with the existing
                            // path instead of downloading.
                            cacheMap.setStatus(key, CacheStatus.READY);
                            Intent intent = new Intent();
                            intent.setAction("com.evteza.ringtonemobilelegendskill.AudioCache.broadcast.ALREADY_IN_CACHE");
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.putExtra("com.evteza.ringtonemobilelegendskill.extra.FROM_URI", key);
                            intent.putExtra("com.evteza.ringtonemobilelegendskill.extra.TO_PATH", path);
                            broadcastManager.sendBroadcast(intent);
                            return true;
                        }
                    }
                }
                if (!StorageChecker.isAvailable())
                    return result;
            	// QUEUED is set before the path is created, and the status listener broadcasts it.
            	cacheMap.setStatus(key, CacheStatus.QUEUED);
                // Start a download to a new cache path
                //
                String cacheDir = cacheMap.getCacheDir();
				File file = new File(cacheDir);
				// Creates the cache directory and any parents. Its result is not checked; it is
				// false when the directory already exists.
				file.mkdirs();
                // The map records a fresh temporary path for the key, and that same path is read
                // back and sent to the downloader as TO_PATH.
                String filePath = cacheMap.createTempPath(key);
                cacheMap.setPath(key, filePath);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.evteza.ringtonemobilelegendskill.extra.FROM_URI", key);
                downloadIntent.putExtra("com.evteza.ringtonemobilelegendskill.extra.TO_PATH", cacheMap.getCachePath(key));
                downloadIntent.putExtra("com.evteza.ringtonemobilelegendskill.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.evteza.ringtonemobilelegendskill.extra.AUTOPLAY", autoplay);
                // Tags the download with the current cache file. The receivers compare this tag
                // with currentFilename when results arrive, so a result can be matched even after
                // the cache has been switched.
                downloadIntent.putExtra("com.evteza.ringtonemobilelegendskill.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloadIntent.putExtra("com.evteza.ringtonemobilelegendskill.extra.TIMESTAMP", System.currentTimeMillis());
                if (pendingAutoplayIntent != null)
                    downloadIntent.putExtra("com.evteza.ringtonemobilelegendskill.extra.AUTOPLAY_INTENT", pendingAutoplayIntent);
                // The downloader is always told not to overwrite. The overwrite argument only
                // decides whether the already-cached check above runs.
                downloadIntent.putExtra("com.evteza.ringtonemobilelegendskill.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                // text/html is listed as a MIME type the downloader is told not to accept for this
                // audio download.
                downloadIntent.putStringArrayListExtra("com.evteza.ringtonemobilelegendskill.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                Notification firstNotification = getNotificationBuilder().setContentText("").build();
                // Each download started counts as one active download. The receivers
                // decrement the count and leave foreground when it reaches zero.
                ++activeDownloads;
                // Uses the same notification id as the progress updates, so each notify call
                // replaces this foreground notification.
                startForeground(R.id.audio_download_notification, firstNotification);
                startService(downloadIntent);
				// The key becomes pending only after the download service has been started.
				addPendingDownload(key);
                result = true;
            }
        }
        return result;
    }

    public final boolean delete(String key) {
        // Returns true whenever the key is cached and storage is available, even with an empty
        // path. Otherwise it returns false.
        if (cacheMap != null && key != null && key.length() > 0 && StorageChecker.isAvailable()) {
            if (cacheMap.isCached(key)) {
                final String path = cacheMap.getCachePath(key);
                if (path != null && path.length() > 0) {
                    // Captures the current map, so the callback updates the map that was current
                    // when deletion began even if the service switches caches meanwhile.
                    final AudioCacheMap map = cacheMap;
                    File file = new File(path);
                    if (file.exists()) {
                        // Deletion runs in the background. The map is updated in the callback,
                        // after this method has already returned true, and even after onDestroy.
                        new FileDeleteTask(new DeleteCallback() {
                            @Override
                            public void onDeleted(boolean success) {
                                if (success) {
                                    // After a successful delete the item is unpinned and set back
                                    // to READY, then DELETED is broadcast.
                                    map.setPinned(key, false);
                                    map.setStatus(key, CacheStatus.READY);
                                    broadcastDeleted(key, path);
                                } else {
                                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }).execute(path);
                        return true;
                    }
                    else {
                        // Already not available on disk...
                        //
                        cacheMap.setPinned(key, false);
                        cacheMap.setStatus(key, CacheStatus.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Optional extra receiver of status changes; when it is null, only the broadcast is sent.
     */
    private CacheStatusListener listener;

    // == Receivers =========================================================

    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Each downloader broadcast is handled only when the key belongs to this cache: either
            // its AUDIO_CACHE_FILENAME equals currentFilename, or the current map already has the
            // key.
            String action = intent.getAction();

            boolean isAudioCache = false;
            String audioCacheFileName = intent.getStringExtra("com.evteza.ringtonemobilelegendskill.extra.AUDIO_CACHE_FILENAME");
            // Without a tag, isAudioCache stays false and only the hasItem test applies.
            if (audioCacheFileName != null) {
                isAudioCache = audioCacheFileName.equals(currentFilename);
            }

            if ("com.evteza.ringtonemobilelegendskill.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.evteza.ringtonemobilelegendskill.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Keep strictly to this cache only
                    if (isAudioCache || cacheMap.hasItem(fromUri)) {
                        String filePath = intent.getStringExtra("com.evteza.ringtonemobilelegendskill.extra.TO_PATH");

                        cacheMap.setStatus(fromUri, CacheStatus.DOWNLOADING);
                        // Adding the key here as well means later finish, cancel and error
                        // broadcasts for it count it as pending and lower activeDownloads.
                        addPendingDownload(fromUri);
                        Intent statusIntent = new Intent();
                        statusIntent.setAction("com.evteza.ringtonemobilelegendskill.AudioCache.broadcast.DOWNLOADING");
                        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        statusIntent.putExtra("com.evteza.ringtonemobilelegendskill.extra.FROM_URI", fromUri);
                        statusIntent.putExtra("com.evteza.ringtonemobilelegendskill.extra.TO_PATH", filePath);
                        broadcastManager.sendBroadcast(statusIntent);
                    }
                }
            }
            // DOWNLOADED is checked with a separate if, not an else, but its action string differs
            // from DOWNLOADING, so at most one of the two runs.
            if ("com.evteza.ringtonemobilelegendskill.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.evteza.ringtonemobilelegendskill.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0)
                    return;
                // Keep strictly to this cache only
                if (isAudioCache || cacheMap.hasItem(fromUri)) {
                    String filePath = intent.getStringExtra("com.evteza.ringtonemobilelegendskill.extra.TO_PATH");
                    boolean isPending = false;

                    // Downloaded items are pinned. The DOWNLOADED status fires the status
                    // listener, which marks the cache as changed.
                    cacheMap.setPinned(fromUri, true);
                    cacheMap.setStatus(fromUri, CacheStatus.DOWNLOADED);
                    boolean autoPlay = intent.getBooleanExtra("com.evteza.ringtonemobilelegendskill.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent pendingAutoplayIntent = intent.getParcelableExtra("com.evteza.ringtonemobilelegendskill.extra.AUTOPLAY_INTENT");
                        if (pendingAutoplayIntent != null) {
                            try {
                                // Sending the autoplay intent asks its creator to play the file.
                                // If the intent was cancelled, playback is skipped.
                                pendingAutoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Autoplay is skipped if the intent was cancelled
                            }
                        }
                    }
                    // Must run before the key is removed below, because isPendingDownload reads
                    // pendingDownloads.
                    if (isAudioCache || isPendingDownload(fromUri))
                        isPending = true;
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    broadcastDownloaded(fromUri, filePath);
                    if (isPending) {
                        // Example: after two started downloads activeDownloads is 2. The first
                        // DOWNLOADED leaves 1 and stays in the foreground; the second reaches 0,
                        // saves if changed and removes the notification.
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // Not the current cache: let the updater record the download in its cache file
                //
                if (!isAudioCache) {
                    // Cache file name, key and path must all be non-empty before the download is
                    // handed to the updater.
                    String filePath = intent.getStringExtra("com.evteza.ringtonemobilelegendskill.extra.TO_PATH");
                    if (audioCacheFileName != null && !audioCacheFileName.isEmpty() &&
                            fromUri != null && !fromUri.isEmpty() &&
                            filePath != null && !filePath.isEmpty()) {
                        Intent updaterIntent = new Intent("com.evteza.ringtonemobilelegendskill.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null, getApplicationContext(), AudioCacheUpdater.class);
                        // Copy extras ...
                        if (intent != null) {
                            // Copies all downloader extras, including AUTOPLAY and
                            // AUTOPLAY_INTENT. The explicit extras below are written afterwards,
                            // so they override any copied value with the same name.
                            updaterIntent.putExtras(intent.getExtras());
                        }
                        updaterIntent.putExtra("com.evteza.ringtonemobilelegendskill.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
                        updaterIntent.putExtra("com.evteza.ringtonemobilelegendskill.extra.KEY", fromUri);
                        updaterIntent.putExtra("com.evteza.ringtonemobilelegendskill.extra.PATH", filePath);
                        // Started in the foreground, so on Android O and later the updater must
                        // call startForeground soon after it starts.
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
            }
            else if ("com.evteza.ringtonemobilelegendskill.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.evteza.ringtonemobilelegendskill.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					// Keep strictly to this cache only
					if (isAudioCache || cacheMap.hasItem(fromUri)) {
                        // Byte counts are longs but setProgress takes ints, so both are cast. A
                        // total of 0 comes from a missing extra.
                        long progress = intent.getLongExtra("com.evteza.ringtonemobilelegendskill.extra.PROGRESS_BYTES", 0);
                        long filesize = intent.getLongExtra("com.evteza.ringtonemobilelegendskill.extra.TOTAL_BYTES", 0);
                        String filename = intent.getStringExtra("com.evteza.ringtonemobilelegendskill.extra.TO_PATH");
                        if (filename == null)
                            filename = "";
                        else {
                            // Strip the directory part, with either separator
                            //
                            int pos = filename.lastIndexOf('/');
                            if (pos < 0)
                                pos = filename.lastIndexOf('\\');
                            if (pos >= 0)
                                filename = filename.substring(pos + 1);
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int)filesize, (int)progress, false)
                                .build();
                        // Same id as startForeground, so this updates the foreground notification
                        // in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.evteza.ringtonemobilelegendskill.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.evteza.ringtonemobilelegendskill.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Keep strictly to this cache only
                    if (isAudioCache || cacheMap.hasItem(fromUri)) {
                        boolean isPending = false;
                        // The key is marked CANCELLED even when it is not pending. Only pending
                        // keys lower the download count.
                        cacheMap.setStatus(fromUri, CacheStatus.CANCELLED);
                        if (isAudioCache || isPendingDownload(fromUri))
                            isPending = true;
                        if (isPending) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
			}
			else if ("com.evteza.ringtonemobilelegendskill.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.evteza.ringtonemobilelegendskill.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					// Keep strictly to this cache only
					if (isAudioCache || cacheMap.hasItem(fromUri)) {
						boolean isPending = false;
						cacheMap.setStatus(fromUri, CacheStatus.ERROR);
						String errorMessage = intent.getStringExtra("com.evteza.ringtonemobilelegendskill.extra.ERROR_MESSAGE");
                        // A non-empty message is forwarded with the key; otherwise a generic ERROR
                        // with an empty FILE is sent.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent statusIntent = new Intent();
                            statusIntent.setAction("com.evteza.ringtonemobilelegendskill.AudioCache.broadcast.ERROR");
                            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            statusIntent.putExtra("com.evteza.ringtonemobilelegendskill.extra.ERROR_MESSAGE", errorMessage);
                            statusIntent.putExtra("com.evteza.ringtonemobilelegendskill.extra.FILE", fromUri);
                            broadcastManager.sendBroadcast(statusIntent);
                        }
                        else
                            broadcastError();
                        // Same ending as for a cancel: remove the key and lower the count, saving
                        // and leaving the foreground at zero.
                        if (isAudioCache || isPendingDownload(fromUri))
                            isPending = true;
                        if (isPending) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Saver results count only for the name in savingFilename; a result for any other name
			// is dropped.
			String action = intent.getAction();
			if ("com.evteza.ringtonemobilelegendskill.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fileName = intent.getStringExtra("com.evteza.ringtonemobilelegendskill.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFilename)) {
                    // Changes made after the save started still count as unsaved.
                    lastSavedTime = savingStartedTime;
                    Intent statusIntent = new Intent();
					statusIntent.setAction("com.evteza.ringtonemobilelegendskill.AudioCache.broadcast.SAVED");
					statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
					statusIntent.putExtra("com.evteza.ringtonemobilelegendskill.extra.FILENAME", fileName);
					broadcastManager.sendBroadcast(statusIntent);
                    // Cleared so that a new save of the same file can start.
                    savingFilename = "";
                    // Any queued load starts only after the save ends, whatever its outcome.
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoad(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.evteza.ringtonemobilelegendskill.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.evteza.ringtonemobilelegendskill.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFilename)) {
                    // A cancelled save leaves lastSavedTime unchanged, so the cache still counts
                    // as changed.
                    broadcastCancelled(fileName);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoad(queuedFilename);
                        queuedFilename = "";
                    }
                }
			}
			else if ("com.evteza.ringtonemobilelegendskill.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.evteza.ringtonemobilelegendskill.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFilename)) {
                    // A failed save likewise keeps the cache marked as changed and sends a generic
                    // ERROR.
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoad(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
		}
	}

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // LOADED either merges a loaded file into the current cache (MERGE_AND_DELETE) or
            // completes a load of the current file. A LOADED for any other name is ignored.
            String action = intent.getAction();
            if ("com.evteza.ringtonemobilelegendskill.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.evteza.ringtonemobilelegendskill.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    if (intent.getBooleanExtra("com.evteza.ringtonemobilelegendskill.extra.MERGE_AND_DELETE", false)) {
                        // A loaded cache other than the current one takes over the current
                        // cache's items and becomes the current cache; its file is deleted
                        //
                        boolean performedBackgroundMerge = false;
                        // Only a file other than the current one is merged; a merge result for the
                        // current file does nothing.
                        if (!fileName.equals(currentFilename)) {
                            // The loaded map must be in the registry. If it is absent, nothing
                            // changes and no LOADED is broadcast.
                            AudioCacheMap map = getCacheMap(fileName);
                            if (map != null) {
                                map.deleteListener = mapListener;
                                map.statusListener = statusListener;
                                if (map != cacheMap) {
                                    if (cacheMap != null) {
                                        // This is the "merge cache" functionality
                                        //
                                        map.mergeFrom(cacheMap);
                                    }
                                }
                                cacheMap = map;
                                // The merged map is registered under currentFilename, so later
                                // saves of the current file find it.
                                registerCacheMap(currentFilename, cacheMap);
                                // Resolves the name inside the app's private files directory,
                                // where the merged file is deleted in the background.
                                File f = getFileStreamPath(fileName);
                                String filePath = f.getAbsolutePath();
                                if (f.exists()) {
                                    new FileDeleteTask(new DeleteCallback() {
                                        @Override
                                        public void onDeleted(boolean success) {
                                            // The result is not needed
                                        }
                                    }).execute(filePath);
                                }
                                // The merged file is flagged as not found in preferences and
                                // removed from the registry.
                                markNotFound(AudioCacheService.this, fileName);
                                registerCacheMap(fileName, null);
                                performedBackgroundMerge = true;
                            }
                        }
                        if (performedBackgroundMerge) {
                            // Marks activity so the merged result counts as unsaved.
                            lastActivityTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    }
                    else if (fileName.equals(currentFilename)) {
                        // DIRECTLY LOADED INTO CURRENT CACHE
                        //
                        switchCache(fileName, true);
                        if (fileName.equals(queuedFilename))
                            queuedFilename = "";
                        lastActivityTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        // Cleared only on this branch; the merge branch leaves loadingFilename as
                        // it was.
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.evteza.ringtonemobilelegendskill.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.evteza.ringtonemobilelegendskill.extra.FILENAME");
                // Ignored unless it matches the load in flight.
                if (fileName != null && fileName.equals(loadingFilename)) {
                    broadcastCancelled(fileName);
                    loadingFilename = "";
                }
            }
            else if ("com.evteza.ringtonemobilelegendskill.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.evteza.ringtonemobilelegendskill.extra.FILENAME");
                // During a merge, a missing file is only flagged. Otherwise it is reported as a
                // generic error for the matching load.
                if (intent.getBooleanExtra("com.evteza.ringtonemobilelegendskill.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                }
                else {
                    if (fileName != null && fileName.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.evteza.ringtonemobilelegendskill.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.evteza.ringtonemobilelegendskill.extra.FILENAME");
                // Errors during a merge are ignored. Otherwise they end the matching load with a
                // generic error.
                if (!intent.getBooleanExtra("com.evteza.ringtonemobilelegendskill.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null && fileName.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The updater's SAVED result does the same job for another cache file as DOWNLOADED
			// does for the current one: autoplay, then a DOWNLOADED broadcast. The count drops
			// only when the key is pending here.
			String action = intent.getAction();
			if ("com.evteza.ringtonemobilelegendskill.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.evteza.ringtonemobilelegendskill.extra.KEY");
                if (key != null && key.length() > 0) {
					String filePath = intent.getStringExtra("com.evteza.ringtonemobilelegendskill.extra.PATH");
                    boolean autoPlay = intent.getBooleanExtra("com.evteza.ringtonemobilelegendskill.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent pendingAutoplayIntent = intent.getParcelableExtra("com.evteza.ringtonemobilelegendskill.extra.AUTOPLAY_INTENT");
                        if (pendingAutoplayIntent != null) {
                            try {
                                pendingAutoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Autoplay is skipped if the intent was cancelled
                            }
                        }
                    }
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(key, filePath);
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        // Keys not pending in this instance still announce DOWNLOADED.
                        broadcastDownloaded(key, filePath);
                    }
                }
            }
            else if ("com.evteza.ringtonemobilelegendskill.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.evteza.ringtonemobilelegendskill.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Cancel and error results only settle the pending count; no AudioCache
                    // broadcast is sent for them.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
			}
			else if ("com.evteza.ringtonemobilelegendskill.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.evteza.ringtonemobilelegendskill.extra.KEY");
				if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
				}
			}
		}
	}

    // == Broadcast handlers ==============================================

    final void broadcastError() {
        // FILE is an empty string, so listeners cannot tie this error to an item or file.
        Intent intent = new Intent();
        intent.setAction("com.evteza.ringtonemobilelegendskill.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evteza.ringtonemobilelegendskill.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike broadcastError, carries a readable message and the key or file it concerns.
     */
    final void broadcastErrorMessage(String filename, String message) {
        Intent intent = new Intent();
        intent.setAction("com.evteza.ringtonemobilelegendskill.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evteza.ringtonemobilelegendskill.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.evteza.ringtonemobilelegendskill.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent both for downloads into the current cache and for those recorded by the updater.
     */
    final void broadcastDownloaded(String fromUri, String filePath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.evteza.ringtonemobilelegendskill.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.evteza.ringtonemobilelegendskill.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.evteza.ringtonemobilelegendskill.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Used for cancelled saves and loads; the extra names the cache file, not an item key.
     */
    final void broadcastCancelled(String fileName) {
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.evteza.ringtonemobilelegendskill.AudioCache.broadcast.CANCELLED");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.evteza.ringtonemobilelegendskill.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(statusIntent);
    }

    /**
     * Carries the key and the path of the file that was removed.
     */
    final void broadcastDeleted(String fromUri, String filePath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.evteza.ringtonemobilelegendskill.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.evteza.ringtonemobilelegendskill.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.evteza.ringtonemobilelegendskill.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent after a direct load or a merge, with the loaded file's name.
     */
    final void broadcastLoaded(String fileName) {
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.evteza.ringtonemobilelegendskill.AudioCache.broadcast.LOADED");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.evteza.ringtonemobilelegendskill.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(statusIntent);
    }

}
