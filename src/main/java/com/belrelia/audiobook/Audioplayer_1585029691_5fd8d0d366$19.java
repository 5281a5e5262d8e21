/*
 * Runnable that closes dialog 3 and shows a long toast with the unable_to_get_track_info message
 * on the activity.
 */
package com.belrelia.audiobook;

import android.widget.Toast;

final class Audioplayer_1585029691_5fd8d0d366$19 implements Runnable {
    final Audioplayer_1585029691_5fd8d0d366 activity;

    Audioplayer_1585029691_5fd8d0d366$19(Audioplayer_1585029691_5fd8d0d366 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
