/*
 * Runnable that removes the activity's dialog 3 and shows a long toast saying track info could not
 * be fetched.
 */
package com.belrelia.audiobook;

import android.widget.Toast;

final class ErrorToastRunnable implements Runnable {
    final AudioplayerActivity player;

    ErrorToastRunnable(AudioplayerActivity player) {
        this.player = player;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        Toast.makeText(player, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
