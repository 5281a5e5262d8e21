/*
 * Applies a track-info lookup result for an AudioItem to the activity: it removes dialog 3, resets
 * state, takes title and URL from the item and artist, album and genre from the info, refreshes
 * the UI, then stops the current track and shows dialog 2.
 */
package com.belrelia.audiobook;

final class ItemInfoCallback implements TrackInfoCallback {
    final AudioplayerActivity player;
    final AudioItem item;

    ItemInfoCallback(AudioplayerActivity player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        player.removeDialog(3);
        player.resetTrackState();
        player.trackTitle = item.title;
        // A null result falls back to empty strings, so these fields never get null from this
        // path.
        if (info != null) {
            player.trackArtist = info.artist;
            player.trackAlbum = info.album;
            player.trackGenre = info.genre;
        } else {
            player.trackArtist = "";
            player.trackAlbum = "";
            player.trackGenre = "";
        }
        player.trackComment = "";
        player.trackUrl = item.url;
        player.updateTrackUi();
        player.trackInfoReady = true;
        player.stopCurrentTrack();
        player.showDialog(2);
    }
}
