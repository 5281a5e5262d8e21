/*
 * Fills the activity's track-info fields from the captured audio item and the received TrackInfo,
 * then opens dialog 2.
 */
package com.belrelia.audiobook;

final class Audioplayer_1585029691_adad385fcf$17 implements TrackInfoCallback {

    final Audioplayer_1585029691_adad385fcf activity;
    final AudioItem item;

    Audioplayer_1585029691_adad385fcf$17(Audioplayer_1585029691_adad385fcf audioplayer, AudioItem audioItem) {
        activity = audioplayer;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before the info dialog opens; a null trackInfo still opens the
        // dialog, with empty artist, album and genre fields.
        activity.removeDialog(3);
        activity.clearTrackInfoTask();
        // Title and description come from the item, not from the TrackInfo; the description is the
        // item's uri.
        activity.trackInfoTitle = item.title;
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoGenre = trackInfo.genre;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoGenre = "";
        }
        // The comment is cleared whatever the TrackInfo holds.
        activity.trackInfoComment = "";
        activity.trackInfoDescription = item.uri;
        activity.resetTrackInfoScroll();
        activity.showingTrackInfo = true;
        activity.clearTrackInfoItem();
        // The dialog opens only after every field above has been set.
        activity.showDialog(2);
    }
}
