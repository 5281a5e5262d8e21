/*
 * Ends a track-info request without data: apart from the dialog and the toast, the activity's
 * track-info fields, task and showingTrackInfo flag stay as they were.
 */
package com.belrelia.audiobook;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast.
 */
final class Podcast_1586761215_c0300433cc_TrackInfoErrorRunnable
	implements Runnable
{
	final Podcast_1586761215_c0300433cc outer;

	Podcast_1586761215_c0300433cc_TrackInfoErrorRunnable(Podcast_1586761215_c0300433cc activity)
	{
		super();
		outer = activity;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
