package com.belrelia.audiobook;

import android.widget.Toast;

final class Audioplayer_1585029691_3e12833a88$19 implements Runnable {
    final Audioplayer_1585029691_3e12833a88 owner;

    Audioplayer_1585029691_3e12833a88$19(Audioplayer_1585029691_3e12833a88 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Dialog 3 is removed before the toast so it does not stay on screen after the lookup
        // fails.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
