/*
 * Fills the activity's track info fields for one AudioItem from a TrackInfo result, then swaps
 * dialog 3 for dialog 2; all the state it changes belongs to the activity.
 */
package com.belrelia.audiobook;

/**
 * Track info callback
 */

final class Audioplayer_1585029691_950e1530e2$17
        implements TrackInfoCallback
{

    final Audioplayer_1585029691_950e1530e2 activity;
    final AudioItem item;

    Audioplayer_1585029691_950e1530e2$17(Audioplayer_1585029691_950e1530e2 activity, AudioItem audioItem)
    {
        this.activity = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed and the activity's track info task reference is cleared before the
        // fields change, so only dialog 2 is left showing.
        activity.removeDialog(3);
        activity.clearTrackInfoTask();
        activity.trackInfoTitle = item.title;
        // Without track info the artist, album and genre fields are cleared so nothing from
        // a previous item is shown.
        if(trackInfo != null)
        {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoGenre = trackInfo.genre;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoGenre = "";
        }
        // The comment is always blanked and the description is always set to the item's uri,
        // whether or not track info arrived.
        activity.trackInfoComment = "";
        activity.trackInfoDescription = item.uri;
        activity.resetTrackInfoScroll();
        activity.showingTrackInfo = true;
        activity.clearTrackInfoItem();
        activity.showDialog(2);
    }
}
