/*
 * Holds a screen's tracks and the current one, and moves through them in list or shuffled order
 * under the repeat rules. Builder makes a playlist straight from the resource track arrays.
 * Expander makes one while replacing .m3u entries with the tracks they list. Storage writes a
 * playlist as JSON and reads it back, and the Playlist(Storage, Context) constructor then copies
 * the result. position indexes items even when shuffled; shuffledItems only decides which item
 * comes next. The static appContext, set by Builder and by that constructor, is what Expander
 * opens asset lists through, so one of them must run before expanding.
 */
package com.evteza.ringtonemobilelegendskill;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

/**
 * The tracks of a list screen with their play order. position is the index in items of the
 * current track, -1 for none; with shuffle on, advance and previous step through shuffledItems.
 */
public class Playlist
{
	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum SourceType { AUTOMATIC }

	/** MANUAL is a tap on next; COMPLETED is the end of a track, where repeat applies. */
	public enum AdvanceReason { MANUAL, COMPLETED }

	/**
	 * Used for every read and write of list and JSON text, so saved files don't depend on the
	 * device's default charset.
	 */
	private static final Charset UTF8 = Charset.forName("UTF-8");
	/** The application context, for the assets that the expander reads. */
	static Context appContext;
	/**
	 * Made lazily by ensureInitialized and shared by every playlist's shuffle.
	 */
	private static Random random;

	public String playlistId;
	public String name;
	public String header;
	public String description;
	public String category;
	public String artwork;
	/** Folder in assets that asset tracks are relative to; empty for the assets' root. */
	public String folder = "";
	public String className;
	public SourceType sourceType = SourceType.AUTOMATIC;
	public ShuffleMode playMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	/**
	 * -1 means no current track; getCurrentIndex also gives -1 for an index past the end, e.g.
	 * after items shrink.
	 */
	public int position = -1;
	/**
	 * Carried through copyFrom and Storage unchanged; nothing here reads it.
	 */
	public int version;
	public ArrayList<AudioItem> items = new ArrayList<AudioItem>();
	/**
	 * Null until the first shuffle; order() rebuilds it when it is null or when its size no longer
	 * matches items.
	 */
	public ArrayList<AudioItem> shuffledItems;
	/**
	 * Not copied by copyFrom and not saved by Storage, so a restored playlist starts Stopped.
	 */
	public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

	/**
	 * Used by Builder, Expander and Storage, which fill in the fields themselves.
	 */
	Playlist() {}

	/** A playlist read back by storage. */
	Playlist(Storage storage, Context context)
	{
		appContext = context.getApplicationContext();
		// storage must have loaded a playlist first, because copyFrom reads every field of it.
		copyFrom(storage.playlist);
	}

	/**
	 * items gets its own list, so adding or removing tracks here leaves the other playlist's list
	 * alone, though the AudioItem objects are shared. shuffledItems is not copied, so the shuffle
	 * order is rebuilt on first use.
	 */
	private void copyFrom(Playlist other)
	{
		playlistId = other.playlistId;
		name = other.name;
		header = other.header;
		description = other.description;
		category = other.category;
		artwork = other.artwork;
		folder = other.folder;
		className = other.className;
		sourceType = other.sourceType;
		playMode = other.playMode;
		repeatMode = other.repeatMode;
		position = other.position;
		version = other.version;
		items = new ArrayList<AudioItem>(other.items);
	}

	static void ensureInitialized()
	{
		// The Random is made on first use and kept for the life of the process.
		if (random == null)
			random = new Random();
	}

	/** True when the track arrays hold an entry that lists other tracks (an .m3u list). */
	static boolean isExpandable(Context context)
	{
		// Checks only the files array, not the titles or types.
		for (String file : context.getResources().getStringArray(R.array.Audio365860_track_files))
			if (isTrackList(file))
				return true;
		return false;
	}

	private static boolean isTrackList(String file)
	{
		// The test ignores case, so "LIST.M3U" counts; a null entry is not a list.
		return file != null && file.toLowerCase().endsWith(".m3u");
	}

	/**
	 * A null items list counts as empty, so every index check below stays in range.
	 */
	public int getItemCount() { return items != null ? items.size() : 0; }

	public boolean isValidIndex(int index) { return index >= 0 && index < getItemCount(); }

	public AudioItem getItem(int index) { return isValidIndex(index) ? items.get(index) : null; }

	public int getCurrentIndex() { return isValidIndex(position) ? position : -1; }

