/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
package com.belrelia.audiobook;

import android.widget.Toast;

final class Podcast_1585029692_397b314e9c$18
implements Runnable {
    final Podcast_1585029692_397b314e9c activity;

    Podcast_1585029692_397b314e9c$18(Podcast_1585029692_397b314e9c activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
