package com.belrelia.audiobook;

import android.widget.Toast;

/**
 * Runs when no track info could be found. It closes dialog 3 and shows a long error toast.
 */
final class Podcast_1586766737_153f278cb0_TrackInfoErrorRunnable implements Runnable {
    private final Podcast_1586766737_153f278cb0 outer;

    Podcast_1586766737_153f278cb0_TrackInfoErrorRunnable(Podcast_1586766737_153f278cb0 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // Dialog 3 is removed first so no other dialog stays open behind the message.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
