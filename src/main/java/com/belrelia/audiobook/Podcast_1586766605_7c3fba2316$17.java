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
        Podcast_1586766605_7c3fba2316.clearTrackInfo(this$0);
        // The views are refreshed before the new fields are set, and again later through
        // prepareTrackInfoDialog.
        Podcast_1586766605_7c3fba2316.updateTrackInfoViews(this$0);
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        Podcast_1586766605_7c3fba2316.prepareTrackInfoDialog(this$0);
        this$0.trackInfoShowing = true;
        this$0.showDialog(2);
    }

}
