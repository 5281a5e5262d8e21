/*
 * Listener given to a Downloader for one audio item. Track info it receives goes to the activity's
 * showTrackInfo together with that item. Error codes -3 and -1 store the returned HTML in the
 * activity's lastBadHtml, and other codes are ignored.
 */
package com.belrelia.audiobook;

final class Podcast_1585029692_f2da601784$15 implements Downloader.TrackListener {
    final Podcast_1585029692_f2da601784 activity;
    final AudioItem item;
    
    Podcast_1585029692_f2da601784$15(Podcast_1585029692_f2da601784 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo2 trackInfo2) {
        this.activity.showTrackInfo(this.item, trackInfo2);
    }
    
    @Override
    public final void onError(final String html, final int code) {
        if (code == -3 || code == -1) {
            this.activity.lastBadHtml = html;
        }
    }
}
