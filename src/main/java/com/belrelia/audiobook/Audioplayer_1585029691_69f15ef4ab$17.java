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
		// Dialog 3 is closed before the fields are filled and dialog 2 is shown with them.
		activity .
			removeDialog( 3 );
		activity .
			clearTrackInfoTask();
		activity .
			trackTitle = item .
			title;
		// When info is null, artist, album and genre become empty strings rather than null, so
		// later display code gets strings.
		if ( info !=
			null )
		{
			activity .
				trackArtist = info .
				artist;
			activity .
				trackAlbum = info .
				album;
			activity .
				trackGenre = info .
				genre;
		}
		else
		{
			activity .
				trackArtist = "";
			activity .
				trackAlbum = "";
			activity .
				trackGenre = "";
		}
		// The comment is always cleared. Title and description always come from the item, not from
		// the fetched info.
		activity .
			trackComment = "";
		activity .
			trackDescription = item .
			description;
		activity .
			resetTrackInfoScroll();
		activity .
			trackInfoShown = true;
		activity .
			clearTrackInfoItem();
		activity .
			showDialog( 2 );
	}
}
