/*
 * Removes the wait dialog and shows a long toast saying the track info could not be obtained.
 */
package com.belrelia.audiobook;

import android.widget.Toast;

final class Audioplayer_1585029691_2fa362b16d$19
implements Runnable
{

	// Hide the wait dialog
	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audioplayer_1585029691_2fa362b16d outer;

	Audioplayer_1585029691_2fa362b16d$19(Audioplayer_1585029691_2fa362b16d activity)
	{
		outer = activity;
	}
}
