/*
 * Closes dialog 3 and shows a Toast with unable_to_get_track_info; a duration of 1 is
 * Toast.LENGTH_LONG.
 */
package com.belrelia.audiobook;

import android.widget.Toast;

final class AudioplayerActivity$19
	implements Runnable
{

	@Override
	public final void run()
	{
        audioplayer.removeDialog(3);
        Toast.makeText(audioplayer, R.string.unable_to_get_track_info, 1).show();
	}

	final AudioplayerActivity audioplayer;

	AudioplayerActivity$19(AudioplayerActivity audioplayer1)
	{
        super();
        audioplayer = audioplayer1;
	}
}
