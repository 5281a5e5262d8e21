/*
 * Fills the activity's info fields from a TrackInfo result for one AudioItem, then removes dialog
 * 3 and shows dialog 2.
 */
package com.belrelia.audiobook;

final class AudioplayerActivity$17 implements TrackInfoCallback {
   final AudioplayerActivity outer;
   final AudioItem item;

   AudioplayerActivity$17(AudioplayerActivity activity, AudioItem item) {
      outer = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      outer.removeDialog(3);
      AudioplayerActivity.access$5300(outer);
      // Title and path come from the item whatever the result holds.
      outer.infoTitle = this.item.title;
      // A null result still shows the dialog, with artist, album and genre set to empty strings so
      // no values from an earlier track remain.
      if(trackInfo != null) {
         outer.infoArtist = trackInfo.artist;
         outer.infoAlbum = trackInfo.album;
         outer.infoGenre = trackInfo.genre;
      } else {
         outer.infoArtist = "";
         outer.infoAlbum = "";
         outer.infoGenre = "";
      }

      outer.infoComment = "";
      outer.infoPath = this.item.path;
      AudioplayerActivity.access$5100(outer);
      outer.trackInfoShown = true;
      AudioplayerActivity.access$5500(outer);
      outer.showDialog(2);
   }
}
