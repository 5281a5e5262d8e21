/*
 * Opens dialog 2 for one AudioItem without a lookup result: it closes dialog 3, clears the pending
 * lookup and item, and shows the item's title and URI with the artist, album, genre and comment
 * fields blank.
 */
package com.belrelia.audiobook;

final class Audioplayer_1585029691_3e12833a88$18 implements Runnable {
    final Audioplayer_1585029691_3e12833a88 owner;
    final AudioItem item;

    Audioplayer_1585029691_3e12833a88$18(Audioplayer_1585029691_3e12833a88 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        owner.clearTrackInfoTask();
        owner.clearTrackInfoItem();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoGenre = "";
        this.owner.trackInfoComment = "";
        this.owner.trackInfoDescription = this.item.uri;
        owner.resetTrackInfoScroll();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
