/*
 * Callback that turns a track-info lookup result for one audio item into the activity's track-info
 * fields, then closes dialog 3 and opens dialog 2.
 */
package com.belrelia.audiobook;

final class Podcast_1586765919_2bd9d47685$16
    implements TrackInfoCallback
{
	final  Podcast_1586765919_2bd9d47685 outer;
	final  AudioItem item;

	Podcast_1586765919_2bd9d47685$16( Podcast_1586765919_2bd9d47685 activity, AudioItem audioItem )
	{
		this.outer = activity;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		outer.removeDialog( 3 );
		outer.clearTrackInfoTask();
		outer.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year set to empty strings;
		// the title and description always come from the item.
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// The shoutcast text is cleared whether or not the lookup returned data.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.resetTrackInfoScroll();
		outer.showingTrackInfo = true;
		outer.clearTrackInfoItem();
		outer.showDialog( 2 );
	}

}
