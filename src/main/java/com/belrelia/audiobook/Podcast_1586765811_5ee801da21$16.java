/*
 * Fills the owner's track-info fields from a finished lookup, taking the title and description
 * from the item itself, then removes dialog 3 and shows dialog 2.
 */
package com.belrelia.audiobook;

final class Podcast_1586765811_5ee801da21$16 implements TrackInfoCallback {
    final Podcast_1586765811_5ee801da21 owner;

    final AudioItem item;

    Podcast_1586765811_5ee801da21$16(Podcast_1586765811_5ee801da21 activity,
                                     AudioItem item) {
        this.owner = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.clearTrackInfoTask();
        this.owner.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings
        // so values from an earlier item do not remain.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // Shoutcast text is cleared on both branches.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.resetTrackInfoScroll();
        this.owner.showingTrackInfo = true;
        this.owner.clearTrackInfoItem();
        this.owner.showDialog(2);
    }
}
