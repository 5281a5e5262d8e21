/*
 * Opens the same track info dialog as the callback path but with only the item's title and
 * description; artist, album, year and the shoutcast field stay empty.
 */
package com.belrelia.audiobook;

final class Podcast_1585029692_397b314e9c$17
implements Runnable {
    final Podcast_1585029692_397b314e9c activity;
    final AudioItem item;

    Podcast_1585029692_397b314e9c$17(Podcast_1585029692_397b314e9c activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // As in the callback path, dialog 3 is removed and the pending task cleared before any
        // field is set.
        this.activity.removeDialog(3);
        this.activity.clearTrackInfoTask();
        // Unlike the callback path, the pending item is cleared before the fields are set.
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
