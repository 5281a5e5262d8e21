/*
 * Passes a found track to the activity together with its AudioItem; on error codes -3 or -1 it
 * records the failing ID in failedTrackId, and any other code is ignored.
 */
package com.belrelia.audiobook;

final class ItemTrackListener implements TrackLookup.TrackListener {
    final AudioplayerActivity player;
    final AudioItem item;

    ItemTrackListener(AudioplayerActivity player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onTrackFound(TrackInfo2 info) {
        player.applyTrackInfo(item, info);
    }

    @Override
    public final void onError(String id, int errorCode) {
        switch (errorCode) {
            case -3:
            case -1:
                player.failedTrackId = id;
                break;
        }
    }
}
