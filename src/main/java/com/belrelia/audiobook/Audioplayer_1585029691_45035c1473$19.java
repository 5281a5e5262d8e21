/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be
 * retrieved.
 */
package com.belrelia.audiobook;

import android.widget.Toast;

final class Audioplayer_1585029691_45035c1473$19 implements Runnable {
    final Audioplayer_1585029691_45035c1473 activity;

    Audioplayer_1585029691_45035c1473$19(Audioplayer_1585029691_45035c1473 outer) {
        activity = outer;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
