package com.belrelia.audiobook;

/**
 * When track details arrive, closes dialog 3 and opens dialog 2 filled with the item and its
 * details.
 */
final class Podcast_1586765642_608cfbdd13$16 implements TrackDetailsListener
{

    final Podcast_1586765642_608cfbdd13 podcast;
    final AudioItem val$item;

    @Override
    public final void onTrackDetails(TrackDetails trackinfo)
    {
        podcast.removeDialog(3);
        Podcast_1586765642_608cfbdd13.access$4700(podcast);
        podcast.trackInfoTitle = val$item.title;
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
        podcast.trackInfoDescription = val$item.description;
        Podcast_1586765642_608cfbdd13.access$4500(podcast);
        podcast.showingTrackInfo = true;
        Podcast_1586765642_608cfbdd13.access$4900(podcast);
        podcast.showDialog(2);
    }

    Podcast_1586765642_608cfbdd13$16(Podcast_1586765642_608cfbdd13 podcast1, AudioItem audioitem)
    {
        super();
        podcast = podcast1;
        val$item = audioitem;
    }
}
