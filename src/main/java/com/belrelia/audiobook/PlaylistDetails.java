package com.belrelia.audiobook;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * What a Playlist and the PlaylistExpander that builds it both hold: the tracks, where their
 * assets are, the play modes and the details of the book or feed.
 */
public class PlaylistDetails
{
	/** Folder of the assets the tracks name */
	public String folder;
	/**
	 * These defaults stay until set, and copyDetailsFrom overwrites them with other's values.
	 */
	public Playlist.PlaylistSource source = Playlist.PlaylistSource.MANUAL;
	public Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
	public Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

	// Details of the book or feed
	public String title;
	public String author;
	public String narrator;
	public String artist;
	public String album;
	public String description;
	public String category;
	public String genre;
	public String language;
	public String publisher;
	public String creator;
	public String imageUrl;
	public String baseUrl;
	public String link;
	/** Details that single playlist managers carry from one expansion to the next */
	public String audioHttpPath, imageHttpPath, infoHttpPath, baseShoutcast, baseArtist, baseAlbum, compilationDate,
			copyright, dateAdded, sortOrder, path, etag, label, lastUpdated, filePrefix, fileSuffix, filenameRoot, format,
			location, version, year, mediaUrl, settings, properties;
	public int publisherLogoResId, position;
	public String[] trackFiles, trackTitles, trackDescriptions, trackTypes;

	List<AudioItem> items = new ArrayList<AudioItem>();

	/** Takes every field above from other (the tracks as they are, not a copy of them). */
	void copyDetailsFrom(PlaylistDetails other)
	{
		try
		{
			// Only fields declared in PlaylistDetails are copied, package-private ones such as
			// items included. Fields a subclass adds are left unchanged, and static fields are
			// skipped.
			for (Field field : PlaylistDetails.class.getDeclaredFields())
				if (!Modifier.isStatic(field.getModifiers()))
					field.set(this, field.get(other));
		}
		catch (IllegalAccessException e)
		{
			// Every field is reached from this class itself, so access should not fail; the
			// checked exception is wrapped so callers need not catch it.
			throw new IllegalStateException(e);
		}
	}
}
