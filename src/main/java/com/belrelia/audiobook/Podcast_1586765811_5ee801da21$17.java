/*
 * Opens dialog 2 for an item with no looked-up track info, filling it only from the item's title
 * and description and blanking the other fields.
 */
package com.belrelia.audiobook;

final class Podcast_1586765811_5ee801da21$17 implements Runnable {
    final Podcast_1586765811_5ee801da21 owner;

    final AudioItem item;

    Podcast_1586765811_5ee801da21$17(Podcast_1586765811_5ee801da21 activity,
                                     AudioItem item) {
        this.owner = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // As in the loaded callback, dialog 3 is removed and the pending task is cleared before
        // any field is set.
        this.owner.removeDialog(3);
        this.owner.clearTrackInfoTask();
        // Unlike the loaded callback, clearTrackInfoItem runs here before the fields are set.
        this.owner.clearTrackInfoItem();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.resetTrackInfoScroll();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
