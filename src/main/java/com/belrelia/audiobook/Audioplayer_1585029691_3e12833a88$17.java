package com.belrelia.audiobook;

/**
 * Fills the info fields from the track info, then shows dialog 2 after removing dialog 3.
 */
final class Audioplayer_1585029691_3e12833a88$17 implements TrackInfoCallback {
    final Audioplayer_1585029691_3e12833a88 owner;
    final AudioItem item;

    Audioplayer_1585029691_3e12833a88$17(Audioplayer_1585029691_3e12833a88 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        Audioplayer_1585029691_3e12833a88.access$5300(owner);
        this.owner.infoTitle = this.item.title;
        if(trackInfo != null) {
            this.owner.infoArtist = trackInfo.artist;
            this.owner.infoAlbum = trackInfo.album;
            this.owner.infoGenre = trackInfo.genre;
        } else {
            this.owner.infoArtist = "";
            this.owner.infoAlbum = "";
            this.owner.infoGenre = "";
        }

        this.owner.infoComment = "";
        this.owner.infoPath = this.item.path;
        Audioplayer_1585029691_3e12833a88.access$5100(owner);
        this.owner.infoDialogRequested = true;
        // Here access$5500 runs after infoDialogRequested is set; the Runnable in $18 calls it
        // before the fields are filled.
        Audioplayer_1585029691_3e12833a88.access$5500(owner);
        this.owner.showDialog(2);
    }
}
