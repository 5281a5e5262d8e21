/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast on the activity.
 */
package com.belrelia.audiobook;

import android.widget.Toast;

final class Podcast_1585029692_b0689bfa4a$18
  implements Runnable
{
  final Podcast_1585029692_b0689bfa4a activity;
  
  Podcast_1585029692_b0689bfa4a$18(Podcast_1585029692_b0689bfa4a activity) {
      this.activity = activity;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
