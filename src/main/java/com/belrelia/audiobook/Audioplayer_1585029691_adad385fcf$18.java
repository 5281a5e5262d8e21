/*
 * Opens dialog 2 for one audio item with only its title and uri, leaving artist, album, genre and
 * comment empty, the same values $17 sets for a null TrackInfo.
 */
package com.belrelia.audiobook;

final class Audioplayer_1585029691_adad385fcf$18 implements Runnable {

    final Audioplayer_1585029691_adad385fcf activity;
    final AudioItem item;

    Audioplayer_1585029691_adad385fcf$18(Audioplayer_1585029691_adad385fcf audioplayer, AudioItem audioItem) {
        activity = audioplayer;
        item = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.clearTrackInfoTask();
        // Here the item reference is cleared before the fields are set, whereas $17 clears it just
        // before opening the dialog.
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
