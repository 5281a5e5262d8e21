package com.belrelia.audiobook;

import android.widget.Toast;

/**
 * Tells the user that the track info could not be loaded.
 */
final class Audioplayer_1585029691_938cc8a670$19 implements Runnable {
    final Audioplayer_1585029691_938cc8a670 player;

    Audioplayer_1585029691_938cc8a670$19(Audioplayer_1585029691_938cc8a670 player) {
        this.player = player;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void run() {
        // Dialog 3 is removed before the toast, so it does not stay open after the failure.
        player.removeDialog(3);
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
