package com.belrelia.audiobook;

/**
 * Shows the info dialog with only the item's title and location, all tag fields empty.
 */
final class Audioplayer_1585029691_7e4d8ea96d$18 implements Runnable
{
    final Audioplayer_1585029691_7e4d8ea96d activity;
    final AudioItem item;

    Audioplayer_1585029691_7e4d8ea96d$18(Audioplayer_1585029691_7e4d8ea96d activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.clearTrackInfoTask();
        activity.clearTrackInfoItem();
        activity.trackInfoTitle = item.title;
        activity.trackInfoGenre = "";
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoComment = "";
        activity.trackInfoDescription = item.uri;
        activity.resetTrackInfoScroll();
        // Fields are filled before showingTrackInfo and showDialog so the dialog never reads a partly
        // updated set.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
