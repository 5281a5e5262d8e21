/*
 * Removes dialog 3 and shows a long toast saying track info is unavailable, without opening dialog
 * 2.
 */
package com.belrelia.audiobook;

import android.widget.Toast;

final class Podcast_1586765811_5ee801da21$18 implements Runnable {
    final Podcast_1586765811_5ee801da21 owner;

    Podcast_1586765811_5ee801da21$18(Podcast_1586765811_5ee801da21 activity) {
        this.owner = activity;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
    }
}
