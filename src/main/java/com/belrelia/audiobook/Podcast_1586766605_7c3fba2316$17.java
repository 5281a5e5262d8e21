/*
 * Runnable that fills the activity's track info fields from an AudioItem alone, leaving artist,
 * album, year and shoutcast empty, then shows dialog 2.
 */
package com.belrelia.audiobook;

final class Podcast_1586766605_7c3fba2316$17 implements Runnable {

    final AudioItem item;
    final Podcast_1586766605_7c3fba2316 activity;

    Podcast_1586766605_7c3fba2316$17(Podcast_1586766605_7c3fba2316 activity, AudioItem item) {
        super();
        
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.clearTrackInfoTask();
        // The item is cleared before the new fields are set.
        activity.clearTrackInfoItem();
        // Title and description come from the item held in this runnable's own final field.
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.resetTrackInfoScroll();
        // The flag and all fields are set before showDialog(2) is called.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

}
