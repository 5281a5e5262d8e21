/*
 * Dismisses dialog 3 on the activity and shows a long toast saying the track info could not be
 * fetched; the pending task and item are not cleared here.
 */
package com.belrelia.audiobook;

import android.widget.Toast;

final class Podcast_1586765073_e13f9134e7_TrackInfoFailedRunnable implements Runnable {
    final Podcast_1586765073_e13f9134e7 activity;

    Podcast_1586765073_e13f9134e7_TrackInfoFailedRunnable(Podcast_1586765073_e13f9134e7 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
