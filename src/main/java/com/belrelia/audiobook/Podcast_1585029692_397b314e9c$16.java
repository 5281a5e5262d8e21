/*
 * Receives fetched track info for one item and shows it in the activity's track info dialog. It
 * removes dialog 3 and clears the pending task, fills the activity's trackInfo fields from the
 * item and from info, and then shows dialog 2.
 */
package com.belrelia.audiobook;

final class Podcast_1585029692_397b314e9c$16
implements TrackInfoCallback {
    final Podcast_1585029692_397b314e9c activity;
    final AudioItem item;

    Podcast_1585029692_397b314e9c$16(Podcast_1585029692_397b314e9c activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfoTask();
        this.activity.trackInfoTitle = this.item.title;
        // A null info still opens the dialog, with the item's title and description and empty
        // artist, album and year.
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
        // The pending item is cleared after the fields are set, just before the dialog shows them.
        this.activity.clearTrackInfoItem();
        this.activity.showDialog(2);
    }
}
