package com.belrelia.audiobook;

final class Podcast_1586766605_7c3fba2316$17 implements Runnable {

    final AudioItem item;
    final Podcast_1586766605_7c3fba2316 this$0;

    Podcast_1586766605_7c3fba2316$17(Podcast_1586766605_7c3fba2316 this$0, AudioItem item) {
        super();
        
        this.this$0 = this$0;
        this.item = item;
    }

    /**
     * Shows the track info dialog using only the item's own title and description; every looked-up
     * field is cleared to an empty string.
     */
    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.clearTrackInfoTask();
        // The item is cleared before the new fields are set.
        this$0.clearTrackInfoItem();
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.resetTrackInfoScroll();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

}
