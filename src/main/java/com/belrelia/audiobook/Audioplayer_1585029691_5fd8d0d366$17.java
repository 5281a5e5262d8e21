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
        this$0.trackTitle = val$item.title;
        // A null result still shows the dialog, with the item's title and empty artist, album and
        // genre.
        if (trackinfo != null) {
            this$0.trackArtist = trackinfo.artist;
            this$0.trackAlbum = trackinfo.album;
            this$0.trackGenre = trackinfo.genre;
        } else {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackGenre = "";
        }
        this$0.trackComment = "";
        this$0.trackFileName = val$item.fileName;
        this$0.resetTrackInfoScroll();
        // Set before clearTrackInfoItem runs, so code called from there already sees the track info as
        // ready.
        this$0.trackInfoReady = true;
        this$0.clearTrackInfoItem();
        this$0.showDialog(2);
    }
}
