/*
 * Shows the track info dialog for an item without fetched info. It uses only the item's title and
 * description and blanks every other field. It then sets the same dialog and flag state as the
 * info callback.
 */
package com.belrelia.audiobook;

final class Audioplayer_1585029691_69f15ef4ab$18
	implements
		Runnable
{

	final Audioplayer_1585029691_69f15ef4ab activity;
	final AudioItem item;


	Audioplayer_1585029691_69f15ef4ab$18( Audioplayer_1585029691_69f15ef4ab activity, AudioItem item )
	{
		super();
		this.activity = activity;
		this.item = item;
	}


	@Override
	public void run()
	{
		activity .
			removeDialog( 3 );
		activity .
			clearTrackInfoTask();
		activity .
			clearTrackInfoItem();
		activity .
			trackInfoTitle = item .
			title;
		// No fetched info is available on this path, so these fields are cleared instead of being
		// left over from a previous item.
		activity .
			trackInfoArtist = "";
		activity .
			trackInfoAlbum = "";
		activity .
			trackInfoGenre = "";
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
			showDialog( 2 );
	}
}
