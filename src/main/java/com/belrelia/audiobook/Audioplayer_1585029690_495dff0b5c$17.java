package com.belrelia.audiobook;

final class Audioplayer_1585029690_495dff0b5c$17 implements TrackInfoCallback {
    final Audioplayer_1585029690_495dff0b5c this$0;
    final AudioItem val$audioItem;

    Audioplayer_1585029690_495dff0b5c$17(Audioplayer_1585029690_495dff0b5c activity, AudioItem audioItem)
    {
        this.this$0 = activity;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is dismissed before dialog 2 shows the collected info.
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfoTask();
        this.this$0.trackInfoTitle = this.val$audioItem.title;
        if ( trackInfo != null ) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoGenre = trackInfo.genre;
        } else {  // No track info available: clear the tag fields
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoGenre = "";
        }

        // Comment is always cleared; the source info carries none.
        this.this$0.trackInfoComment = "";
        this.this$0.trackInfoDescription = this.val$audioItem.description;
        this.this$0.resetTrackInfoScroll();
        this.this$0.showingTrackInfo = true;
        this.this$0.clearTrackInfoItem();
        this.this$0.showDialog(2);
    }
}
