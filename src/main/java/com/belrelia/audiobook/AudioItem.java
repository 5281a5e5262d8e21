package com.belrelia.audiobook;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: an audio file or stream, or an episode taken from a feed. Screens keep
 * it in their saved state and the audio service sends it in its broadcasts, so it is Parcelable.
 */
public class AudioItem implements Parcelable
{
	/** URL of a remote file or stream, path of a local file, or path of an asset */
	public String uri;
	public String title;
	public String description;
	/** Publication date as the feed gives it (RFC 822), or null */
	public String date;
	/** Length in seconds; 0 when unknown */
	public int duration;
	public String artist;
	public String album;
	public Playlist.TrackType type;

	public AudioItem(String uri, String title, String description, Playlist.TrackType type)
	{
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/** An item that stands for no track; it is the same as no other item of a playlist. */
	public static AudioItem empty()
	{
		return new AudioItem("", "", "", Playlist.TrackType.AUDIO);
	}

	/** True when both are null, or both are the same track. */
	public static boolean areSame(AudioItem a, AudioItem b)
	{
		return a == null ? b == null : a.isSameAs(b);
	}

	/** Same location and same title. */
	public boolean isSameAs(AudioItem other)
	{
		// TextUtils.equals treats two nulls as equal, so items that both have null titles compare
		// by uri alone.
		return other != null && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title);
	}

	/** Fetched over the network (http or https). */
	public boolean isRemote()
	{
		// The match ignores case, so "HTTPS:" counts. "http:" and "https:" are checked separately
		// because neither is a prefix of the other.
		return hasScheme("http:") || hasScheme("https:");
	}

	/** A file of the device, given by an absolute path or a file: URI. */
	public boolean isLocalFile()
	{
		return uri.startsWith("/") || hasScheme("file:");
	}

	/** A file packed in the app's assets, given by a path relative to the playlist's folder. */
	public boolean isAsset()
	{
		// Anything neither remote nor local counts as an asset, so other schemes such as content:
		// are also treated as asset paths.
		return !isRemote() && !isLocalFile() && uri.length() > 0;
	}

	private boolean hasScheme(String scheme)
	{
		// uri must not be null, since every kind check calls a method on it.
		return uri.regionMatches(true, 0, scheme, 0, scheme.length());
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(date);
		out.writeInt(duration);
		out.writeString(artist);
		out.writeString(album);
		// The type goes out by name and comes back through valueOf, so type must not be null. The
		// read order in CREATOR must match this write order field for field.
		out.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			// The constructor reads uri, title and description in that order. The type is filled
			// in after the other fields.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.date = in.readString();
			item.duration = in.readInt();
			item.artist = in.readString();
			item.album = in.readString();
			item.type = Playlist.TrackType.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}
