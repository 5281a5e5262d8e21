package com.belrelia.audiobook;

/**
* Passes downloaded track info on to the activity and keeps the
* response text for the result codes -3 and -1.
*/
final class Podcast_1586766228_0fd09c17d9_TrackInfoDownloadListener
    implements Downloader.TrackListener {

   final Podcast_1586766228_0fd09c17d9 podcast;
   final AudioItem item;

   Podcast_1586766228_0fd09c17d9_TrackInfoDownloadListener(Podcast_1586766228_0fd09c17d9 activity, AudioItem audioItem) {
      podcast = activity;
      item = audioItem;
   }

   @Override
   public final void onTrackInfo(TrackInfo2 info) {
      // The activity is handed the downloaded info together with the item it was requested for.
      podcast.showTrackInfo(item, info);
   }

   @Override
   public final void onError(String html, int code) {

      // Other codes leave lastBadHtml untouched. Each -3 or -1 error replaces the text kept from
      // an earlier one.
      if ( (code == -3) ||
            (code == -1)) {
         podcast.lastBadHtml = html;
      }
   }
}
