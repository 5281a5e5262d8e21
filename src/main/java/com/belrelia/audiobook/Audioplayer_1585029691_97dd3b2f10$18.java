/*
 * Opens the same dialog as the track-info callback but with no fetched details: it removes dialog
 * 3, clears the pending task, and shows dialog 2 with only the item's title and uri filled in.
 */
package com.belrelia.audiobook;

final class Audioplayer_1585029691_97dd3b2f10$18
implements Runnable {
    final Audioplayer_1585029691_97dd3b2f10 activity;
    final AudioItem item;

    Audioplayer_1585029691_97dd3b2f10$18(Audioplayer_1585029691_97dd3b2f10 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfoTask();
        // Unlike the track-info callback, clearTrackInfoItem runs here before the fields are filled
        // rather than after.
        this.activity.clearTrackInfoItem();
        activity.trackInfoTitle = this.item.title;
        // Artist, album, genre and comment are blanked, so nothing from an earlier item shows.
        activity.trackInfoGenre = "";
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoComment = "";
        activity.trackInfoDescription = this.item.uri;
        activity.resetTrackInfoScroll();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
