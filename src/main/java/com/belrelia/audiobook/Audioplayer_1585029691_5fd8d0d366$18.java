package com.belrelia.audiobook;

final class Audioplayer_1585029691_5fd8d0d366$18 implements Runnable {
    final Audioplayer_1585029691_5fd8d0d366 this$0;
    final AudioItem val$item;

    Audioplayer_1585029691_5fd8d0d366$18(Audioplayer_1585029691_5fd8d0d366 activity, AudioItem item) {
        this$0 = activity;
        val$item = item;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.clearTrackInfoTask();
        this$0.clearTrackInfoItem();
        this$0.trackTitle = val$item.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackGenre = "";
        this$0.trackComment = "";
        this$0.trackFileName = val$item.fileName;
        this$0.resetTrackInfoScroll();
        this$0.trackInfoReady = true;
        this$0.showDialog(2);
    }
}
