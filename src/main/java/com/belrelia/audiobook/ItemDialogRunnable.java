/*
 * Runnable that removes dialog 3, resets state, stops the current track and fills the track fields
 * from an AudioItem with only its title and URL, blanking artist, album, genre and comment, then
 * marks track info ready and shows dialog 2.
 */
package com.belrelia.audiobook;

final class ItemDialogRunnable implements Runnable {
    final AudioplayerActivity player;
    final AudioItem item;

    ItemDialogRunnable(AudioplayerActivity player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        player.resetTrackState();
        player.stopCurrentTrack();
        player.trackTitle = item.title;
        player.trackArtist = "";
        player.trackAlbum = "";
        player.trackGenre = "";
        player.trackComment = "";
        player.trackUrl = item.url;
        player.updateTrackUi();
        player.trackInfoReady = true;
        player.showDialog(2);
    }
}
