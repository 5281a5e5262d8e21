/*
 * Receives track metadata for the captured item, fills the activity's track-info fields, then
 * swaps dialog 3 for dialog 2. The title and description always come from the item; artist, album
 * and year come from the info.
 */
package com.belrelia.audiobook;

final class Podcast_1586767330_907418057d$16 implements TrackInfoCallback {
    final Podcast_1586767330_907418057d activity;
    final AudioItem item;

    Podcast_1586767330_907418057d$16(Podcast_1586767330_907418057d activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfoTask();
        this.activity.trackInfoTitle = item.title;
        // A null info sets empty strings, so the fields never keep values from an earlier item.
        if (info != null) {
            this.activity.trackInfoArtist = info.artist;
            this.activity.trackInfoAlbum = info.album;
            this.activity.trackInfoYear = info.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }

        // The Shoutcast field is always cleared here, and every field is set before showDialog(2)
        // is called.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = item.description;
        this.activity.resetTrackInfoScroll();
        this.activity.showingTrackInfo = true;
        this.activity.clearTrackInfoItem();
        this.activity.showDialog(2);
    }
}