	/**
	 * An out-of-range index clears the current track instead of throwing, e.g. setCurrentIndex(5)
	 * on three tracks gives -1.
	 */
	public void setCurrentIndex(int index) { position = isValidIndex(index) ? index : -1; }

	public AudioItem getCurrentItem() { return getItem(position); }

	/** The key under which the cache knows the track: its URL or asset path. */
	public String getItemUri(int index)
	{
		AudioItem item = getItem(index);
		return item != null ? item.url : null;
	}

	public boolean isPlayable(int index)
	{
		AudioItem item = getItem(index);
		// A track whose URL is null or empty can't be played.
		return item != null && item.url != null && item.url.length() > 0;
	}

	public boolean isSamePlaylist(Playlist other)
	{
		// Playlists without an id never match, not even each other.
		return other != null && playlistId != null && playlistId.equals(other.playlistId);
	}

	public void shuffle()
	{
		ensureInitialized();
		// Shuffles a copy, so items and position keep their order.
		shuffledItems = new ArrayList<AudioItem>(items);
		Collections.shuffle(shuffledItems, random);
	}

	/** The order that play follows: the shuffled one with shuffle on. */
	private ArrayList<AudioItem> order()
	{
		if (playMode == ShuffleMode.SHUFFLE)
		{
			// Rebuilds the shuffle when it is missing or when tracks were added or removed since,
			// e.g. 3 shuffled entries against 4 items.
			if (shuffledItems == null || shuffledItems.size() != getItemCount())
				shuffle();
			return shuffledItems;
		}
		return items;
	}

