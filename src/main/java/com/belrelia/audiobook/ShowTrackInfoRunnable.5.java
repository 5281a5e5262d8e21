package com.belrelia.audiobook;

/**
* a Runnable that clears out all of the old track info, sets the
* title and description of the item and shows the track info dialog.
*/
final class ShowTrackInfoRunnable
    implements Runnable {

   final AudioItem item;
   final Podcast_1586766228_0fd09c17d9 podcast;

   ShowTrackInfoRunnable(Podcast_1586766228_0fd09c17d9 paramPodcast, AudioItem paramAudioItem) {
      podcast = paramPodcast;
      item = paramAudioItem;
   }

   @Override
   public final void run() {
      // Unlike the loaded callback, this updates the dialog before the fields are filled in, then
      // shows dialog 2 with only the title and description set.
      podcast.removeDialog(3);
      podcast.clearTrackInfo();
      podcast.updateTrackInfoDialog();
      podcast.trackInfoTitle = item.title;
      // The other fields are set to empty strings, so no field is left null.
      podcast.trackInfoArtist = "";
      podcast.trackInfoAlbum = "";
      podcast.trackInfoYear = "";
      podcast.trackInfoShoutcast = "";
      podcast.trackInfoDescription = item.description;
      podcast.refreshTrackInfoView();
      podcast.showingTrackInfo = true;
      podcast.showDialog(2);
   }
}
