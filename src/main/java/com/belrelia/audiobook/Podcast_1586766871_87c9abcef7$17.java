package com.belrelia.audiobook;

/**
 * Shows dialog 2 with only the item's title and description, clearing the artist, album, year and
 * shoutcast fields.
 */
final class Podcast_1586766871_87c9abcef7$17 implements Runnable
{
	final Podcast_1586766871_87c9abcef7 podcast;
	final AudioItem item;

    Podcast_1586766871_87c9abcef7$17(Podcast_1586766871_87c9abcef7 activity, AudioItem audioItem)
    {
    	podcast = activity;
    	item = audioItem;
    }

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        podcast.clearTrackInfoTask();
        // The looked up item is dropped right after the task, before the new fields are set; this
        // differs from the order in $16.
        podcast.clearTrackInfoItem();
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.resetTrackInfoScroll();
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
