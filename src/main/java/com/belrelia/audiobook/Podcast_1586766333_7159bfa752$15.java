/*
 * Listener for a Downloader track-info request about one AudioItem. Track info goes to the outer
 * screen's showTrackInfo with that item. On error code -3 or -1 the returned HTML is kept in
 * lastBadHtml, and other codes are ignored.
 */
package com.belrelia.audiobook;

final class Podcast_1586766333_7159bfa752$15 implements Downloader.TrackListener {
   Podcast_1586766333_7159bfa752$15(Podcast_1586766333_7159bfa752 outer, AudioItem item) {
      this.outer = outer;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo2 info) {
      this.outer.showTrackInfo(this.item, info);
   }

   @Override
   public final void onError(String html, int errorCode) {
      if (errorCode == -3 || errorCode == -1) {
         this.outer.lastBadHtml = html;
      }

   }

   final Podcast_1586766333_7159bfa752 outer;
   final AudioItem item;
}
