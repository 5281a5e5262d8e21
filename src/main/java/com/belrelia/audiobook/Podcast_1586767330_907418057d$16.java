package com.belrelia.audiobook;

/**
 * Fills the track info fields for the item and shows dialog 2 after closing progress dialog 3.
 */
final class Podcast_1586767330_907418057d$16 implements TrackInfoCallback {
    final Podcast_1586767330_907418057d this$1;
    final AudioItem val$item;

    Podcast_1586767330_907418057d$16(Podcast_1586767330_907418057d activity, AudioItem item) {
        this.this$1 = activity;
        this.val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.this$1.removeDialog(3);
        this.this$1.clearTrackInfoTask();
        this.this$1.trackInfoTitle = val$item.title;
        // A null info still opens the dialog, with artist, album and year left empty.
        if (info != null) {
            this.this$1.trackInfoArtist = info.artist;
            this.this$1.trackInfoAlbum = info.album;
            this.this$1.trackInfoYear = info.year;
        } else {
            this.this$1.trackInfoArtist = "";
            this.this$1.trackInfoAlbum = "";
            this.this$1.trackInfoYear = "";
        }

        this.this$1.trackInfoShoutcast = "";
        this.this$1.trackInfoDescription = val$item.description;
        // Called only after all trackInfo fields are set, and before showingTrackInfo and the
        // dialog.
        this.this$1.resetTrackInfoScroll();
        this.this$1.showingTrackInfo = true;
        this.this$1.clearTrackInfoItem();
        this.this$1.showDialog(2);
    }
}
