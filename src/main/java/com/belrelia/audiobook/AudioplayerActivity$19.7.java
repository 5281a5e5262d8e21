/*
 * Runnable that closes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.belrelia.audiobook;

import android.widget.Toast;

final class AudioplayerActivity$19 implements Runnable {



	@Override
	public final void run()
	{
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	AudioplayerActivity$19(AudioplayerActivity outer) {
		super();
		this.outer=outer;
	}
	final AudioplayerActivity outer;
}
