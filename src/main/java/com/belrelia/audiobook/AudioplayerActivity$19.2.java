/*
 * Removes dialog 3 and shows a toast with the unable_to_get_track_info text; the 1 passed to
 * makeText is Toast.LENGTH_LONG.
 */
package com.belrelia.audiobook;

import android.widget.Toast;

final class AudioplayerActivity$19 implements Runnable {
    AudioplayerActivity$19(AudioplayerActivity player) {
        this.player = player;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        Toast.makeText(this.player, R.string.unable_to_get_track_info, 1).show();
    }

    final AudioplayerActivity player;
}
