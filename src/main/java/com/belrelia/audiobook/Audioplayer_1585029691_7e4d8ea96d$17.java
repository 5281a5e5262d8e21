package com.belrelia.audiobook;

/**
 * Fills the activity's info fields from fetched track info, then shows dialog 2 in place of dialog
 * 3.
 */
final class Audioplayer_1585029691_7e4d8ea96d$17 implements TrackInfoCallback
{
    final Audioplayer_1585029691_7e4d8ea96d activity;
    final AudioItem item;

    Audioplayer_1585029691_7e4d8ea96d$17(Audioplayer_1585029691_7e4d8ea96d activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        activity.removeDialog(3);
        activity.clearTrackInfoTask();
        activity.trackInfoTitle = item.title;
        // A null result still opens the dialog, with empty artist, album and genre rather than
        // stale values from a previous item.
        if (trackInfo != null)
        {
            activity.trackInfoGenre = trackInfo.genre;
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
        }
        else
        {
            activity.trackInfoGenre = "";
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
        }
        activity.trackInfoComment = "";
        activity.trackInfoDescription = item.uri;
        activity.resetTrackInfoScroll();
        // Set after all fields are written so code checking showingTrackInfo sees a complete set.
        activity.showingTrackInfo = true;
        activity.clearTrackInfoItem();
        activity.showDialog(2);
    }
}
