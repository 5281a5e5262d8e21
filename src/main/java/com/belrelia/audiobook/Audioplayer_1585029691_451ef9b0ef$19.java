/*
 * Removes dialog 3 from the player and shows a long toast with the unable_to_get_track_info
 * message, using the player as context.
 */
package com.belrelia.audiobook;

import android.widget.Toast;

final class Audioplayer_1585029691_451ef9b0ef$19 implements Runnable {
	final Audioplayer_1585029691_451ef9b0ef player;

	Audioplayer_1585029691_451ef9b0ef$19
	(
			Audioplayer_1585029691_451ef9b0ef context
	)
	{
		this.player = context;
	}

	@Override
	public final void run() {
		player.removeDialog(3);
		
		Toast.makeText(
				player, 
				R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG
		).show();
	}
}
