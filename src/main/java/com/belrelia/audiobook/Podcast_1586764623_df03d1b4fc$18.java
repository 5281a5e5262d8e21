/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched; the podcast
 * instance serves as the toast's context.
 */
package com.belrelia.audiobook;

import android.widget.Toast;

final class Podcast_1586764623_df03d1b4fc$18 implements Runnable {
    final Podcast_1586764623_df03d1b4fc podcast;

    Podcast_1586764623_df03d1b4fc$18(Podcast_1586764623_df03d1b4fc podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
