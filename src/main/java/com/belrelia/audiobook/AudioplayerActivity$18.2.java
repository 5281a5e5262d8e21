/*
 * Shows track info built only from the captured item's title and URL, with every other field
 * empty. Unlike the TrackInfo callback, this one calls refreshControls before showingTrackInfo is
 * set, so that refresh sees the flag's earlier value.
 */
package com.belrelia.audiobook;

final class AudioplayerActivity$18 implements Runnable {
    AudioplayerActivity$18(AudioplayerActivity player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        this.player.clearTrackInfo();
        this.player.refreshControls();
        this.player.infoTitle = this.item.title;
        this.player.infoArtist = "";
        this.player.infoAlbum = "";
        this.player.infoGenre = "";
        this.player.infoComment = "";
        this.player.infoUrl = this.item.url;
        this.player.prepareTrackInfo();
        this.player.showingTrackInfo = true;
        this.player.showDialog(2);
    }

    final AudioplayerActivity player;
    final AudioItem item;
}
