/*
 * Runnable that removes dialog 3 and shows a long Toast with the unable_to_get_track_info string.
 */
package com.belrelia.audiobook;

import android.widget.Toast;

final class Audioplayer_1585029691_c2cd05e9df$19 implements Runnable {
    final Audioplayer_1585029691_c2cd05e9df outer;

    Audioplayer_1585029691_c2cd05e9df$19(Audioplayer_1585029691_c2cd05e9df outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // The outer object is passed as the Toast's Context.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                .show();
    }

}
