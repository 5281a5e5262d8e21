/*
 * Callback that finishes a track-info lookup for one item: it removes dialog 3, clears the pending
 * task, fills the activity's track-info fields from the item and the result, then shows dialog 2.
 */
package com.belrelia.audiobook;

final class Podcast_1585029692_b4904c6ab5$16 implements TrackInfoCallback {
    final Podcast_1585029692_b4904c6ab5 outer;
    final AudioItem item;

    Podcast_1585029692_b4904c6ab5$16(Podcast_1585029692_b4904c6ab5 activity, AudioItem item) {
        this.outer = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        this.outer.clearTrackInfoTask();
        this.outer.trackInfoTitle = this.item.title;
        // A null result still opens dialog 2, with artist, album and year blank; the shoutcast
        // field is blank either way.
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.resetTrackInfoScroll();
        this.outer.showingTrackInfo = true;
        this.outer.clearTrackInfoItem();
        this.outer.showDialog(2);
    }
}
