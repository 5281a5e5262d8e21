/*
 * Callback for one item's track lookup. It closes dialog 3, clears the pending task and fills the
 * activity's track-info fields, showing dialog 2 once they are set.
 */
package com.belrelia.audiobook;

final class Podcast_1585029692_f2da601784$16 implements TrackInfoCallback {
    final Podcast_1585029692_f2da601784 activity;
    final AudioItem item;
    
    Podcast_1585029692_f2da601784$16(Podcast_1585029692_f2da601784 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfoTask();
        this.activity.trackInfoTitle = this.item.title;
        // A null result still opens dialog 2, with blank artist, album and year, and with the
        // item's own title and description.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.resetTrackInfoScroll();
        this.activity.showingTrackInfo = true;
        this.activity.clearTrackInfoItem();
        this.activity.showDialog(2);
    }
}
