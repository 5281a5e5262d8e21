/*
 * When run, fills the activity's track-info fields from the item alone: title and description are
 * copied, artist, album, year and the shoutcast field are cleared. It then swaps dialog 3 for
 * dialog 2.
 */
package com.belrelia.audiobook;

final class Podcast_1586761215_c0300433cc_ShowTrackInfoRunnable
	implements Runnable
{
	final Podcast_1586761215_c0300433cc outer;
	final AudioItem item;

	Podcast_1586761215_c0300433cc_ShowTrackInfoRunnable(Podcast_1586761215_c0300433cc activity, AudioItem audioItem)
	{
		super();
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.clearTrackInfoTask();
		outer.clearTrackInfoItem();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.resetTrackInfoScroll();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
