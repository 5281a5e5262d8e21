package com.belrelia.audiobook;

/**
 * Displays a dialog that provides information about a track once its
 * track info has been loaded.
 */
final class Audioplayer_1585029691_938cc8a670$17 implements TrackInfoCallback {
    final Audioplayer_1585029691_938cc8a670 player;
    final AudioItem item;

    Audioplayer_1585029691_938cc8a670$17(Audioplayer_1585029691_938cc8a670 player,
            AudioItem item) {
        this.player = player;
        this.item = item;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown with the loaded data.
        player.removeDialog(3);
        player.clearTrackInfoTask();
        player.trackInfoTitle = item.title;

        // Set or restore default values
        if (trackInfo != null) {
            player.trackInfoGenre = trackInfo.genre;
            player.trackInfoArtist = trackInfo.artist;
            player.trackInfoAlbum = trackInfo.album;
        } else {
            player.trackInfoGenre = "";
            player.trackInfoArtist = "";
            player.trackInfoAlbum = "";
        }

        player.trackInfoComment = "";
        player.trackInfoDescription = item.uri;

        // Show the dialog once all the data has been set up
        player.resetTrackInfoScroll();
        // The flag is set before clearTrackInfoItem, once every field is filled.
        player.showingTrackInfo = true;
        player.clearTrackInfoItem();
        player.showDialog(2);
    }
}
