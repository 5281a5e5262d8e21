/*
 * Handles fetched track info for an audio item by filling the activity's track info fields, then
 * swaps dialog 3 for dialog 2. The title and description always come from the item. When the info
 * is null, artist, album and genre are set to empty strings, and the comment is always empty.
 */
package com.belrelia.audiobook;

final class Audioplayer_1585029691_69f15ef4ab$17
	implements
		TrackInfoCallback
{

	final Audioplayer_1585029691_69f15ef4ab activity;
	final AudioItem item;


	Audioplayer_1585029691_69f15ef4ab$17( Audioplayer_1585029691_69f15ef4ab activity, AudioItem item )
	{
		super();
		this.activity = activity;
		this.item = item;
	}


	@Override
	public void onTrackInfo( TrackInfo info )
	{
		activity .
			removeDialog( 3 );
		activity .
			clearTrackInfoTask();
		activity .
			trackInfoTitle = item .
			title;
		// A null info still opens the track info dialog, just with blank artist, album and genre.
		if ( info !=
			null )
		{
			activity .
				trackInfoArtist = info .
				artist;
			activity .
				trackInfoAlbum = info .
				album;
			activity .
				trackInfoGenre = info .
				genre;
		}
		else
		{
			activity .
				trackInfoArtist = "";
			activity .
				trackInfoAlbum = "";
			activity .
				trackInfoGenre = "";
		}
		activity .
			trackInfoComment = "";
		activity .
			trackInfoDescription = item .
			description;
		activity .
			resetTrackInfoScroll();
		activity .
			showingTrackInfo = true;
		activity .
			clearTrackInfoItem();
		activity .
			showDialog( 2 );
	}
}
