package com.belrelia.audiobook;

import android.widget.Toast;

final class Podcast_1586766333_7159bfa752$18 implements Runnable {
   Podcast_1586766333_7159bfa752$18(Podcast_1586766333_7159bfa752 outer) {
      this.outer = outer;
   }

   @Override
   public final void run() {
      // Closes dialog 3 and shows a long toast reporting that track info is
      // unavailable.
      this.outer.removeDialog(3);
      Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }

   final Podcast_1586766333_7159bfa752 outer;
}
