/*
 * When track info arrives, closes dialog 3, drops the pending task, fills the podcast's track info
 * fields from the item and the result, and then opens dialog 2 to show them.
 */
package com.belrelia.audiobook;

final class Podcast_1586764623_df03d1b4fc$16 implements TrackInfoCallback {
    final Podcast_1586764623_df03d1b4fc podcast;
    final AudioItem item;

    Podcast_1586764623_df03d1b4fc$16(Podcast_1586764623_df03d1b4fc podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        podcast.removeDialog(3);
        podcast.clearTrackInfoTask();
        podcast.trackInfoTitle = item.title;
        // A null result blanks artist, album and year, so the dialog never shows values left over
        // from an earlier track.
        if (trackInfo != null) {
            podcast.trackInfoArtist = trackInfo.artist;
            podcast.trackInfoAlbum = trackInfo.album;
            podcast.trackInfoYear = trackInfo.year;
        }
        else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.resetTrackInfoScroll();
        podcast.showingTrackInfo = true;
        // Cleared only after the fields are copied, because item.title and item.description come
        // from the item this callback holds.
        podcast.clearTrackInfoItem();
        podcast.showDialog(2);
    }
}
