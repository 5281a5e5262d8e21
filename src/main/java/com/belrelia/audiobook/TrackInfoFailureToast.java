/*
 * A Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * obtained.
 */
package com.belrelia.audiobook;

import android.widget.Toast;

final class TrackInfoFailureToast implements Runnable {
    final Podcast_1585029692_97b6b26b59 podcast;

    TrackInfoFailureToast(Podcast_1585029692_97b6b26b59 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
