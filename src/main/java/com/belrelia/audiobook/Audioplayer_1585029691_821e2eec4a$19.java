package com.belrelia.audiobook;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
final class Audioplayer_1585029691_821e2eec4a$19 implements java.lang.Runnable {
    final Audioplayer_1585029691_821e2eec4a activity;
    
    Audioplayer_1585029691_821e2eec4a$19(Audioplayer_1585029691_821e2eec4a outer) {
        this.activity = outer;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // The activity serves as the toast's Context. Toast.makeText needs a thread with a Looper,
        // so this runnable must run on one, such as the UI thread.
        Toast.makeText(this.activity, (com.belrelia.audiobook.R.string.unable_to_get_track_info), Toast.LENGTH_LONG).show();
    }
}
