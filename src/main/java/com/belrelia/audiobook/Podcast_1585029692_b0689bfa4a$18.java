package com.belrelia.audiobook;

import android.widget.Toast;

final class Podcast_1585029692_b0689bfa4a$18
  implements Runnable
{
  final Podcast_1585029692_b0689bfa4a this$0;
  
  Podcast_1585029692_b0689bfa4a$18(Podcast_1585029692_b0689bfa4a paramPodcast_1585029692_b0689bfa4a) {
      this.this$0 = paramPodcast_1585029692_b0689bfa4a;
  }
  
  @Override
  public final void run()
  {
    // Dialog 3 is closed before the toast so it does not stay on screen after a failure.
    this.this$0.removeDialog(3);
    // The value 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
