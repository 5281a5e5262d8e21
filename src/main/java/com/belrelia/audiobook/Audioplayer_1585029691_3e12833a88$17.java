/*
 * Handles the result of a track info lookup for one AudioItem by closing dialog 3, clearing the
 * owner's pending lookup, filling the owner's track info fields and opening dialog 2. The title
 * and description always come from the item, as its title and URI.
 */
package com.belrelia.audiobook;

final class Audioplayer_1585029691_3e12833a88$17 implements TrackInfoCallback {
    final Audioplayer_1585029691_3e12833a88 owner;
    final AudioItem item;

    Audioplayer_1585029691_3e12833a88$17(Audioplayer_1585029691_3e12833a88 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        owner.clearTrackInfoTask();
        this.owner.trackInfoTitle = this.item.title;
        // A null result still opens dialog 2, with artist, album and genre left blank.
        if(trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoGenre = trackInfo.genre;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoGenre = "";
        }

        this.owner.trackInfoComment = "";
        this.owner.trackInfoDescription = this.item.uri;
        owner.resetTrackInfoScroll();
        this.owner.showingTrackInfo = true;
        // Here clearTrackInfoItem runs after showingTrackInfo is set; the Runnable in $18 calls it
        // before the fields are filled.
        owner.clearTrackInfoItem();
        this.owner.showDialog(2);
    }
}
