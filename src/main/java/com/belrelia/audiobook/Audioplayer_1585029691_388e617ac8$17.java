/*
 * Handles a track-info lookup result for one item by closing dialog 3, filling the owner's
 * track-info fields and opening dialog 2; a null result blanks artist, album and year, while the
 * title still comes from the item.
 */
package com.belrelia.audiobook;

final class Audioplayer_1585029691_388e617ac8$17 implements TrackInfoCallback
{

    final Audioplayer_1585029691_388e617ac8 owner;
    final AudioItem item;

    Audioplayer_1585029691_388e617ac8$17(Audioplayer_1585029691_388e617ac8 activity, AudioItem audioItem)
    {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        owner.clearTrackInfoTask();
        owner.trackInfoTitle = item.title;
        if(trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Set the same way in both cases: the comment is empty and the description is the item's
        // URI, not text from the lookup.
        owner.trackInfoComment = "";
        owner.trackInfoDescription = item.uri;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.clearTrackInfoItem();
        owner.showDialog(2);
    }
}
