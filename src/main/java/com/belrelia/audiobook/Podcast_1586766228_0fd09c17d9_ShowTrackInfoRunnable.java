package com.belrelia.audiobook;

/**
* a Runnable that clears out all of the old track info, sets the
* title and description of the item and shows the track info dialog.
*/
final class Podcast_1586766228_0fd09c17d9_ShowTrackInfoRunnable
    implements Runnable {

   /**
    * This is the item whose title and description are shown. It is fixed at construction.
    */
   final AudioItem item;
   final Podcast_1586766228_0fd09c17d9 podcast;

   Podcast_1586766228_0fd09c17d9_ShowTrackInfoRunnable(Podcast_1586766228_0fd09c17d9 activity, AudioItem audioItem) {
      podcast = activity;
      item = audioItem;
   }

   @Override
   public final void run() {
      // Unlike the loaded callback, this clears the pending item before the fields are filled
      // in, then shows dialog 2 with only the title and description set.
      podcast.removeDialog(Podcast_1586766228_0fd09c17d9.DLG_GETTING_TRACK_INFO);
      podcast.clearTrackInfoTask();
      podcast.clearTrackInfoItem();
      podcast.trackInfoTitle = item.title;
      // The other fields are set to empty strings, so no field is left null.
      podcast.trackInfoArtist = "";
      podcast.trackInfoAlbum = "";
      podcast.trackInfoYear = "";
      podcast.trackInfoShoutcast = "";
      podcast.trackInfoDescription = item.description;
      // The scroll is reset so a position kept from an earlier track is not reused.
      podcast.resetTrackInfoScroll();
      // The flag is set before showDialog is called, so it is already true when dialog 2 is shown.
      podcast.showingTrackInfo = true;
      podcast.showDialog(Podcast_1586766228_0fd09c17d9.DLG_TRACK_INFO);
   }
}
