/*
 * Fills the player's track-info fields for the captured AudioItem, then shows dialog 2. Title and
 * URL come from the item; artist, album and genre come from the TrackInfo, or are empty strings
 * when it is null; the comment is always empty. showingTrackInfo is set before refreshControls, so
 * that refresh sees the flag.
 */
package com.belrelia.audiobook;

final class AudioplayerActivity$17 implements TrackInfoCallback {
    AudioplayerActivity$17(AudioplayerActivity player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo ti) {
        this.player.removeDialog(3);
        this.player.clearTrackInfo();
        this.player.infoTitle = this.item.title;
        if (ti != null) {
            this.player.infoArtist = ti.artist;
            this.player.infoAlbum = ti.album;
            this.player.infoGenre = ti.genre;
        } else {
            this.player.infoArtist = "";
            this.player.infoAlbum = "";
            this.player.infoGenre = "";
        }
        this.player.infoComment = "";
        this.player.infoUrl = this.item.url;
        this.player.prepareTrackInfo();
        this.player.showingTrackInfo = true;
        this.player.refreshControls();
        this.player.showDialog(2);
    }

    final AudioplayerActivity player;
    final AudioItem item;
}
