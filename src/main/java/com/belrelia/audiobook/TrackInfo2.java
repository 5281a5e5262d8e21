package com.belrelia.audiobook;

/**
 * What a Shoutcast stream's status page tells: the song playing, whether the stream is up
 * (status 1) and its listener counts and bitrate (kbps). Read by RemoteInfoTask.
 */
public class TrackInfo2
{
	/**
	 * A single shared instance with an empty title and all counts 0. A fetched page with an empty
	 * title is a different object.
	 */
	private static final TrackInfo2 EMPTY = new TrackInfo2("");

	public int status;
	public int currentListeners;
	public int peakListeners;
	public int maxListeners;
	public int uniqueListeners;
	public int bitrate;

	/**
	 * Fixed at construction. The counts are set afterwards by RemoteInfoTask.
	 */
	private final String songTitle;

	TrackInfo2(String songTitle)
	{
		this.songTitle = songTitle;
	}

	/** The one "no information" marker; screens compare against it by reference. */
	public static TrackInfo2 empty()
	{
		return EMPTY;
	}

	public String getSongTitle()
	{
		return songTitle;
	}
}
