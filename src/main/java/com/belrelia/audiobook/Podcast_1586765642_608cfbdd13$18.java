/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string, leaving every
 * track-info field and flag unchanged.
 */
package com.belrelia.audiobook;

import android.widget.Toast;

final class Podcast_1586765642_608cfbdd13$18
    implements Runnable
{

    final Podcast_1586765642_608cfbdd13 podcast;

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Podcast_1586765642_608cfbdd13$18(Podcast_1586765642_608cfbdd13 activity)
    {
        super();
        podcast = activity;
    }
}
