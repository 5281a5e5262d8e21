package com.belrelia.audiobook;

/**
 * Callback that fills the podcast's track-info fields from the loaded info, falling back to empty
 * strings when trackInfo is null, then shows dialog 2.
 */
final class Podcast_1586766871_87c9abcef7$16 implements TrackInfoCallback
{
	final Podcast_1586766871_87c9abcef7 podcast;
	final AudioItem item;

    Podcast_1586766871_87c9abcef7$16(Podcast_1586766871_87c9abcef7 activity, AudioItem audioItem)
    {
    	podcast = activity;
    	item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is closed and the lookup task dropped before the fields are set, and the looked
        // up item is dropped before dialog 2 is shown.
        podcast.removeDialog(3);
        podcast.clearTrackInfoTask();
        podcast.trackInfoTitle = item.title;
        // A null trackInfo means no track details were found; the item's own title and description
        // are still shown.
        if(trackInfo != null)
        {
            podcast.trackInfoArtist = trackInfo.artist;
            podcast.trackInfoAlbum = trackInfo.album;
            podcast.trackInfoYear = trackInfo.year;
        } else
        {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.resetTrackInfoScroll();
        podcast.showingTrackInfo = true;
        podcast.clearTrackInfoItem();
        podcast.showDialog(2);
    }
}
