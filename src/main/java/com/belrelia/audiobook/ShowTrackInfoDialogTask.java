package com.belrelia.audiobook;

/**
 * Shows dialog 2 with only the item's title and description, leaving the metadata fields empty.
 */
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
        podcast.clearTrackInfo();
        // Clears the play intent before the dialog opens.
        podcast.clearPlayIntentIfSet();

        podcast.trackInfoTitle = item.title;
        podcast.trackInfoAlbum = podcast.trackInfoArtist = podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.sortTrackInfo();
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
