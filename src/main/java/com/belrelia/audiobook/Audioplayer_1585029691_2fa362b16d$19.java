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
		// The duration argument 1 is Toast.LENGTH_LONG.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}

	final Audioplayer_1585029691_2fa362b16d outer;

	Audioplayer_1585029691_2fa362b16d$19(Audioplayer_1585029691_2fa362b16d activity)
	{
		outer = activity;
	}
}
