/*
 * Forwards a downloader's callbacks to the player: track info goes to onTrackInfoDownloaded
 * together with the AudioItem captured at construction, and a download result of -3 or -1 stores
 * its filename in failedFilename.
 */
package com.belrelia.audiobook;

final class AudioplayerActivity$16 implements Downloader.TrackListener {
    AudioplayerActivity$16(
            AudioplayerActivity player,
            AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 ti) {
        this.player.onTrackInfoDownloaded(this.item, ti);
    }

    @Override
    public final void onDownloadResult(String filename, int result) {
        if (result == -3 || result == -1)
        {
            this.player.failedFilename = filename;
        }
    }

    final AudioplayerActivity player;
    final AudioItem item;
}
