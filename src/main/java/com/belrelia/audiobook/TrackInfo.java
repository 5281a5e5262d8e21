package com.belrelia.audiobook;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file (ID3 and the like), as read by AssetInfoTask and StreamInfoTask.
 * A tag the file does not have is an empty string.
 */
public class TrackInfo
{
	public String title;
	public String artist;
	public String album;
	public String year;
	public String genre;

	/** Reads the tags of the file the retriever has open. */
	TrackInfo(MediaMetadataRetriever retriever)
	{
		// extractMetadata returns null for a missing tag. tag() turns that into an empty string,
		// so no field is ever null.
		title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
		artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
		album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
		// The year is kept as the text the file gives, not parsed.
		year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
		genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
	}

	private static String tag(MediaMetadataRetriever retriever, int key)
	{
		String value = retriever.extractMetadata(key);
		return value != null ? value : "";
	}
}
