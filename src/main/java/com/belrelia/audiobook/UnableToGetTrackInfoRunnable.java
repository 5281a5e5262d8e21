package com.belrelia.audiobook;

import android.widget.Toast;

/**
* a Runnable that removes the pending dialog and shows a message
* that the track info could not be obtained.
*/
final class UnableToGetTrackInfoRunnable
    implements Runnable {

   final Podcast_1586766228_0fd09c17d9 podcast;

   UnableToGetTrackInfoRunnable(Podcast_1586766228_0fd09c17d9 activity) {

      podcast = activity;
   }

   @Override
   public final void run() {

      // Dialog 3 is removed first so it does not stay on screen behind the error message.
      podcast.removeDialog(Podcast_1586766228_0fd09c17d9.DLG_GETTING_TRACK_INFO);
      Toast.makeText(podcast, R.string.unable_to_get_track_info,
                     Toast.LENGTH_LONG).show();
   }
}
