/*
 * Runs playlist work on an IntentService worker thread, driven by LOAD, EXPAND, SAVE and CANCEL
 * action intents. The static currentPlaylist is the shared state. LOAD sets it, EXPAND reads it
 * and replaces it with the expanded result, and SAVE writes it to a private file, so EXPAND and
 * SAVE need a prior LOAD or setCurrentPlaylist. Each step records a PlaylistStatus both in a field
 * and in SharedPreferences, which the static helpers read. Results go out as local broadcasts
 * through the LocalBroadcastManager obtained in onCreate. CANCEL is caught in onStartCommand on
 * the main thread and sets flags that the worker checks after its load or build finishes.
 */
package com.evteza.ringtonemobilelegendskill;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio365860_PlaylistManager
    extends IntentService
{
    /**
     * Written on the main thread by onStartCommand and read on the worker thread. It is never
     * cleared, so after a CANCEL every later LOAD or EXPAND handled by this instance ends as
     * cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    /**
     * Static, so it outlives each service instance and is shared with the static accessors and
     * with AudioService callers.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Replaced for each operation and kept in a field so onStartCommand and onDestroy can mark it
     * cancelled from the main thread.
     */
    private volatile Playlist.Storage playlistLoader;
    private volatile Playlist.Expander playlistExpander;
    /**
     * In-memory copy of the persisted status; broadcastError and the not-loaded broadcast read it
     * for their STATUS extra.
     */
    private volatile PlaylistStatus status;

    public Audio365860_PlaylistManager()
    {
        super("Audio365860_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * The intent targets this class explicitly. A max age of 0 turns off the staleness check in
     * loadPlaylist, so a saved playlist of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio365860_PlaylistManager.class);
        intent.putExtra("com.evteza.ringtonemobilelegendskill.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.evteza.ringtonemobilelegendskill.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the loaded playlist with status FRESH, or null with status STALE, NOT_FOUND,
     * ERROR_LOADING or unchanged on cancel. For example, with maxAgeMillis 86,400,000 (one day), a
     * playlist saved 25 hours ago is STALE; a savedAt in the future gives a negative age, which is
     * also STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        playlistLoader = new Playlist.Storage();
        Playlist playlist = null;
        if (playlistLoader == null) return null;
        PlaylistStatus failureStatus;
        try
        {
            // The time is taken before loading, so the age is measured from when the load began.
            long now = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            // A cancelled load returns null without changing the status, which stays at whatever
            // the caller set. A failed one sets ERROR_LOADING first.
            if (playlistLoader.state == Playlist.Storage.State.FAILED) setStatus(PlaylistStatus.ERROR_LOADING);
            if (playlistLoader.isCancelled() || playlistLoader.state == Playlist.Storage.State.FAILED) return null;
            long age = now - playlistLoader.savedAt;
            if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
            {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            playlist = new Playlist(playlistLoader, this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told before onHandleIntent stores the playlist in currentPlaylist
            // and broadcasts it.
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        }
        catch (FileNotFoundException e)
        {
            // FileNotFoundException is a subclass of IOException, so its catch must come first; a
            // missing file reports NOT_FOUND without a stack trace.
            failureStatus = PlaylistStatus.NOT_FOUND;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            failureStatus = PlaylistStatus.ERROR_LOADING;
        }
        // Only reached from a catch, where playlist is still null.
        setStatus(failureStatus);
        return playlist;
    }

    /**
     * Reads the same preferences file and key that setStatus writes, so both names must change
     * together. A stored name that is not a PlaylistStatus constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences("com.evteza.ringtonemobilelegendskill.Audio365860.PlaylistManager", MODE_PRIVATE);
        PlaylistStatus playlistStatus = defaultStatus;
        if (preferences != null)
        {
            playlistStatus = defaultStatus;
            if (preferences.contains("STATUS"))
            {
                playlistStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return playlistStatus;
    }

    /**
     * Lets other code set the playlist that a later EXPAND or SAVE works on, without a LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
     * broadcast. Success ends with SAVED and a PLAYLIST_SAVED broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.Storage(playlist);
            if (playlistLoader == null) return;
            try
            {
                Playlist.Storage storage = playlistLoader;
                // Marked RUNNING while writing; onDestroy leaves it alone because the status is
                // SAVING, so a save in progress is not flagged cancelled.
                storage.state = Playlist.Storage.State.RUNNING;
                DataOutputStream out = null;
                try
                {
                    // MODE_PRIVATE replaces any existing file with that name.
                    out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
                    storage.write(out);
                    storage.state = Playlist.Storage.State.DONE;
                }
                catch (IOException e)
                {
                    storage.state = Playlist.Storage.State.FAILED;
                    // The exception is rethrown to the outer catch, which reports ERROR_SAVING.
                    // The finally block still flushes and closes the stream, even if the flush fails.
                    throw e;
                }
                finally
                {
                    if (out != null)
                    {
                        try
                        {
                            // Flushing pushes the buffered bytes into the file before close.
                            out.flush();
                        }
                        finally
                        {
                            out.close();
                        }
                    }
                }
                // Only reached when the write, flush and close all succeeded.
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.evteza.ringtonemobilelegendskill.PlaylistManager.extra.FILENAME", filename);
                broadcaster.sendBroadcast(intent);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        // Reached for invalid arguments or after any IOException in the write, flush or close.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    // The status is also persisted so other components can query it without binding.
    private void setStatus(PlaylistStatus playlistStatus)
    {
        // The field is updated first because broadcastError reads it right after.
        status = playlistStatus;

        SharedPreferences preferences = getSharedPreferences("com.evteza.ringtonemobilelegendskill.Audio365860.PlaylistManager", MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("STATUS", playlistStatus.name());
                // commit writes synchronously on the worker thread, so a getStatus call from
                // another component sees the new value once this returns.
                editor.commit();
            }
        }
    }

    public static String getActionPrefix()
    {
        // Action names are built from this prefix; the CANCEL literal used below equals this
        // prefix plus "action.CANCEL". Extra keys use a separate prefix without the Audio365860
        // part.
        return "com.evteza.ringtonemobilelegendskill.Audio365860.PlaylistManager.";
    }

    /**
     * The STATUS extra is always present; filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evteza.ringtonemobilelegendskill.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
        {
            intent.putExtra("com.evteza.ringtonemobilelegendskill.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null)
        {
            intent.putExtra("com.evteza.ringtonemobilelegendskill.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status rather than the field, so they work from any
     * component without a service instance.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus playlistStatus = getStatus(context);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus playlistStatus = getStatus(context);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // All broadcasts go through this instance, so none can be sent before onCreate runs.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Marks an idle or running loader cancelled unless a save is under way, and cancels an
        // idle or running expander.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.state == Playlist.Storage.State.IDLE || playlistLoader.state == Playlist.Storage.State.RUNNING))
        {
            playlistLoader.state = Playlist.Storage.State.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.state == Playlist.Expander.State.IDLE || playlistExpander.state == Playlist.Expander.State.RUNNING))
        {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
        {
            return;
        }
        String action = intent.getAction();
        if ((getActionPrefix() + "action.LOAD").equals(action))
        {
            // LOADING is stored before validating the filename, so isLoadingOrExpanding reports
            // true from this point.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.evteza.ringtonemobilelegendskill.PlaylistManager.extra.FILENAME");
            // Without the extra the max age is one day (86,400,000 ms); createLoadIntent always
            // sets 0 instead.
            long maxAgeMillis = intent.getLongExtra("com.evteza.ringtonemobilelegendskill.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if (filename == null || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // Any cancellation flag wins over the load result, so a playlist that did load is
            // dropped and CANCELLED_LOADING is reported.
            if (cancelled || playlistLoader != null && playlistLoader.isCancelled() || playlistExpander != null && playlistExpander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null)
            {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Stored before the broadcast, so receivers calling getCurrentPlaylist see the new
                // playlist.
                currentPlaylist = playlist;
                loadedIntent.putExtra("com.evteza.ringtonemobilelegendskill.PlaylistManager.extra.FILENAME", filename);
                loadedIntent.putExtra("com.evteza.ringtonemobilelegendskill.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
                broadcaster.sendBroadcast(loadedIntent);
                return;
            } else
            {
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                notLoadedIntent.putExtra("com.evteza.ringtonemobilelegendskill.PlaylistManager.extra.STATUS", status.name());
                notLoadedIntent.putExtra("com.evteza.ringtonemobilelegendskill.PlaylistManager.extra.FILENAME", filename);
                broadcaster.sendBroadcast(notLoadedIntent);
                return;
            }
        }
        if ((getActionPrefix() + "action.EXPAND").equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            // Read once into a local so the whole expansion uses one playlist even if the static
            // field changes meanwhile.
            Playlist playlist = currentPlaylist;
            if (playlist == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = playlist.playlistId;
            // Each resource id defaults to 0 when absent; the caller must supply valid
            // string-array ids for all four.
            int filesResId = intent.getIntExtra("com.evteza.ringtonemobilelegendskill.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.evteza.ringtonemobilelegendskill.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.evteza.ringtonemobilelegendskill.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.evteza.ringtonemobilelegendskill.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra("com.evteza.ringtonemobilelegendskill.PlaylistManager.extra.FILENAME");
            boolean saveAfterExpanding;
            // Only an empty filename turns saving off. A null filename with SAVE_AFTER_EXPANDING
            // true still reaches savePlaylist, which then reports ERROR_SAVING.
            if ("".equals(filename))
            {
                saveAfterExpanding = false;
            } else
            {
                saveAfterExpanding = intent.getBooleanExtra("com.evteza.ringtonemobilelegendskill.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            }
            Playlist expanded;
            // A CANCEL that arrived before this point stops the expansion before any resources are
            // read.
            if (cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.playlistId);
                expanded = null;
                return;
            } else
            {
                Resources resources = getResources();
                if (resources != null)
                {
                    // The new expander takes the id and name, and the copies below add the source
                    // playlist's header, description, category and artwork before the tracks are
                    // built.
                    playlistExpander = new Playlist.Expander(playlist.playlistId, playlist.name);
                    if (playlistExpander != null)
                    {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        Playlist.Expander expander = playlistExpander;
                        expander.header = playlist.header;
                        expander.description = playlist.description;
                        expander.category = playlist.category;
                        expander.artwork = playlist.artwork;
                        expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    } else
                    {
                        expanded = null;
                    }
                } else
                {
                    expanded = null;
                }
            }
            // A cancel during the build wins over the result, even if a playlist was produced.
            if (playlistExpander != null && playlistExpander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (expanded == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            } else
            {
                // If a save follows, the status moves on to SAVING and then to SAVED or
                // ERROR_SAVING.
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the expanded playlist. currentPlaylist switches to it just
                // below.
                AudioService.onPlaylistExpanded(expanded);
                Intent expandedIntent = new Intent();
                expandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = expanded;
                expandedIntent.putExtra("com.evteza.ringtonemobilelegendskill.PlaylistManager.extra.PLAYLIST_ID", expanded.playlistId);
                broadcaster.sendBroadcast(expandedIntent);
                if (saveAfterExpanding)
                {
                    savePlaylist(expanded, filename);
                    return;
                }
            }
            return;
        }
        if ((getActionPrefix() + "action.SAVE").equals(action))
        {
            // SAVING is set even when currentPlaylist is null; savePlaylist then replaces it with
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra("com.evteza.ringtonemobilelegendskill.PlaylistManager.extra.FILENAME"));
            return;
        }
        // Cancelling is handled in onStartCommand; nothing is left to do here.
        if ("com.evteza.ringtonemobilelegendskill.Audio365860.PlaylistManager.action.CANCEL".equals(action))
        {
            return;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the main thread before the intent is queued, so a CANCEL takes effect while
        // an earlier LOAD or EXPAND is still running on the worker.
        if (intent != null && "com.evteza.ringtonemobilelegendskill.Audio365860.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;
            if (playlistLoader != null)
            {
                playlistLoader.state = Playlist.Storage.State.CANCELLED;
            }
            if (playlistExpander != null)
            {
                playlistExpander.cancel();
            }
            // Asks the service to stop; onDestroy then cancels any idle or running loader or
            // expander as well.
            stopSelf();
        }
        // The CANCEL intent is still queued by the superclass, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
