package com.belrelia.audiobook;

/**
 * Listener for the remote information download of a specific item.
 */
final class Audioplayer_Activity$16 implements RemoteInfoTask.DownloadListener {
    final AudioplayerActivity owner;
    final AudioItem item;

    Audioplayer_Activity$16(final AudioplayerActivity owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onInfoDownloaded(final TrackInfo2 trackInfo2) {
        owner.handleRemoteInfo(item, trackInfo2);
    }

    @Override
    public final void onDownloadError(final String downloadError, final int remoteFileSize) {
        // only the results -3 and -1 keep the error message
        if ((-3 == remoteFileSize)
                || (-1 == remoteFileSize)) {
            owner.downloadError = downloadError;
        }
    }
}
