package com.belrelia.audiobook;

/**
 * Shows track info using only the item's title and description, with the other fields empty,
 * replacing dialog 3 with dialog 2.
 */
final class ShowTrackInfoRunnable
	implements Runnable
{
	final Podcast_1586761215_c0300433cc outer;
	final AudioItem item;

	ShowTrackInfoRunnable(Podcast_1586761215_c0300433cc podcast_1586761215_c0300433cc, AudioItem audioitem)
	{
		super();
		outer = podcast_1586761215_c0300433cc;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Podcast_1586761215_c0300433cc.access$4700(outer);
		Podcast_1586761215_c0300433cc.access$4900(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Podcast_1586761215_c0300433cc.access$4500(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
