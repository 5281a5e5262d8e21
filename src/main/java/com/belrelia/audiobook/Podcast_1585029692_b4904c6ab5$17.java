/*
 * Runnable that shows track info for one item without a lookup result: it removes dialog 3, clears
 * the task, and opens dialog 2 with only the item's title and description filled and every other
 * field blank.
 */
package com.belrelia.audiobook;

final class Podcast_1585029692_b4904c6ab5$17 implements Runnable {
    final Podcast_1585029692_b4904c6ab5 outer;
    final AudioItem item;

    Podcast_1585029692_b4904c6ab5$17(Podcast_1585029692_b4904c6ab5 activity, AudioItem item) {
        this.outer = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.clearTrackInfoTask();
        // Unlike the callback, this clears the pending item before the fields are filled and the
        // flag is set.
        this.outer.clearTrackInfoItem();
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.resetTrackInfoScroll();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
