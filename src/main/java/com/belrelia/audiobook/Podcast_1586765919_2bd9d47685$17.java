/*
 * Runnable that opens the track-info dialog for one audio item without any looked-up data: it
 * removes dialog 3, clears the pending lookup and fills in only the title and description.
 */
package com.belrelia.audiobook;

final class Podcast_1586765919_2bd9d47685$17
    implements Runnable
{
	final  Podcast_1586765919_2bd9d47685 outer;
	final  AudioItem item;

	Podcast_1586765919_2bd9d47685$17( Podcast_1586765919_2bd9d47685 activity, AudioItem audioItem )
	{
		this.outer = activity;
		this.item = audioItem;
	}

	@Override
	public final void run()
	{
		outer.removeDialog( 3 );
		outer.clearTrackInfoTask();
		outer.clearTrackInfoItem();
		outer.trackInfoTitle = item.title;
		// Artist, album, year and shoutcast are cleared so that values from an earlier item do not
		// show up in dialog 2.
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.resetTrackInfoScroll();
		outer.showingTrackInfo = true;
		outer.showDialog( 2 );
		return;
	}

}
