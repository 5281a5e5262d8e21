package com.belrelia.audiobook;

/**
 * Opens the track info dialog with only the item's title and description and leaves the metadata
 * fields empty.
 */
final class ShowTrackInfoRunnable implements Runnable {
    private final AudioItem item;
    private final Podcast_1586766737_153f278cb0 outer;

    ShowTrackInfoRunnable(Podcast_1586766737_153f278cb0 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.resetTrackInfoFields();
        // Unlike ShowTrackInfoCallback, this dismisses the progress dialog before filling in the
        // fields.
        this.outer.dismissTrackInfoProgressDialog();
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.updateTrackInfoDialogText();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
