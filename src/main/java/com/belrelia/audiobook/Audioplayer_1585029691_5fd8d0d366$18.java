/*
 * Runnable that opens dialog 2 showing only the item's title and uri, with the other track info
 * fields empty, after closing dialog 3.
 */
package com.belrelia.audiobook;

final class Audioplayer_1585029691_5fd8d0d366$18 implements Runnable {
    final Audioplayer_1585029691_5fd8d0d366 activity;
    final AudioItem item;

    Audioplayer_1585029691_5fd8d0d366$18(Audioplayer_1585029691_5fd8d0d366 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.clearTrackInfoTask();
        // Unlike the callback, this clears the item before the fields are filled.
        activity.clearTrackInfoItem();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoGenre = "";
        activity.trackInfoComment = "";
        activity.trackInfoDescription = item.uri;
        activity.resetTrackInfoScroll();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
