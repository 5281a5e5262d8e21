package com.belrelia.audiobook;

/**
 * Fills the activity's info fields from fetched track info, then shows dialog 2 in place of dialog
 * 3.
 */
final class Audioplayer_1585029691_7e4d8ea96d$17 implements TrackInfoCallback
{
    final Audioplayer_1585029691_7e4d8ea96d this$0;
    final AudioItem val$item;

    Audioplayer_1585029691_7e4d8ea96d$17(Audioplayer_1585029691_7e4d8ea96d activity, AudioItem item)
    {
        this$0 = activity;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        this$0.removeDialog(3);
        this$0.clearTrackInfoTask();
        this$0.trackInfoTitle = val$item.title;
        // A null result still opens the dialog, with empty artist, album and genre rather than
        // stale values from a previous item.
        if (trackInfo != null)
        {
            this$0.trackInfoGenre = trackInfo.genre;
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
        }
        else
        {
            this$0.trackInfoGenre = "";
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
        }
        this$0.trackInfoComment = "";
        this$0.trackInfoDescription = val$item.uri;
        this$0.resetTrackInfoScroll();
        // Set after all fields are written so code checking showingTrackInfo sees a complete set.
        this$0.showingTrackInfo = true;
        this$0.clearTrackInfoItem();
        this$0.showDialog(2);
    }
}
