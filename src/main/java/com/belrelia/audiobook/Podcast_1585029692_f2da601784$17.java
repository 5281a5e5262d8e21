/*
 * Shows dialog 2 for an item with no lookup result: it closes dialog 3 and clears the pending task
 * and item. Title and description come from the captured item, and every other field is left
 * blank.
 */
package com.belrelia.audiobook;

final class Podcast_1585029692_f2da601784$17 implements Runnable {
    final Podcast_1585029692_f2da601784 activity;
    final AudioItem item;
    
    Podcast_1585029692_f2da601784$17(Podcast_1585029692_f2da601784 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfoTask();
        this.activity.clearTrackInfoItem();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.resetTrackInfoScroll();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
