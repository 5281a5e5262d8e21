package com.belrelia.audiobook;

final class Audioplayer_1585029691_97dd3b2f10$17
implements TrackInfoCallback {
    final Audioplayer_1585029691_97dd3b2f10 this$0;
    final AudioItem val$item;

    Audioplayer_1585029691_97dd3b2f10$17(Audioplayer_1585029691_97dd3b2f10 audioplayer_1585029691_97dd3b2f10, AudioItem audioItem) {
        this.this$0 = audioplayer_1585029691_97dd3b2f10;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is dismissed before dialog 2 is shown, so the two are never on screen together.
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfoTask();
        Audioplayer_1585029691_97dd3b2f10 audioplayer_1585029691_97dd3b2f10 = this.this$0;
        audioplayer_1585029691_97dd3b2f10.detailName = this.val$item.name;
        // A null result still opens the dialog, with empty title, subtitle and description instead
        // of stale values from an earlier item.
        if (trackInfo != null) {
            audioplayer_1585029691_97dd3b2f10.detailTitle = trackInfo.title;
            audioplayer_1585029691_97dd3b2f10.detailSubtitle = trackInfo.subtitle;
            audioplayer_1585029691_97dd3b2f10.detailDescription = trackInfo.description;
        } else {
            audioplayer_1585029691_97dd3b2f10.detailTitle = "";
            audioplayer_1585029691_97dd3b2f10.detailSubtitle = "";
            audioplayer_1585029691_97dd3b2f10.detailDescription = "";
        }
        audioplayer_1585029691_97dd3b2f10.detailNote = "";
        audioplayer_1585029691_97dd3b2f10.detailInfo = this.val$item.info;
        audioplayer_1585029691_97dd3b2f10.resetTrackInfoScroll();
        audioplayer_1585029691_97dd3b2f10.showingDetails = true;
        audioplayer_1585029691_97dd3b2f10.clearTrackInfoItem();
        audioplayer_1585029691_97dd3b2f10.showDialog(2);
    }
}
