/*
 * Callback for one item that fills the outer object's track-info fields from a TrackInfo, removes
 * dialog 3 and shows dialog 2. The title and description always come from the item, while artist,
 * album and genre come from the TrackInfo.
 */
package com.belrelia.audiobook;

final class Audioplayer_1585029691_c2cd05e9df$17 implements TrackInfoCallback {
    final Audioplayer_1585029691_c2cd05e9df outer;
    final AudioItem item;

    Audioplayer_1585029691_c2cd05e9df$17(Audioplayer_1585029691_c2cd05e9df outer,
                     AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {

        // Dialog 3 is removed and the task is cleared before the fields are filled, so dialog 2 is
        // shown only after every field has a value.
        outer.removeDialog(3);

        outer.clearTrackInfoTask();

        outer.trackInfoTitle = this.item.title;

        // A null trackInfo blanks artist, album and genre, but dialog 2 is still shown.
        if (trackInfo != null) {

            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoGenre = trackInfo.genre;

        } else {

            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoGenre = "";

        }

        outer.trackInfoComment = "";
        outer.trackInfoDescription = this.item.description;

        outer.resetTrackInfoScroll();
        // The flag is set before clearTrackInfoItem, once every field is filled.
        outer.showingTrackInfo = true;
        outer.clearTrackInfoItem();

        outer.showDialog(2);

    }

}
