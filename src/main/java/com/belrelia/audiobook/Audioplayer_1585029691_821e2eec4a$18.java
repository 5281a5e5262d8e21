package com.belrelia.audiobook;

/**
 * Runnable that shows the item's info dialog using only its title and description, with the
 * track-derived fields left empty.
 */
final class Audioplayer_1585029691_821e2eec4a$18 implements java.lang.Runnable {
    final Audioplayer_1585029691_821e2eec4a this$0;
    final AudioItem val$item;
    
    Audioplayer_1585029691_821e2eec4a$18(Audioplayer_1585029691_821e2eec4a outer, AudioItem item) {
        this.this$0 = outer;
        this.val$item = item;
    }
    
    @Override
    public final void run() {
        // Dialog 3 is removed before dialog 2 is shown, the same order the track-info callback
        // uses.
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfoTask();
        this.this$0.clearTrackInfoItem();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoGenre = "";
        this.this$0.trackInfoComment = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.resetTrackInfoScroll();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
