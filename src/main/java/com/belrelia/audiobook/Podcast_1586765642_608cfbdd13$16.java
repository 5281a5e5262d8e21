package com.belrelia.audiobook;

/**
 * When track details arrive, closes dialog 3 and opens dialog 2 filled with the item and its
 * details.
 */
final class Podcast_1586765642_608cfbdd13$16 implements TrackInfoCallback
{

    final Podcast_1586765642_608cfbdd13 podcast;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        podcast.removeDialog(3);
        podcast.clearTrackInfoTask();
        podcast.trackInfoTitle = item.title;
        // A null result still shows the dialog, with empty artist, album and year, so the fields
        // never hold values from an earlier track.
        if (trackinfo != null)
        {
            podcast.trackInfoArtist = trackinfo.artist;
            podcast.trackInfoAlbum = trackinfo.album;
            podcast.trackInfoYear = trackinfo.year;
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

    Podcast_1586765642_608cfbdd13$16(Podcast_1586765642_608cfbdd13 activity, AudioItem audioItem)
    {
        super();
        podcast = activity;
        item = audioItem;
    }
}
