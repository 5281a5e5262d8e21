package com.belrelia.audiobook;

final class Audioplayer_1585029691_adad385fcf$17 implements TrackInfoCallback {

    final Audioplayer_1585029691_adad385fcf this$0;
    final AudioItem val$item;

    Audioplayer_1585029691_adad385fcf$17(Audioplayer_1585029691_adad385fcf audioplayer, AudioItem audioitem) {
        this$0 = audioplayer;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed before the info dialog opens; a null trackinfo still opens the
        // dialog, with empty artist, album and genre fields.
        this$0.removeDialog(3);
        this$0.clearTrackInfoTask();
        this$0.trackInfoTitle = val$item.title;
        if (trackinfo != null) {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoGenre = trackinfo.genre;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoGenre = "";
        }
        // The comment is always cleared, because TrackInfo supplies no comment here.
        this$0.trackInfoComment = "";
        this$0.trackInfoDescription = val$item.uri;
        this$0.resetTrackInfoScroll();
        // The flag is set before dialog 2 is shown, so the dialog's creation sees the request.
        this$0.showingTrackInfo = true;
        this$0.clearTrackInfoItem();
        this$0.showDialog(2);
    }
}
