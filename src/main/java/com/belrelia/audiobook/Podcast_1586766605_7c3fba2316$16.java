package com.belrelia.audiobook;

final class Podcast_1586766605_7c3fba2316$16 implements TrackInfoCallback {

    final Podcast_1586766605_7c3fba2316 this$0;
    final AudioItem item;

    Podcast_1586766605_7c3fba2316$16(Podcast_1586766605_7c3fba2316 this$0, AudioItem item) {
        super();
        
        this.this$0 = this$0;
        this.item = item;
    }

    /**
     * Replaces any dialog 3 with dialog 2, which shows the item's title and description along with
     * the looked-up details.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this$0.removeDialog(3);
        this$0.clearTrackInfoTask();
        this$0.trackInfoTitle = item.title;
        if (trackInfo != null) {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.resetTrackInfoScroll();
        this$0.showingTrackInfo = true;
        this$0.clearTrackInfoItem();
        this$0.showDialog(2);
    }

}
