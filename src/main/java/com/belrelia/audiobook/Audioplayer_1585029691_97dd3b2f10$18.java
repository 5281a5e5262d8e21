package com.belrelia.audiobook;

final class Audioplayer_1585029691_97dd3b2f10$18
implements Runnable {
    final Audioplayer_1585029691_97dd3b2f10 this$0;
    final AudioItem val$item;

    Audioplayer_1585029691_97dd3b2f10$18(Audioplayer_1585029691_97dd3b2f10 audioplayer_1585029691_97dd3b2f10, AudioItem audioItem) {
        this.this$0 = audioplayer_1585029691_97dd3b2f10;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfoTask();
        // Unlike the track-info callback, clearTrackInfoItem runs here before the fields are filled
        // rather than after.
        this.this$0.clearTrackInfoItem();
        Audioplayer_1585029691_97dd3b2f10 audioplayer_1585029691_97dd3b2f10 = this.this$0;
        audioplayer_1585029691_97dd3b2f10.trackInfoTitle = this.val$item.title;
        audioplayer_1585029691_97dd3b2f10.trackInfoGenre = "";
        audioplayer_1585029691_97dd3b2f10.trackInfoArtist = "";
        audioplayer_1585029691_97dd3b2f10.trackInfoAlbum = "";
        audioplayer_1585029691_97dd3b2f10.trackInfoComment = "";
        audioplayer_1585029691_97dd3b2f10.trackInfoDescription = this.val$item.uri;
        audioplayer_1585029691_97dd3b2f10.resetTrackInfoScroll();
        audioplayer_1585029691_97dd3b2f10.showingTrackInfo = true;
        audioplayer_1585029691_97dd3b2f10.showDialog(2);
    }
}
