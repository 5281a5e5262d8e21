package com.belrelia.audiobook;

/**
 * Download listener bound to one AudioItem; the loaded info and status messages are passed back to
 * the enclosing player.
 */
final class Audioplayer_1585029691_adad385fcf$16 implements Downloader.TrackListener {

    final Audioplayer_1585029691_adad385fcf activity;
    final AudioItem item;

    Audioplayer_1585029691_adad385fcf$16(Audioplayer_1585029691_adad385fcf audioplayer, AudioItem audioItem) {
        activity = audioplayer;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackinfo2) {
        activity.showTrackInfo(item, trackinfo2);
    }

    @Override
    public final void onError(String s, int i) {
        // Only the messages of codes -3 and -1 are kept
        if (i == -3 || i == -1) {
            activity.lastBadHtml = s;
        }
    }
}
