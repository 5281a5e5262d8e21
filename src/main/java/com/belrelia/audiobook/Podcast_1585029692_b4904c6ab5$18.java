/*
 * Runnable for a failed track-info lookup that removes dialog 3 and shows the
 * unable_to_get_track_info message as a long toast.
 */
package com.belrelia.audiobook;

import android.widget.Toast;

final class Podcast_1585029692_b4904c6ab5$18 implements Runnable {
    final Podcast_1585029692_b4904c6ab5 outer;

    Podcast_1585029692_b4904c6ab5$18(Podcast_1585029692_b4904c6ab5 activity) {
        this.outer = activity;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
