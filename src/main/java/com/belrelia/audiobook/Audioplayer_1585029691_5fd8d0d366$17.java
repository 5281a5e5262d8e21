/*
 * Callback that, when track info arrives, closes dialog 3, calls clearTrackInfoTask, fills the
 * activity's track info fields from the item and the result, and opens dialog 2.
 */
package com.belrelia.audiobook;

final class Audioplayer_1585029691_5fd8d0d366$17 implements TrackInfoCallback {
    final Audioplayer_1585029691_5fd8d0d366 activity;
    final AudioItem item;

    Audioplayer_1585029691_5fd8d0d366$17(Audioplayer_1585029691_5fd8d0d366 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.clearTrackInfoTask();
        activity.trackInfoTitle = item.title;
        // A null result leaves artist, album and genre as empty strings, while title and
        // description still come from the item.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoGenre = trackInfo.genre;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoGenre = "";
        }
        activity.trackInfoComment = "";
        activity.trackInfoDescription = item.uri;
        activity.resetTrackInfoScroll();
        // Set before clearTrackInfoItem runs, once every field is filled.
        activity.showingTrackInfo = true;
        activity.clearTrackInfoItem();
        activity.showDialog(2);
    }
}
