/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string, leaving every
 * track-info field untouched.
 */
package com.belrelia.audiobook;

import android.widget.Toast;

class Audioplayer_1585029691_17d6fa5a79$19
  implements Runnable {
  final Audioplayer_1585029691_17d6fa5a79 outer;

  Audioplayer_1585029691_17d6fa5a79$19(Audioplayer_1585029691_17d6fa5a79 outer) {
    this.outer = outer;
  }

  @Override
  public final void run() {
    this.outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
