/*
 * Passes a Downloader result for one AudioItem to the activity: track info goes to showTrackInfo,
 * and for error codes -3 and -1 the returned HTML is kept in lastBadHtml, while other codes are
 * ignored.
 */
package com.belrelia.audiobook;

final class Podcast_1586765073_e13f9134e7_TrackInfoDownloadListener implements Downloader.TrackListener {
    final AudioItem item;
    final Podcast_1586765073_e13f9134e7 activity;

    Podcast_1586765073_e13f9134e7_TrackInfoDownloadListener(Podcast_1586765073_e13f9134e7 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onError(String html, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            this.activity.lastBadHtml = html;
        }
    }

    @Override
    public final void onTrackInfo(TrackInfo2 info) {
        this.activity.showTrackInfo(this.item, info);
    }
}
