/*
 * Shows a track's info dialog on the activity using only the AudioItem's own title and
 * description, leaving artist, album, year and shoutcast blank.
 */
package com.belrelia.audiobook;

final class Podcast_1586765073_e13f9134e7_ShowTrackInfoRunnable implements Runnable {
    final AudioItem item;
    final Podcast_1586765073_e13f9134e7 activity;

    Podcast_1586765073_e13f9134e7_ShowTrackInfoRunnable(Podcast_1586765073_e13f9134e7 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfoTask();
        // Unlike Podcast_1586765073_e13f9134e7_TrackInfoLoadedCallback, the pending item is cleared before
        // the fields are set, and only the title and description are filled.
        this.activity.clearTrackInfoItem();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.resetTrackInfoScroll();
        // The flag is set before showDialog(2), so it already holds true while the dialog is being
        // created and prepared.
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
