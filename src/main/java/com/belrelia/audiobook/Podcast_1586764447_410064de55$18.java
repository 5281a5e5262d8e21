/*
 * Removes dialog 3 from Podcast_1586764447_410064de55 and shows a long toast with
 * R.string.unable_to_get_track_info.
 */
package com.belrelia.audiobook;

import android.widget.Toast;

final class Podcast_1586764447_410064de55$18 implements Runnable {
  final Podcast_1586764447_410064de55 podcast;

  Podcast_1586764447_410064de55$18(final Podcast_1586764447_410064de55 podcast) {
    super();
    this.podcast = podcast;
  }

  @Override
  public final void run() {
    this.podcast.removeDialog(3);
    Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
