/*
 * Runnable for one item that shows dialog 2 with only the item's title and description. Artist,
 * album, genre and comment are set to empty strings.
 */
package com.belrelia.audiobook;

final class Audioplayer_1585029691_c2cd05e9df$18 implements Runnable {
    final Audioplayer_1585029691_c2cd05e9df outer;
    final AudioItem item;

    Audioplayer_1585029691_c2cd05e9df$18(Audioplayer_1585029691_c2cd05e9df outer,
                 AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {

        outer.removeDialog(3);

        outer.clearTrackInfoTask();

        // Unlike the TrackInfo callback, this clears the item before the fields are filled and
        // before showingTrackInfo is set.
        outer.clearTrackInfoItem();

        outer.trackInfoTitle = item.title;

        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoGenre = "";

        outer.trackInfoComment = "";
        outer.trackInfoDescription = item.description;

        outer.resetTrackInfoScroll();
        outer.showingTrackInfo = true;
        outer.showDialog(2);

    }

}
