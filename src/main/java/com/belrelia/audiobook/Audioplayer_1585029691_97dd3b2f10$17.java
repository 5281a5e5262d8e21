/*
 * Handles the result of a track-info lookup for one item: it removes dialog 3, clears the pending
 * task, fills the activity's track-info fields from the result and the item, and then opens dialog
 * 2.
 */
package com.belrelia.audiobook;

final class Audioplayer_1585029691_97dd3b2f10$17
implements TrackInfoCallback {
    final Audioplayer_1585029691_97dd3b2f10 activity;
    final AudioItem item;

    Audioplayer_1585029691_97dd3b2f10$17(Audioplayer_1585029691_97dd3b2f10 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfoTask();
        activity.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with empty artist, album and genre instead
        // of stale values from an earlier item.
        if (trackInfo != null) {
            activity.trackInfoGenre = trackInfo.genre;
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
        } else {
            activity.trackInfoGenre = "";
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
        }
        // The comment is always blanked and the description takes the item's uri, whatever the
        // lookup returned.
        activity.trackInfoComment = "";
        activity.trackInfoDescription = this.item.uri;
        activity.resetTrackInfoScroll();
        activity.showingTrackInfo = true;
        // The item is cleared only after its title and uri have been copied.
        activity.clearTrackInfoItem();
        activity.showDialog(2);
    }
}
