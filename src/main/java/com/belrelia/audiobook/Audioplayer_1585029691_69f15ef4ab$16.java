package com.belrelia.audiobook;

/*
	Receives the track info fetched for an audio item; for the error
	codes -3 and -1 the error message is kept on the activity.
 */
final class Audioplayer_1585029691_69f15ef4ab$16
	implements Downloader.TrackListener
{

	final Audioplayer_1585029691_69f15ef4ab activity;
	final AudioItem item;


	Audioplayer_1585029691_69f15ef4ab$16( Audioplayer_1585029691_69f15ef4ab activity, AudioItem item )
	{
		super();
		this.activity = activity;
		this.item = item;
	}


	@Override
	public void onTrackInfo( TrackInfo2 info ) {
		// The fetched info and the item are handed straight to the activity, and this callback
		// keeps no state of its own.
		activity.showTrackInfo(item, info);
	}

	
	@Override
	public void onError( String err, int status )
	{
		// Only statuses -3 and -1 store the message on the activity; any other status is ignored.
		if( status == -3 ||
			status == -1 )
		{
			activity .
				lastBadHtml = err;
		}
	}
}
