/*
 * Fills the activity's track-info fields for one item when a lookup completes, then removes dialog
 * 3 and shows dialog 2.
 */
package com.belrelia.audiobook;

final class Podcast_1586765642_608cfbdd13$16 implements TrackInfoCallback
{

    final Podcast_1586765642_608cfbdd13 podcast;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        podcast.removeDialog(3);
        podcast.clearTrackInfoTask();
        podcast.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year blank. Title and
        // description always come from the item, not from the lookup.
        if (trackInfo != null)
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
        // The shoutcast field is always cleared here, so nothing carries over from an earlier
        // item.
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.resetTrackInfoScroll();
        podcast.showingTrackInfo = true;
        podcast.clearTrackInfoItem();
        podcast.showDialog(2);
    }

    Podcast_1586765642_608cfbdd13$16(Podcast_1586765642_608cfbdd13 activity, AudioItem audioItem)
    {
        super();
        podcast = activity;
        item = audioItem;
    }
}
