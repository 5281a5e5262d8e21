package com.belrelia.audiobook;

import android.widget.Toast;

final class Audioplayer_1585029691_adad385fcf$19 implements Runnable {

    final Audioplayer_1585029691_adad385fcf activity;

    Audioplayer_1585029691_adad385fcf$19(Audioplayer_1585029691_adad385fcf audioplayer) {
        activity = audioplayer;
    }

    @Override
    public final void run() {
        // The toast is shown for the long duration after dialog 3 is removed, so no progress
        // dialog is left open behind it.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
