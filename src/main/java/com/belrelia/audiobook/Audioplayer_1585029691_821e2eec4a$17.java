/*
 * Fills the activity's track-info fields from a lookup result for one audio item, then opens
 * dialog 2. Before that it closes dialog 3 and clears the pending task and item.
 */
package com.belrelia.audiobook;

final class Audioplayer_1585029691_821e2eec4a$17 implements com.belrelia.audiobook.TrackInfoCallback {
    final Audioplayer_1585029691_821e2eec4a activity;
    final AudioItem item;
    
    Audioplayer_1585029691_821e2eec4a$17(Audioplayer_1585029691_821e2eec4a outer, AudioItem item) {
        this.activity = outer;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfoTask();
        // Title and description always come from the item, never from the lookup result.
        this.activity.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoGenre = trackInfo.genre;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoGenre = "";
        }
        // The comment field is always blank here.
        this.activity.trackInfoComment = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.resetTrackInfoScroll();
        // The flag is set before showDialog so the dialog is built with it already true.
        this.activity.showingTrackInfo = true;
        this.activity.clearTrackInfoItem();
        this.activity.showDialog(2);
    }
}
