package com.belrelia.audiobook;

final class Audioplayer_1585029691_5fd8d0d366$17 implements TrackInfoCallback {
    final Audioplayer_1585029691_5fd8d0d366 this$0;
    final AudioItem val$item;

    Audioplayer_1585029691_5fd8d0d366$17(Audioplayer_1585029691_5fd8d0d366 activity, AudioItem item) {
        this$0 = activity;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed before dialog 2 is shown, so only one of them is on screen at a
        // time.
        this$0.removeDialog(3);
        this$0.clearTrackInfoTask();
        this$0.trackInfoTitle = val$item.title;
        // A null result still shows the dialog, with the item's title and empty artist, album and
        // genre.
        if (trackinfo != null) {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoGenre = trackinfo.genre;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoGenre = "";
        }
        this$0.trackInfoComment = "";
        this$0.trackInfoDescription = val$item.uri;
        this$0.resetTrackInfoScroll();
        // Set before clearTrackInfoItem runs, once every field is filled.
        this$0.showingTrackInfo = true;
        this$0.clearTrackInfoItem();
        this$0.showDialog(2);
    }
}
