/*
 * Copies a track info lookup result for one audio item into the activity's track info fields, then
 * opens dialog 2. The title and description always come from the item; artist, album and genre
 * come from the result when there is one.
 */
package com.belrelia.audiobook;

final class Audioplayer_1585029690_495dff0b5c$17 implements TrackInfoCallback {
    final Audioplayer_1585029690_495dff0b5c activity;
    final AudioItem item;

    Audioplayer_1585029690_495dff0b5c$17(Audioplayer_1585029690_495dff0b5c activity, AudioItem audioItem)
    {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed and the pending task cleared first, so this also happens when the
        // result is null.
        this.activity.removeDialog(3);
        this.activity.clearTrackInfoTask();
        this.activity.trackInfoTitle = this.item.title;
        if ( trackInfo != null ) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoGenre = trackInfo.genre;
        } else {  // No track info available: clear the tag fields
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoGenre = "";
        }

        // The comment field is blanked on both branches; the result's data never fills it.
        this.activity.trackInfoComment = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.resetTrackInfoScroll();
        this.activity.showingTrackInfo = true;
        this.activity.clearTrackInfoItem();
        this.activity.showDialog(2);
    }
}
