/*
 * Closes dialog 3 on the podcast activity and shows a long toast with unable_to_get_track_info;
 * because it touches the UI, it must run on the activity's main thread.
 */
package com.belrelia.audiobook;

import android.widget.Toast;

final class Podcast_1586766871_87c9abcef7$18
    implements Runnable
{
	final Podcast_1586766871_87c9abcef7 podcast;

    Podcast_1586766871_87c9abcef7$18(Podcast_1586766871_87c9abcef7 activity)
    {
    	podcast = activity;
    }

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
