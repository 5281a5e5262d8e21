/*
 * Runnable for a failed track info lookup: it closes the dialog with id 3 and shows the
 * unable_to_get_track_info message as a long Toast on the activity.
 */
package com.belrelia.audiobook;

import android.widget.Toast;

    final class Audioplayer_1585029691_a82e5b363f$19 implements Runnable {
        final Audioplayer_1585029691_a82e5b363f outer;

        Audioplayer_1585029691_a82e5b363f$19(
                final Audioplayer_1585029691_a82e5b363f activity) {
            outer = activity;
        }

        @Override
        public final void run() {
            outer.removeDialog(3);
            Toast.makeText(
                    outer,
                    R.string.unable_to_get_track_info,
                    Toast.LENGTH_LONG)
                    .show();
        }
    }
