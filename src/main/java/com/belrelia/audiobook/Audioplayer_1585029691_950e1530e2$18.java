package com.belrelia.audiobook;

/**
 * Runnable that shows the track info dialog for the AudioItem without
 * further track information.
 */

final class Audioplayer_1585029691_950e1530e2$18
        implements Runnable {

    final Audioplayer_1585029691_950e1530e2 activity;
    final AudioItem item;

    Audioplayer_1585029691_950e1530e2$18(Audioplayer_1585029691_950e1530e2 activity, AudioItem audioItem)
    {
        this.activity = activity;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        // Same result as the callback with null track info; only the item's title and location
        // are shown.
        activity.removeDialog(3);
        activity.clearTrackInfoTask();
        activity.clearTrackInfoItem();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoGenre = "";
        activity.trackInfoComment = "";
        activity.trackInfoDescription = item.uri;
        activity.resetTrackInfoScroll();
        activity.showingTrackInfo = true;
        // showingTrackInfo is set before the dialog is shown.
        activity.showDialog(2);
    }
}
