/*
 * A track that can be parcelled, together with its kind of source. equals compares URL, title,
 * description and source, while isSameTrack compares only normalized URLs and ignores case.
 * hashCode uses only the URL, which keeps it consistent with equals.
 */
package com.evteza.ringtonemobilelegendskill;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a file shipped in assets, a file at a URL or a live stream.
 */
public class AudioItem implements Parcelable
{
	public enum Source
	{
		ASSET, URL, LIVE;

		public boolean isLive() { return this == LIVE; }

		/** The track type of the resource arrays: "asset", "url" or "live"; anything else is a URL. */
		static Source fromType(String type)
		{
			if ("asset".equalsIgnoreCase(type))
				return ASSET;
			if ("live".equalsIgnoreCase(type))
				return LIVE;
			return URL;
		}
	}

	/**
	 * Shared placeholder; its empty URL makes hasUrl false.
	 */
	private static final AudioItem EMPTY = new AudioItem("", "", "", Source.URL);

	public String url;
	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	public Source source;

	public AudioItem(String url, String title, String description, Source source)
	{
		this.url = url;
		this.title = title;
		this.description = description;
		this.source = source;
	}

	public static AudioItem empty() { return EMPTY; }

	/** True for an http or https address, the only kind worth sharing or downloading. */
	public boolean hasUrl()
	{
		return url != null && (url.startsWith("http://") || url.startsWith("https://"));
	}

	public boolean isAsset() { return source == Source.ASSET; }

	/**
	 * A live stream is never downloadable, even with an http URL; only URL sources qualify.
	 */
	public boolean isDownloadable() { return source == Source.URL && hasUrl(); }

	/** Trims the URL and drops a trailing slash, so two spellings of one address compare equal. */
	public static String normalizeUrl(String url)
	{
		String normalized = url.trim();
		while (normalized.endsWith("/"))
			normalized = normalized.substring(0, normalized.length() - 1);
		return normalized;
	}

	public static boolean isSameTrack(AudioItem a, AudioItem b)
	{
		return a != null && b != null && a.url != null && b.url != null
				&& normalizeUrl(a.url).equalsIgnoreCase(normalizeUrl(b.url));
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof AudioItem))
			return false;
		AudioItem other = (AudioItem)o;
		return Equality.areEqual(url, other.url) && Equality.areEqual(title, other.title)
				&& Equality.areEqual(description, other.description) && source == other.source;
	}

	@Override
	public int hashCode() { return url != null ? url.hashCode() : 0; }

	@Override
	public int describeContents() { return 0; }

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(url);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		// The write order must match the reads in createFromParcel; the source is written as its
		// enum name.
		out.writeString(source.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			// Java evaluates the three reads from left to right, so they match url, title and
			// description as written; the URL placeholder is replaced by the parcelled source
			// below.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Source.URL);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.source = Source.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) { return new AudioItem[size]; }
	};
}
