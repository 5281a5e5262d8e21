/*
 * Callback for track info about one AudioItem. It closes dialog 3, clears the pending task and
 * item, fills the outer screen's track-info fields and opens dialog 2. Title and description
 * always come from the item; artist, album and year come from the info, or are set empty when it
 * is null. The shoutcast field is always cleared.
 */
package com.belrelia.audiobook;

final class Podcast_1586766333_7159bfa752$16 implements TrackInfoCallback {
   Podcast_1586766333_7159bfa752$16(Podcast_1586766333_7159bfa752 outer, AudioItem item) {
      this.outer = outer;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.outer.removeDialog(3);
      this.outer.clearTrackInfoTask();
      this.outer.trackInfoTitle = this.item.title;
      if (info != null) {
         this.outer.trackInfoArtist = info.artist;
         this.outer.trackInfoAlbum = info.album;
         this.outer.trackInfoYear = info.year;
      } else {
         this.outer.trackInfoArtist = "";
         this.outer.trackInfoAlbum = "";
         this.outer.trackInfoYear = "";
      }

      this.outer.trackInfoShoutcast = "";
      this.outer.trackInfoDescription = this.item.description;
      this.outer.resetTrackInfoScroll();
      this.outer.showingTrackInfo = true;
      this.outer.clearTrackInfoItem();
      this.outer.showDialog(2);
   }

   final Podcast_1586766333_7159bfa752 outer;
   final AudioItem item;
}
