/*
 * A Runnable that opens the track-info dialog for an item using only the item's title and
 * description, after removing dialog 3 and clearing the pending task and item.
 */
package com.belrelia.audiobook;

final class ShowTrackInfoDialogTask implements Runnable {
    final Podcast_1585029692_97b6b26b59 podcast;
    final AudioItem item;

    ShowTrackInfoDialogTask(Podcast_1585029692_97b6b26b59 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        podcast.clearTrackInfoTask();
        // Clears the pending item before the dialog opens.
        podcast.clearTrackInfoItem();

        podcast.trackInfoTitle = item.title;
        // Artist, album, year and trackInfoShoutcast are blanked so values from an earlier track
        // do not show in this dialog.
        podcast.trackInfoAlbum = podcast.trackInfoArtist = podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.resetTrackInfoScroll();
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
