package com.belrelia.audiobook;

/**
 * A {@link Runnable} which shows the track info dialog for a specific item
 * with only the item's own details and empty track information.
 */
final class Audioplayer_Activity$18 implements Runnable {
    final AudioplayerActivity owner;
    final AudioItem item;

    Audioplayer_Activity$18(
            final AudioplayerActivity owner,
            final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same outcome as a null result in the track info callback, but refreshPlayerState runs
        // before the fields are filled.
        owner.removeDialog(3);
        owner.clearPendingInfoRequest();
        owner.refreshPlayerState();
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoDescription = "";
        owner.infoComment = "";
        owner.infoUrl = item.url;
        owner.applyTrackInfo();
        // The flag is set before showDialog so the dialog is shown with info already marked as
        // shown.
        owner.trackInfoShown = true;
        owner.showDialog(2);
    }
}
