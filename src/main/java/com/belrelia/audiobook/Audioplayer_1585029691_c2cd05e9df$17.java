package com.belrelia.audiobook;

/**
 * Called when track info arrives; shows the info dialog filled from the item and, when present,
 * the track info.
 */
final class ItemInfoCallback implements TrackInfoCallback {
    final Audioplayer_1585029691_c2cd05e9df outer;
    final AudioItem item;

    ItemInfoCallback(Audioplayer_1585029691_c2cd05e9df outer,
                     AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {

        // The progress dialog is removed and the request dropped first, so a late reply cannot
        // reopen it.
        outer.removeDialog(3);

        outer.cancelTrackInfoRequest();

        outer.infoTitle = this.item.title;

        // A null result still opens the dialog, with artist, album and genre left empty.
        if (trackInfo != null) {

            outer.infoArtist = trackInfo.artist;
            outer.infoAlbum = trackInfo.album;
            outer.infoGenre = trackInfo.genre;

        } else {

            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";

        }

        outer.infoComment = "";
        outer.infoDescription = this.item.description;

        outer.prepareInfoDialog();
        // The flag is set before updateControls so the controls reflect the open dialog.
        outer.infoDialogShown = true;
        outer.updateControls();

        outer.showDialog(2);

    }

}
