/*
 * Runnable bound to one AudioItem that opens dialog 2 in place of dialog 3 with only the item's
 * title and URI filled in, clearing the pending task and item first.
 */
package com.belrelia.audiobook;

final class Audioplayer_1585029691_45035c1473$18 implements Runnable {
    final Audioplayer_1585029691_45035c1473 activity;
    final AudioItem item;

    Audioplayer_1585029691_45035c1473$18(Audioplayer_1585029691_45035c1473 outer, AudioItem audioItem) {
        activity = outer;
        item = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.clearTrackInfoTask();
        activity.clearTrackInfoItem();
        activity.trackInfoTitle = item.title;
        // Artist, album, year and comment are blanked so values from a previous item do not show.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoComment = "";
        activity.trackInfoDescription = item.uri;
        activity.resetTrackInfoScroll();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
