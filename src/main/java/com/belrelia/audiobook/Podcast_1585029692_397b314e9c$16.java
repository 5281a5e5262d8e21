package com.belrelia.audiobook;

final class Podcast_1585029692_397b314e9c$16
implements TrackInfoCallback {
    final /* synthetic */ Podcast_1585029692_397b314e9c this$0;
    final /* synthetic */ AudioItem val$item;

    Podcast_1585029692_397b314e9c$16(Podcast_1585029692_397b314e9c activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown, so the two never appear together.
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfoTask();
        this.this$0.trackInfoTitle = this.val$item.title;
        if (info != null) {
            this.this$0.trackInfoArtist = info.artist;
            this.this$0.trackInfoAlbum = info.album;
            this.this$0.trackInfoYear = info.year;
        } else {
            // Blank fields when no info came back, so values from an earlier track are never
            // shown.
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.resetTrackInfoScroll();
        this.this$0.showingTrackInfo = true;
        // The pending item is cleared after the fields are set, just before the dialog shows them.
        this.this$0.clearTrackInfoItem();
        this.this$0.showDialog(2);
    }
}
