/*
 * Shows the track info dialog for an item using only its own title and description, with the
 * fetched fields blank; it is the same sequence as the callback in $16 with no fetched result.
 */
package com.belrelia.audiobook;

final class Podcast_1586764623_df03d1b4fc$17 implements Runnable {
    final Podcast_1586764623_df03d1b4fc podcast;
    final AudioItem item;

    Podcast_1586764623_df03d1b4fc$17(Podcast_1586764623_df03d1b4fc podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        podcast.clearTrackInfoTask();
        podcast.clearTrackInfoItem();
        podcast.trackInfoTitle = item.title;
        // Blanked explicitly so that values from a previously shown track do not appear in dialog
        // 2.
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.resetTrackInfoScroll();
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
