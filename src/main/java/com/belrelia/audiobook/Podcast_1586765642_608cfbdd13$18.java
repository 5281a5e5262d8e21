package com.belrelia.audiobook;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user the track info could not be fetched.
 */
final class Podcast_1586765642_608cfbdd13$18
    implements Runnable
{

    final Podcast_1586765642_608cfbdd13 podcast;

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(podcast, R.string.unable_to_get_track_info, 1).show();
    }

    Podcast_1586765642_608cfbdd13$18(Podcast_1586765642_608cfbdd13 activity)
    {
        super();
        podcast = activity;
    }
}
