package com.belrelia.audiobook;

/**
 * Displays the track info dialog using only the data of the audio item.
 */
final class Audioplayer_1585029691_938cc8a670$18 implements Runnable {
    final Audioplayer_1585029691_938cc8a670 player;
    final AudioItem item;

    Audioplayer_1585029691_938cc8a670$18(Audioplayer_1585029691_938cc8a670 player,
            AudioItem item) {
        this.player = player;
        this.item = item;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void run() {
        // This path uses only the item's own title and file; all track fields are cleared to
        // empty.
        player.removeDialog(3);
        player.clearTrackInfoTask();
        // The item is cleared here before the fields are set and before showingTrackInfo becomes
        // true, unlike the loaded-info path.
        player.clearTrackInfoItem();
        player.trackInfoTitle = item.title;
        player.trackInfoGenre = "";
        player.trackInfoArtist = "";
        player.trackInfoAlbum = "";
        player.trackInfoComment = "";
        player.trackInfoDescription = item.uri;
        player.resetTrackInfoScroll();
        player.showingTrackInfo = true;

        // Show the dialog once all the data has been set up
        player.showDialog(2);
    }
}
