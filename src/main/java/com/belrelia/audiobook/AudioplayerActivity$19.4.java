/*
 * Removes dialog 3 and shows a toast saying track info could not be got.
 */
package com.belrelia.audiobook;

import android.widget.Toast;

final class AudioplayerActivity$19 implements Runnable {
   final AudioplayerActivity outer;

   AudioplayerActivity$19(AudioplayerActivity activity) {
      outer = activity;
   }

   @Override
   public final void run() {
      outer.removeDialog(3);
      // Duration 1 is Toast.LENGTH_LONG.
      Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
   }
}
