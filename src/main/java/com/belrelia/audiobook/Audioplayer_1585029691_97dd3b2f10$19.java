package com.belrelia.audiobook;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast, leaving the
 * activity's track-info fields unchanged.
 */
final class Audioplayer_1585029691_97dd3b2f10$19
implements Runnable {
    final Audioplayer_1585029691_97dd3b2f10 activity;

    Audioplayer_1585029691_97dd3b2f10$19(Audioplayer_1585029691_97dd3b2f10 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
