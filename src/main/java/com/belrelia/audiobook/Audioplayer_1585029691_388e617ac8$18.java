/*
 * Shows the track-info dialog for one item without lookup data: it closes dialog 3, clears the
 * owner's task and item, and fills the fields from the item alone before opening dialog 2.
 */
package com.belrelia.audiobook;

final class Audioplayer_1585029691_388e617ac8$18 implements Runnable
{

    final Audioplayer_1585029691_388e617ac8 owner;
    final AudioItem item;

    Audioplayer_1585029691_388e617ac8$18(Audioplayer_1585029691_388e617ac8 activity, AudioItem audioItem)
    {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // The owner calls here run in a different order than in $17, before the info fields are
        // set.
        owner.clearTrackInfoTask();
        owner.clearTrackInfoItem();
        // Only the title and URI come from the item; artist, album, year and comment are blank
        // because there is no lookup result here.
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoComment = "";
        owner.trackInfoDescription = item.uri;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
