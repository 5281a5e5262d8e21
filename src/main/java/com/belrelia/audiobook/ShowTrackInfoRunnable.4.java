package com.belrelia.audiobook;

final class ShowTrackInfoRunnable implements Runnable {
    final AudioItem item;
    final Podcast_1586765073_e13f9134e7 activity;

    ShowTrackInfoRunnable(Podcast_1586765073_e13f9134e7 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.resetTrackInfoDialog();
        // Unlike TrackInfoLoadedCallback, the dialog is prepared before the fields are set, and
        // only the title and description are filled.
        this.activity.prepareTrackInfoDialog();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.refreshTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
