/*
 * Shows dialog 2 for the captured item with only its title and description, clearing every other
 * track-info field. Unlike the callback version, clearTrackInfoItem runs before the fields are
 * set, not after.
 */
package com.belrelia.audiobook;

final class Podcast_1586767330_907418057d$17 implements Runnable {
    final Podcast_1586767330_907418057d activity;
    final AudioItem item;

    Podcast_1586767330_907418057d$17(Podcast_1586767330_907418057d activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfoTask();
        this.activity.clearTrackInfoItem();
        this.activity.trackInfoTitle = item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = item.description;
        this.activity.resetTrackInfoScroll();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
