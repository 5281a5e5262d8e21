/*
 * Fills the owner's info fields from a track info result, using blanks for artist, album and
 * description when the result is null, then refreshes the player state and shows dialog 2 after
 * removing dialog 3.
 */
package com.belrelia.audiobook;

/**
 * Callback which receives the track information for a specific item and
 * shows it in the track info dialog.
 */
final class Audioplayer_Activity$17 implements TrackInfoCallback {
    final AudioplayerActivity owner;
    final AudioItem item;

    Audioplayer_Activity$17(
            final AudioplayerActivity owner,
            final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.clearPendingInfoRequest();
        owner.infoTitle = item.title;
        if (null != trackInfo) {
            owner.infoArtist = trackInfo.artist;
            owner.infoAlbum = trackInfo.album;
            owner.infoDescription = trackInfo.description;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoDescription = "";
        }
        // Comment and URL never come from the track info: the comment is always blank and the URL
        // is the item's own.
        owner.infoComment = "";
        owner.infoUrl = item.url;
        owner.applyTrackInfo();
        owner.trackInfoShown = true;
        owner.refreshPlayerState();
        owner.showDialog(2);
    }
}
