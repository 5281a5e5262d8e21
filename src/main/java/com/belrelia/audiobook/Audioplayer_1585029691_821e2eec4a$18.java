/*
 * Shows dialog 2 for one audio item using only its own title and description, with artist, album,
 * genre and comment blank. Before that it closes dialog 3 and clears the pending task and item.
 */
package com.belrelia.audiobook;

final class Audioplayer_1585029691_821e2eec4a$18 implements java.lang.Runnable {
    final Audioplayer_1585029691_821e2eec4a activity;
    final AudioItem item;
    
    Audioplayer_1585029691_821e2eec4a$18(Audioplayer_1585029691_821e2eec4a outer, AudioItem item) {
        this.activity = outer;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfoTask();
        this.activity.clearTrackInfoItem();
        // Unlike the lookup callback, this clears the item before filling the fields and never
        // takes any lookup result.
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoGenre = "";
        this.activity.trackInfoComment = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.resetTrackInfoScroll();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