	/**
	 * Moves to the next track and returns false when there is none. At a track's end ONE_TRACK
	 * stays on it; past the last track only ALL_TRACKS wraps to the first.
	 */
	public boolean advance(AdvanceReason reason)
	{
		if (getItemCount() == 0)
			return false;
		// With no current track, the first of the play order starts, whatever the reason or repeat
		// mode.
		if (position == -1)
		{
			position = items.indexOf(order().get(0));
			return true;
		}
		// Only a finished track repeats itself; a manual next still moves on.
		if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK)
			return true;
		ArrayList<AudioItem> order = order();
		// Finds the current item's place in the play order and steps one on. Example: items
		// [A,B,C], shuffled [C,A,B], position 0 (A); A sits at 1 in the order, so next is 2, which
		// is B, and position becomes 1.
		int next = order.indexOf(items.get(position)) + 1;
		// Past the end, ALL_TRACKS wraps to the first of the order, while OFF and ONE_TRACK return
		// false and leave position unchanged.
		if (next >= order.size())
		{
			if (repeatMode != RepeatMode.ALL_TRACKS)
				return false;
			next = 0;
		}
		// Maps back to the index in items, which is what position holds.
		position = items.indexOf(order.get(next));
		return true;
	}

	/** Moves to the track before; from the first only ALL_TRACKS wraps to the last. */
	public boolean previous()
	{
		if (getItemCount() == 0)
			return false;
		ArrayList<AudioItem> order = order();
		// With no current track, previous starts at the first of the order, not the last.
		int previous = position == -1 ? 0 : order.indexOf(items.get(position)) - 1;
		// E.g. at the first of three tracks previous is -1, and with ALL_TRACKS it becomes 2, the
		// last.
		if (previous < 0)
		{
			if (repeatMode != RepeatMode.ALL_TRACKS)
				return false;
			previous = order.size() - 1;
		}
		position = items.indexOf(order.get(previous));
		return true;
	}

	/**
	 * files sets the count; a shorter titles, descriptions or types array gives "" for the missing
	 * entries, e.g. index 4 with three titles gets an empty title.
	 */
	private static void addTrack(ArrayList<AudioItem> items, String[] files, String[] titles, String[] descriptions, String[] types, int index)
	{
		items.add(new AudioItem(files[index],
				index < titles.length ? titles[index] : "",
				index < descriptions.length ? descriptions[index] : "",
				AudioItem.Source.fromType(index < types.length ? types[index] : "")));
	}

	/** Builds a playlist from the track arrays of the resources. */
	public static class Builder
	{
		public enum TrackSource { RESOURCES }

		public String playlistId;
		public SourceType sourceType = SourceType.AUTOMATIC;
		public ShuffleMode playMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String className;
		public TrackSource trackSource = TrackSource.RESOURCES;
		private final ArrayList<AudioItem> tracks = new ArrayList<AudioItem>();

		public Builder(Context context)
		{
			// Also sets the shared appContext that Expander reads.
			appContext = context.getApplicationContext();
		}

		public Builder setTracks(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			// Calling setTracks again replaces the tracks instead of adding to them.
			tracks.clear();
			for (int index = 0; index < files.length; ++index)
				addTrack(tracks, files, titles, descriptions, types, index);
			return this;
		}

		public Playlist build()
		{
			Playlist playlist = new Playlist();
			playlist.playlistId = playlistId;
			playlist.sourceType = sourceType;
			playlist.playMode = playMode;
			playlist.repeatMode = repeatMode;
			playlist.className = className;
			// A copy, so later setTracks calls don't change a playlist already built.
			playlist.items = new ArrayList<AudioItem>(tracks);
			// A shuffled playlist gets its order now rather than at its first advance.
			if (playMode == ShuffleMode.SHUFFLE)
				playlist.shuffle();
			return playlist;
		}
	}

	/**
	 * Turns the track arrays into a playlist, replacing each .m3u entry (in assets, or at a URL)
	 * by the tracks that it lists. Entries of a list are relative to the list's own folder.
	 */
	public static class Expander
	{
		public enum State { IDLE, RUNNING, DONE, CANCELLED }

		/**
		 * volatile, so a cancel from another thread is seen by the running loops in addTracks and
		 * expandList.
		 */
		public volatile State state = State.IDLE;
		public String header;
		public String description;
		public String category;
		public String artwork;
		private final String playlistId;
		private final String name;
		private final ArrayList<AudioItem> tracks = new ArrayList<AudioItem>();

		public Expander(String playlistId, String name)
		{
			this.playlistId = playlistId;
			this.name = name;
		}

		public void cancel() { state = State.CANCELLED; }

		public boolean isCancelled() { return state == State.CANCELLED; }

		public Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			// Only IDLE moves to RUNNING, so a cancelled expander stays cancelled and its loop
			// adds nothing.
			if (state == State.IDLE)
				state = State.RUNNING;
			// The cancel check runs before each entry, so a cancel stops the work between files.
			for (int index = 0; index < files.length && !isCancelled(); ++index)
			{
				if (!isTrackList(files[index]))
				{
					addTrack(tracks, files, titles, descriptions, types, index);
					continue;
				}
				// Every track that a list holds gets the list entry's source and description.
				AudioItem.Source source = AudioItem.Source.fromType(index < types.length ? types[index] : "");
				String description = index < descriptions.length ? descriptions[index] : "";
				try
				{
					expandList(files[index], source, description);
				}
				catch (IOException e)
				{
					// A list that can't be opened or read is skipped, and the entries around it
					// are still added.
					e.printStackTrace();
				}
			}
			return this;
		}

		private void expandList(String file, AudioItem.Source source, String description) throws IOException
		{
			// The list's folder including the slash, e.g. "lists/a.m3u" gives "lists/"; a list at
			// the root gives "".
			String base = file.substring(0, file.lastIndexOf('/') + 1);
			// Asset lists open through appContext; any other list is opened as a URL.
			InputStream in = source == AudioItem.Source.ASSET ? appContext.getAssets().open(file) : new URL(file).openStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, UTF8));
			try
			{
				String title = null;
				String line;
				while ((line = reader.readLine()) != null && !isCancelled())
				{
					line = line.trim();
					// The text after the first comma of an #EXTINF line titles the next track,
					// e.g. "#EXTINF:123,Intro" gives "Intro".
					if (line.startsWith("#EXTINF:"))
						title = line.substring(line.indexOf(',') + 1).trim();
					else if (line.length() > 0 && !line.startsWith("#"))
					{
						// Absolute URLs are kept, and a relative entry is joined to the list's
						// folder, e.g. "a.mp3" in "lists/" gives "lists/a.mp3".
						String url = line.contains("://") ? line : base + line;
						// Without an #EXTINF title, the file name becomes the title.
						String trackTitle = title != null ? title : url.substring(url.lastIndexOf('/') + 1);
						tracks.add(new AudioItem(url, trackTitle, description, source));
						// Reset, so each title applies to one track only.
						title = null;
					}
				}
			}
			finally
			{
				// Closes the reader and its stream even when reading throws.
				reader.close();
			}
		}

		/** The expanded playlist, or null once cancelled. */
		public Playlist build()
		{
			// Gives null when cancelled, even partway through the tracks.
			if (isCancelled())
				return null;
			// folder, the modes and className keep their defaults here.
			Playlist playlist = new Playlist();
			playlist.playlistId = playlistId;
			playlist.name = name;
			playlist.header = header;
			playlist.description = description;
			playlist.category = category;
			playlist.artwork = artwork;
			playlist.items = new ArrayList<AudioItem>(tracks);
			// DONE is set only when a playlist is handed out.
			state = State.DONE;
			return playlist;
		}
	}

	/** Reads and writes a playlist as JSON in the app's files, with the time it was saved. */
	public static class Storage
	{
		public enum State { IDLE, RUNNING, DONE, FAILED, CANCELLED }

		/**
		 * volatile for the same cross-thread cancel as in Expander.
		 */
		public volatile State state = State.IDLE;
		public long savedAt;
		/**
		 * Filled by load, or given to the constructor before write; Playlist(Storage, Context)
		 * copies it.
		 */
		Playlist playlist;

		public Storage() {}

		public Storage(Playlist playlist) { this.playlist = playlist; }

		public boolean isCancelled() { return state == State.CANCELLED; }

		public void load(Context context, String filename) throws IOException
		{
			state = State.RUNNING;
			InputStream in = context.openFileInput(filename);
			try
			{
				StringBuilder text = new StringBuilder();
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, UTF8));
				String line;
				// Cancel is checked for each line; a cancelled load returns with playlist
				// unchanged and state CANCELLED.
				while ((line = reader.readLine()) != null && !isCancelled())
					text.append(line).append('\n');
				if (isCancelled())
					return;
				// A parse failure, or an enum name that valueOf doesn't know, ends as FAILED and
				// an IOException naming the file.
				read(new JSONObject(text.toString()));
				state = State.DONE;
			}
			catch (JSONException | IllegalArgumentException e)
			{
				state = State.FAILED;
				throw new IOException("Unreadable playlist " + filename, e);
			}
			finally
			{
				// Closes the file on every path, including a cancelled return.
				in.close();
			}
		}

		private void read(JSONObject json) throws JSONException
		{
			// savedAt, playMode, repeatMode, position, version and items are required, and a
			// missing one throws JSONException; the other fields fall back to null or "".
			savedAt = json.getLong("savedAt");
			playlist = new Playlist();
			playlist.playlistId = json.optString("playlistId", null);
			playlist.name = json.optString("name", null);
			playlist.header = json.optString("header", null);
			playlist.description = json.optString("description", null);
			playlist.category = json.optString("category", null);
			playlist.artwork = json.optString("artwork", null);
			playlist.folder = json.optString("folder", "");
			playlist.className = json.optString("className", null);
			playlist.playMode = ShuffleMode.valueOf(json.getString("playMode"));
			playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			playlist.position = json.getInt("position");
			playlist.version = json.getInt("version");
			JSONArray tracks = json.getJSONArray("items");
			for (int index = 0; index < tracks.length(); ++index)
			{
				JSONObject track = tracks.getJSONObject(index);
				AudioItem item = new AudioItem(track.getString("url"), track.optString("title", ""),
						track.optString("description", ""), AudioItem.Source.valueOf(track.getString("source")));
				item.artist = track.optString("artist", null);
				item.album = track.optString("album", null);
				item.year = track.optString("year", null);
				playlist.items.add(item);
			}
		}

		public void write(DataOutputStream out) throws IOException
		{
			try
			{
				// Stamps the save time on this storage too, so savedAt matches what is written.
				savedAt = System.currentTimeMillis();
				JSONObject json = new JSONObject();
				json.put("savedAt", savedAt);
				// In org.json a null value removes the key, and read's optString fallbacks turn a
				// missing key back into null or "".
				json.put("playlistId", playlist.playlistId);
				json.put("name", playlist.name);
				json.put("header", playlist.header);
				json.put("description", playlist.description);
				json.put("category", playlist.category);
				json.put("artwork", playlist.artwork);
				json.put("folder", playlist.folder);
				json.put("className", playlist.className);
				// Enums are stored by name and read back with valueOf, so renaming a constant
				// makes older files unreadable.
				json.put("playMode", playlist.playMode.name());
				json.put("repeatMode", playlist.repeatMode.name());
				json.put("position", playlist.position);
				json.put("version", playlist.version);
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items)
				{
					JSONObject track = new JSONObject();
					track.put("url", item.url);
					track.put("title", item.title);
					track.put("description", item.description);
					track.put("source", item.source.name());
					track.put("artist", item.artist);
					track.put("album", item.album);
					track.put("year", item.year);
					tracks.put(track);
				}
				json.put("items", tracks);
				// Writes the UTF-8 bytes of one JSON text and leaves out open for the caller.
				out.write(json.toString().getBytes(UTF8));
			}
			catch (JSONException e)
			{
				throw new IOException(e);
			}
		}
	}
}
