/*
 * Callback bound to one AudioItem that fills the activity's track-info fields from a lookup result
 * and opens dialog 2 in place of dialog 3.
 */
package com.belrelia.audiobook;

final class Audioplayer_1585029691_45035c1473$17 implements TrackInfoCallback {
    final Audioplayer_1585029691_45035c1473 activity;
    final AudioItem item;

    Audioplayer_1585029691_45035c1473$17(Audioplayer_1585029691_45035c1473 outer, AudioItem audioItem) {
        activity = outer;
        item = audioItem;
    }

    /**
     * Shows the info dialog for the bound item. A null trackInfo still opens it, with empty
     * artist, album and year.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Closes dialog 3 and drops the pending lookup task before the fields are filled.
        activity.removeDialog(3);
        activity.clearTrackInfoTask();
        activity.trackInfoTitle = item.title;
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Comment is always blank, and the item's URI stands in as the description.
        activity.trackInfoComment = "";
        activity.trackInfoDescription = item.uri;
        activity.resetTrackInfoScroll();
        activity.showingTrackInfo = true;
        // The pending item is cleared only after its title and URI have been copied out.
        activity.clearTrackInfoItem();
        activity.showDialog(2);
    }
}
