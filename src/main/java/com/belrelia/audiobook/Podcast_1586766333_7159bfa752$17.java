/*
 * Shows the track-info dialog for one AudioItem without fetched metadata. It closes dialog 3,
 * clears the pending task and item, and takes title and description from the item. It sets every
 * other track-info field empty, then opens dialog 2.
 */
package com.belrelia.audiobook;

final class Podcast_1586766333_7159bfa752$17 implements Runnable {
   Podcast_1586766333_7159bfa752$17(Podcast_1586766333_7159bfa752 outer, AudioItem item) {
      this.outer = outer;
      this.item = item;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      this.outer.clearTrackInfoTask();
      this.outer.clearTrackInfoItem();
      this.outer.trackInfoTitle = this.item.title;
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
      this.outer.trackInfoShoutcast = "";
      this.outer.trackInfoDescription = this.item.description;
      this.outer.resetTrackInfoScroll();
      this.outer.showingTrackInfo = true;
      this.outer.showDialog(2);
   }

   final Podcast_1586766333_7159bfa752 outer;
   final AudioItem item;
}
