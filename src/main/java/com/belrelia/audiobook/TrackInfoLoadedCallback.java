/*
 * A callback that fills the podcast's track-info fields from the item and a TrackInfo result, then
 * shows dialog 2 in place of dialog 3; a null result blanks artist, album and year.
 */
package com.belrelia.audiobook;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Podcast_1585029692_97b6b26b59 podcast;
    final AudioItem item;

    TrackInfoLoadedCallback(Podcast_1585029692_97b6b26b59 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        podcast.removeDialog(3);
        podcast.clearTrackInfoTask();

        podcast.trackInfoTitle = item.title;
        if (trackInfo != null) {
            podcast.trackInfoArtist = trackInfo.artist;
            podcast.trackInfoAlbum = trackInfo.album;
            podcast.trackInfoYear = trackInfo.year;
        } else {
            podcast.trackInfoAlbum = podcast.trackInfoArtist = podcast.trackInfoYear = "";
        }
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        // The scroll reset and showingTrackInfo come before showDialog so that the dialog is
        // built from the final fields.
        podcast.resetTrackInfoScroll();
        podcast.showingTrackInfo = true;

        // The pending item is cleared only after its title and description have been copied into
        // the fields, just before the dialog is shown.
        podcast.clearTrackInfoItem();
        podcast.showDialog(2);
    }
}
