/*
 * Removes dialog 3 and shows a long toast telling the user that the track info could not be
 * obtained.
 */
package com.belrelia.audiobook;

import android.widget.Toast;

final class Audioplayer_1585029691_8a7041eddf$19 implements java.lang.Runnable {

	final Audioplayer_1585029691_8a7041eddf activity;

	Audioplayer_1585029691_8a7041eddf$19(Audioplayer_1585029691_8a7041eddf activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
