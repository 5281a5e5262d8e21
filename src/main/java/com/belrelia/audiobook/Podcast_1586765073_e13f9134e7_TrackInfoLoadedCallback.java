/*
 * Fills the activity's track-info fields for one AudioItem from a TrackInfo result and opens
 * dialog 2, after dismissing dialog 3 and clearing the pending task. Title and description always
 * come from the item, and shoutcast is always blank.
 */
package com.belrelia.audiobook;

final class Podcast_1586765073_e13f9134e7_TrackInfoLoadedCallback implements TrackInfoCallback {
    final AudioItem item;
    final Podcast_1586765073_e13f9134e7 activity;

    Podcast_1586765073_e13f9134e7_TrackInfoLoadedCallback(Podcast_1586765073_e13f9134e7 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfoTask();
        this.activity.trackInfoTitle = this.item.title;
        // A null result blanks artist, album and year, so the dialog still opens with the item's
        // title and description.
        if (info != null) {
            this.activity.trackInfoArtist = info.artist;
            this.activity.trackInfoAlbum = info.album;
            this.activity.trackInfoYear = info.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.resetTrackInfoScroll();
        this.activity.showingTrackInfo = true;
        // The pending item is cleared after the fields are filled and the scroll reset, just
        // before the dialog shows this item's values.
        this.activity.clearTrackInfoItem();
        this.activity.showDialog(2);
    }
}
