/*
 * Runnable, bound to one activity, that ends a track-info request that produced no result by
 * removing dialog 3 and showing the unable_to_get_track_info message as a long toast.
 */
package com.belrelia.audiobook;

import android.widget.Toast;

final class Podcast_1586765919_2bd9d47685$18    implements Runnable
{
	final  Podcast_1586765919_2bd9d47685 outer;

	Podcast_1586765919_2bd9d47685$18( Podcast_1586765919_2bd9d47685 activity )
	{
		this.outer = activity;
	}

	@Override
	public final void run()
	{
		// Closes dialog 3 and reports the failure.
		outer.removeDialog( 3 );
		Toast.makeText( outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
	}

}
