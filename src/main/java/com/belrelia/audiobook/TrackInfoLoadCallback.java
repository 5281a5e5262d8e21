/*
 * Copies a loaded TrackInfo for one item into the activity's track-info fields, then swaps dialog
 * 3 for dialog 2.
 */
package com.belrelia.audiobook;

final class TrackInfoLoadCallback implements TrackInfoCallback
{
	final Podcast_1586761215_c0300433cc outer;
	final AudioItem item;

	TrackInfoLoadCallback(Podcast_1586761215_c0300433cc activity, AudioItem audioItem)
	{
		super();
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		outer.removeDialog(3);
		outer.clearTrackInfoTask();
		outer.trackInfoTitle = item.title;
		// A null result still opens the dialog: artist, album and year become empty strings, while
		// the title and description still come from the item.
		if (trackInfo != null)
		{
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		}
		else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.resetTrackInfoScroll();
		outer.showingTrackInfo = true;
		outer.clearTrackInfoItem();
		outer.showDialog(2);
	}
}
