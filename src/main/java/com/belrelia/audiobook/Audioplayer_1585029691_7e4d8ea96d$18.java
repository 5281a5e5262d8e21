package com.belrelia.audiobook;

/**
 * Shows the info dialog with only the item's title and location, all tag fields empty.
 */
final class Audioplayer_1585029691_7e4d8ea96d$18 implements Runnable
{
    final Audioplayer_1585029691_7e4d8ea96d this$0;
    final AudioItem val$item;

    Audioplayer_1585029691_7e4d8ea96d$18(Audioplayer_1585029691_7e4d8ea96d activity, AudioItem item)
    {
        this$0 = activity;
        val$item = item;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.clearTrackInfoTask();
        this$0.clearTrackInfoItem();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoGenre = "";
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoComment = "";
        this$0.trackInfoDescription = val$item.uri;
        this$0.resetTrackInfoScroll();
        // Fields are filled before showingTrackInfo and showDialog so the dialog never reads a partly
        // updated set.
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
