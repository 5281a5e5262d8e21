package com.belrelia.audiobook;

/**
 * Shows the item's title and description alone, with every other info field cleared.
 */
final class Podcast_1586767330_907418057d$17 implements Runnable {
    final Podcast_1586767330_907418057d this$1;
    final AudioItem val$item;

    Podcast_1586767330_907418057d$17(Podcast_1586767330_907418057d activity, AudioItem item) {
        this.this$1 = activity;
        this.val$item = item;
    }

    @Override
    public final void run() {
        this.this$1.removeDialog(3);
        this.this$1.clearTrackInfoTask();
        this.this$1.clearTrackInfoItem();
        this.this$1.trackInfoTitle = val$item.title;
        this.this$1.trackInfoArtist = "";
        this.this$1.trackInfoAlbum = "";
        this.this$1.trackInfoYear = "";
        this.this$1.trackInfoShoutcast = "";
        this.this$1.trackInfoDescription = val$item.description;
        this.this$1.resetTrackInfoScroll();
        this.this$1.showingTrackInfo = true;
        this.this$1.showDialog(2);
    }
}
