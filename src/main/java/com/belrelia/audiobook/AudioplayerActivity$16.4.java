/*
 * Listens to a Downloader for one AudioItem, passing each track info together with that item to
 * the activity and keeping the message of certain status codes.
 */
package com.belrelia.audiobook;

final class AudioplayerActivity$16 implements Downloader.TrackListener {
   final AudioplayerActivity outer;
   final AudioItem item;

   AudioplayerActivity$16(AudioplayerActivity activity, AudioItem item) {
      outer = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo2 trackInfo2) {
      AudioplayerActivity.access$3300(outer, this.item, trackInfo2);
   }

   @Override
   public final void onStatus(String message, int code) {
      // Only codes -3 and -1 store the message; other codes leave any earlier stored message in
      // place.
      if(code == -3 || code == -1) {
         outer.lastDownloadError = message;
      }
   }
}
