/*
 * Forwards downloader callbacks for one audio item to the activity: track info is shown for that
 * item, and the error html is kept only for certain codes.
 */
package com.belrelia.audiobook;

final class Audioplayer_1585029691_adad385fcf$16 implements Downloader.TrackListener {

    final Audioplayer_1585029691_adad385fcf activity;
    final AudioItem item;

    Audioplayer_1585029691_adad385fcf$16(Audioplayer_1585029691_adad385fcf audioplayer, AudioItem audioItem) {
        activity = audioplayer;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo) {
        activity.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only the messages of codes -3 and -1 are kept
        if (errorCode == -3 || errorCode == -1) {
            // Any other code leaves the html stored earlier in place.
            activity.lastBadHtml = html;
        }
    }
}
