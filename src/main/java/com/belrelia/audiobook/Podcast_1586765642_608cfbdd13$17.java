/*
 * Shows dialog 2 for one item using only its own title and description, with artist, album, year
 * and shoutcast blank. It matches the null-result path of the callback in $16, except that
 * clearTrackInfoItem runs before the fields are set.
 */
package com.belrelia.audiobook;

final class Podcast_1586765642_608cfbdd13$17
    implements Runnable
{

    final Podcast_1586765642_608cfbdd13 podcast;
    final AudioItem item;

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        podcast.clearTrackInfoTask();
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

    Podcast_1586765642_608cfbdd13$17(Podcast_1586765642_608cfbdd13 activity, AudioItem audioItem)
    {
        super();
        podcast = activity;
        item = audioItem;
    }
}
