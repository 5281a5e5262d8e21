/*
 * Shows dialog 2 for one AudioItem with only its title and path, blanking the other info fields.
 */
package com.belrelia.audiobook;

final class AudioplayerActivity$18 implements Runnable {
   final AudioplayerActivity outer;
   final AudioItem item;

   AudioplayerActivity$18(AudioplayerActivity activity, AudioItem item) {
      outer = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      outer.removeDialog(3);
      AudioplayerActivity.access$5300(outer);
      // Unlike the TrackInfo callback, access$5500 runs here before the fields are filled and
      // before trackInfoShown is set.
      AudioplayerActivity.access$5500(outer);
      outer.infoTitle = this.item.title;
      outer.infoArtist = "";
      outer.infoAlbum = "";
      outer.infoGenre = "";
      outer.infoComment = "";
      outer.infoPath = this.item.path;
      AudioplayerActivity.access$5100(outer);
      outer.trackInfoShown = true;
      outer.showDialog(2);
   }
}
