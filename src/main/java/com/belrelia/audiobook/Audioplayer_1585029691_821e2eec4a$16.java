/*
 * Forwards the track info that a downloader delivers for one audio item to the activity's
 * showTrackInfo. On an error it may keep the returned HTML in the activity's lastBadHtml field.
 */
package com.belrelia.audiobook;

final class Audioplayer_1585029691_821e2eec4a$16 implements com.belrelia.audiobook.Downloader.TrackListener {
    final Audioplayer_1585029691_821e2eec4a activity;
    final AudioItem item;
    
    Audioplayer_1585029691_821e2eec4a$16(Audioplayer_1585029691_821e2eec4a outer, AudioItem item) {
        this.activity = outer;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo) {
        this.activity.showTrackInfo(this.item, trackInfo);
    }
    
    @Override
    public final void onError(String html, int errorCode) {
        // Only error codes -3 and -1 record the page; other codes are ignored.
        if (errorCode == -3 || errorCode == -1) {
            // A later error with either code overwrites the stored page; nothing here clears it.
            this.activity.lastBadHtml = html;
        }
    }
}
