/*
 * Receives the track info fetched for one audio item and passes it to the player for display; on
 * some errors it stores the error message on the player.
 */
package com.belrelia.audiobook;

/**
 * Receives the track info requested for an audio item.
 */
final class Audioplayer_1585029691_938cc8a670$16 implements Downloader.TrackListener {
    final Audioplayer_1585029691_938cc8a670 player;
    final AudioItem item;

    Audioplayer_1585029691_938cc8a670$16(Audioplayer_1585029691_938cc8a670 player,
            AudioItem item) {
        this.player = player;
        this.item = item;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo) {
        player.showTrackInfo(item, trackInfo);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onError(String errorMessage, int type) {
        // Only error types -1 and -3 store the message; any other type is dropped, and lastBadHtml
        // keeps its earlier value.
        if (type == -3 || type == -1) {
            player.lastBadHtml = errorMessage;
        }
    }
}
