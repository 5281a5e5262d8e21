/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.belrelia.audiobook;

import android.widget.Toast;

final class Audioplayer_1585029690_495dff0b5c$19 implements Runnable {
    final Audioplayer_1585029690_495dff0b5c activity;

    Audioplayer_1585029690_495dff0b5c$19(Audioplayer_1585029690_495dff0b5c activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // The activity serves as the toast's Context.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
