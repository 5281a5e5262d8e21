/*
 * Swaps dialog 3 for dialog 2, filling the outer object's track info fields with only the item's
 * title and description and blanking artist, album, year and shoutcast.
 */
package com.belrelia.audiobook;

final class Podcast_1586766737_153f278cb0_ShowTrackInfoRunnable implements Runnable {
    private final AudioItem item;
    private final Podcast_1586766737_153f278cb0 outer;

    Podcast_1586766737_153f278cb0_ShowTrackInfoRunnable(Podcast_1586766737_153f278cb0 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.clearTrackInfoTask();
        // Unlike ShowTrackInfoCallback, this clears the item before filling in the fields.
        this.outer.clearTrackInfoItem();
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        // The scroll is reset and showingTrackInfo set before showDialog(2), so the dialog opens
        // at the top with the new fields.
        this.outer.resetTrackInfoScroll();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
