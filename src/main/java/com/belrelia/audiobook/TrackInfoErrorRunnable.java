/*
 * Removes dialog 3 from the given activity and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.belrelia.audiobook;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

  private final Podcast_1586708824_be5870fed8 activity;

  TrackInfoErrorRunnable(final Podcast_1586708824_be5870fed8 podcast) {
    activity = podcast;
  }

  @Override
  public void run() {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

}
