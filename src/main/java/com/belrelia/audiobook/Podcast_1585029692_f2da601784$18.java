/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.belrelia.audiobook;

import android.widget.Toast;

final class Podcast_1585029692_f2da601784$18 implements Runnable {
    final Podcast_1585029692_f2da601784 activity;

    Podcast_1585029692_f2da601784$18(Podcast_1585029692_f2da601784 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
