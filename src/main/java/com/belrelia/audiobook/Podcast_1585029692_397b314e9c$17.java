package com.belrelia.audiobook;

final class Podcast_1585029692_397b314e9c$17
implements Runnable {
    final /* synthetic */ Podcast_1585029692_397b314e9c this$0;
    final /* synthetic */ AudioItem val$item;

    Podcast_1585029692_397b314e9c$17(Podcast_1585029692_397b314e9c activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfoTask();
        // Unlike the callback path, the pending item is cleared before the fields are set.
        this.this$0.clearTrackInfoItem();
        this.this$0.trackInfoTitle = this.val$item.title;
        // Only the item's own title and description are shown; other fields are blanked.
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.resetTrackInfoScroll();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
