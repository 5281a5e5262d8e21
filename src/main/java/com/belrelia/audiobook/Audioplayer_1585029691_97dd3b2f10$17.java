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
        audioplayer_1585029691_97dd3b2f10.trackInfoTitle = this.val$item.title;
        // A null result still opens the dialog, with empty artist, album and genre instead
        // of stale values from an earlier item.
        if (trackInfo != null) {
            audioplayer_1585029691_97dd3b2f10.trackInfoGenre = trackInfo.genre;
            audioplayer_1585029691_97dd3b2f10.trackInfoArtist = trackInfo.artist;
            audioplayer_1585029691_97dd3b2f10.trackInfoAlbum = trackInfo.album;
        } else {
            audioplayer_1585029691_97dd3b2f10.trackInfoGenre = "";
            audioplayer_1585029691_97dd3b2f10.trackInfoArtist = "";
            audioplayer_1585029691_97dd3b2f10.trackInfoAlbum = "";
        }
        audioplayer_1585029691_97dd3b2f10.trackInfoComment = "";
        audioplayer_1585029691_97dd3b2f10.trackInfoDescription = this.val$item.uri;
        audioplayer_1585029691_97dd3b2f10.resetTrackInfoScroll();
        audioplayer_1585029691_97dd3b2f10.showingTrackInfo = true;
        audioplayer_1585029691_97dd3b2f10.clearTrackInfoItem();
        audioplayer_1585029691_97dd3b2f10.showDialog(2);
    }
}
