package com.belrelia.audiobook;

/**
 * Fills the outer activity's info fields for one item and shows dialog 2, replacing the dialog
 * with id 3.
 */
final class Audioplayer_1585029691_821e2eec4a$17 implements com.belrelia.audiobook.TrackInfoCallback {
    final Audioplayer_1585029691_821e2eec4a this$0;
    final AudioItem val$item;
    
    Audioplayer_1585029691_821e2eec4a$17(Audioplayer_1585029691_821e2eec4a outer, AudioItem item) {
        this.this$0 = outer;
        this.val$item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfoTask();
        this.this$0.trackInfoTitle = this.val$item.title;
        // With no track info, the artist, album and genre are cleared so values from a previous
        // item are not shown.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoGenre = trackInfo.genre;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoGenre = "";
        }
        // The comment is always cleared; the title and description come from the item, not the
        // track info.
        this.this$0.trackInfoComment = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.resetTrackInfoScroll();
        this.this$0.showingTrackInfo = true;
        this.this$0.clearTrackInfoItem();
        this.this$0.showDialog(2);
    }
}
